/*
 * Stand-in for the Android system's USB permission dialog: Robolectric's UsbManager shadow
 * answers no permission request, so this one grants it (or refuses it, as UsbHost says) and
 * sends the result to the caller's PendingIntent, as the system does.
 */
package com.epson.moverio.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowHeadsetUsbManager extends ShadowUsbManager {

    /** The user answers the dialog after the caller has returned, on the main thread. */
    @Implementation
    protected void requestPermission(final UsbDevice device, final PendingIntent pi) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean granted = UsbHost.grantPermissions;
                if (granted) {
                    grantPermission(device);
                }
                try {
                    pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                            .putExtra(UsbManager.EXTRA_DEVICE, device)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
