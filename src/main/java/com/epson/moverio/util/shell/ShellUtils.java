/*
 * Runs one external command through Runtime.exec and collects its standard output as a single
 * string, logging the command along the way. I/O and interrupt failures are logged rather than
 * thrown, and whatever text was read before the failure is returned.
 */
package com.epson.moverio.util.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ShellUtils
{
    public static String execCommand(String command)
    {
        String result = "";
        Runtime runtime = Runtime.getRuntime();
        // An empty command skips execution and returns ""; a null command throws
        // NullPointerException here.
        if(!command.isEmpty()) {
            Log.d("Utils","execCommand:" + command);
            try {
                // exec splits the string on whitespace, so quotes and shell syntax such as pipes
                // are not interpreted.
                Process proc = runtime.exec(command);
                BufferedReader stdInput = new BufferedReader(
                        new InputStreamReader(proc.getInputStream()));

                String s;
                while ((s = stdInput.readLine()) != null) {
                    Log.e("Utils", "result:" + result);
                    // Each line gets "\r\n" appended, e.g. output lines "a" and "b" yield
                    // "a\r\nb\r\n".
                    result += s + "\r\n";
                }
                stdInput.close();
                // Output is drained before waiting, so a process that fills its pipe cannot stall
                // waitFor; the exit code is not looked at.
                proc.waitFor();
            } catch (IOException | InterruptedException e) {
                Log.e("Utils", "execCommand failed.", e);
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // callers can still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }else{
            Log.e("Utils", "Command is empty.");
        }
        return result;
    }
}
