package com.epson.moverio.updatetool.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.epson.moverio.HostProcess;
import com.epson.moverio.standin.FakeUsbDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** The host side of the app tests: the process, and the dialogs the user answers. */
final class AppHost {
    private AppHost() {
    }

    static void newProcess() {
        HostProcess.newProcess();
    }

    static void runUntil(BooleanSupplier condition, long timeoutMs) {
        HostProcess.runUntil(condition, timeoutMs);
    }

    /** The user allowed the app this device before: the permission is held when its attach arrives. */
    static <T extends FakeUsbDevice> T allowed(T device) {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device.device, true);
        return device;
    }

    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return null != dialog && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog with this title and returns it. */
    static AlertDialog awaitDialog(String title, long timeoutMs) {
        runUntil(() -> null != dialog() && title.contentEquals(shadowOf(dialog()).getTitle()), timeoutMs);
        return dialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
