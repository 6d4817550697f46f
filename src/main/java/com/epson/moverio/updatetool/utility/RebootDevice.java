/*
 * One-shot thread that waits five seconds and then calls onFinish on the main thread; an interrupt
 * during the wait skips the callback.
 */
package com.epson.moverio.updatetool.utility;

import android.os.Handler;
import android.os.Looper;

public class RebootDevice extends Thread {
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private Callback callback;

    public RebootDevice(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so Thread.run does nothing here.
        super.run();

        try {
            Thread.sleep(5000L);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public interface Callback {
        void onFinish();
    }

}
