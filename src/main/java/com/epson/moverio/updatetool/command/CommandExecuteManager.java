/*
 * Holds a display-manager session and a CDC command channel for one USB device. `open` creates
 * both, `close` releases them, and the two query methods send fixed text commands over the
 * channel. Each method is synchronized on the instance, so `open`, `close` and commands never
 * interleave.
 */
package com.epson.moverio.updatetool.command;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.epson.moverio.hardware.display.DisplayManager;
import com.epson.moverio.test.utility.UsbCdcControlDummy;

import java.io.IOException;

public class CommandExecuteManager implements ICommandExecuteManager {
	private DisplayManager moverioDisplayManager;
	private UsbDevice usbDevice;
    private UsbCdcControlDummy usbCdcControl;

    @Override
    public synchronized boolean open(Context context, UsbDevice usb) throws IOException {
		if (context == null) {
			return false;
		}

		// A second `open` without a `close` in between is refused with false, so an existing
		// session is never replaced.
		if (moverioDisplayManager != null) {
			return false;
		}

		usbDevice = usb;

		// create instance
		DisplayManager displayManager = new DisplayManager(context);
		// initialize; the session is kept only once open succeeded
		displayManager.open();
		moverioDisplayManager = displayManager;

        // create instance dummy
        usbCdcControl = new UsbCdcControlDummy(context);

		return true;
	}

    @Override
    public synchronized boolean close() {
		// The result is true only when a display session existed; the command channel is dropped
		// either way, so both query methods return null afterwards.
		boolean ret = false;

		if (moverioDisplayManager != null) {
			// end processing
			moverioDisplayManager.close();

			ret = true;
		}
		moverioDisplayManager = null;

        // delete instance dummy
        usbCdcControl = null;

		return ret;
	}

	@Override
	public synchronized String getFWVersion() {
        if (usbCdcControl == null) return null;  // return null when not opened
        return usbCdcControl.sendUsbCdcCommand("getfirmver");
	}

    @Override
    public synchronized String goDFUmode() {
        if (usbCdcControl == null) return null;  // return null when not opened
        return usbCdcControl.sendUsbCdcCommand("goupdate");
	}
}
