/*
 * Wraps a UsbCdcControl so test code can pass a command string through and get the device's reply
 * string back. The device object comes from the static SystemInfo.getDisplayManager call, not from
 * the systemHelper instance the constructor builds.
 */
package com.epson.moverio.test.utility;

import android.content.Context;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.system.SystemInfo;

public class UsbCdcControlDummy {
    /** Debugging tag for this class. */
    private final String className = this.getClass().getSimpleName();

    private Context context = null;
    private SystemInfo systemHelper = null;
    private UsbCdcControl usbCdcDevice = null;


    /**
     * constructor
     */
    public UsbCdcControlDummy(final Context context) {
        this.context = context;

        // initialize SystemInfo
        systemHelper = new SystemInfo(context);

        // getting UsbCdcControl object
        usbCdcDevice = SystemInfo.getDisplayManager();
    }


    // send USB CDC command
    public String sendUsbCdcCommand(String params) {
        // The reply is returned as given, with no checks here.
        return usbCdcDevice.sendCommand(params);
    }
}
