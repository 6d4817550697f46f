/*
 * Contract for a device command session: open before use, query the firmware version or request
 * DFU mode, then close.
 */
package com.epson.moverio.updatetool.command;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

public interface ICommandExecuteManager {
    boolean open(Context context, UsbDevice usb) throws IOException;
    boolean close();
    String getFWVersion();
    String goDFUmode();
}
