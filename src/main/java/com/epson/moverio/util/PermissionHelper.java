/*
 * Reacts to permission-request results by driving the UvcCamera that
 * SystemInfo.getProximityManager() returns at construction. Request code 4146 asks UsbManager for
 * access to the camera's USB device. Code 4145 starts capture once every grant in the result is
 * positive, and any other code is ignored.
 */
package com.epson.moverio.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.system.SystemInfo;

public class PermissionHelper {


    private final String tag = getClass().getSimpleName();
    private final String[] permissions = new String[]
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
            };
    private Context context = null;
    private SystemInfo systemManager = null;
    private UvcCamera usbDevice = null;

    public PermissionHelper(Context context) {
        this.context = context;
        systemManager = new SystemInfo(this.context);
        usbDevice = SystemInfo.getProximityManager();

    }

    /**
     * The int array here holds the grant result for each entry of requestedPermissions and shadows
     * the permissions field; a null camera throws NullPointerException in both handled cases.
     */
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] permissions) {
        UvcCamera camera = usbDevice;
        switch (requestCode) {
            case 4146:
                // USBデバイスへのアクセス許可を要求する
                PendingIntent permissionIntent = PendingIntent.getBroadcast(camera.context, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(camera.context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                // The answer arrives asynchronously as a broadcast of that action, limited to the
                // camera's own package by setPackage; FLAG_MUTABLE lets the system add its result
                // extras.
                camera.usbManager.requestPermission(camera.usbDevice, permissionIntent);
                break;
            case 4145:
                // すべて許可された場合のみ開始する
                for (int i = 0; i < permissions.length; i++) {
                    // Stops at the first denied entry, so capture does not start; an empty array
                    // skips the loop and also never starts capture.
                    if (permissions[i] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }

                    // Reached at the last index only when every earlier entry passed; e.g. grants
                    // {0, 0, 0} (all PERMISSION_GRANTED) start capture at i = 2.
                    if (permissions.length - 1 == i) {
                        camera.startCapture();
                    }
                }
                break;
            default:
                break;
        }
    }

}
