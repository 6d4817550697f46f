package com.epson.moverio.updatetool.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.standin.UsbHost;
import com.epson.moverio.system.SystemInfo;
import com.epson.moverio.updatetool.dfu.DFUDevice;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The host side of the app tests: a fresh process, the main looper, dialogs. */
final class AppHost {
    private AppHost() {
    }

    /** Robolectric keeps statics between tests; a phone starts the app in a new process. */
    static void newProcess() {
        UsbHost.reset();
        ReflectionHelpers.setStaticField(DFUDevice.class, "sInstance", null);
        SystemInfo.displayManager = null;
        ReflectionHelpers.setStaticField(SystemInfo.class, "sensorManager", null);
        ReflectionHelpers.setStaticField(SystemInfo.class, "proximityManager", null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(UsbCdcControl.class, "openHandles").clear();
        UvcCamera.sessionStates.clear();
        UsbHost.setBattery(80);
    }

    /** Runs the main looper until the condition holds; the update threads post to it. */
    static void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
