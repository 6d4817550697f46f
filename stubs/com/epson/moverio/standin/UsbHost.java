/*
 * Stand-in for the host side of USB on an Android phone: what the system does when a device is
 * plugged in or pulled out (the device list, the ATTACHED / DETACHED broadcasts) and the sticky
 * battery broadcast a phone sends. Used by the start class and the tests.
 */
package com.epson.moverio.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbHost {
    private static final Map<String, FakeUsbDevice> devices = new ConcurrentHashMap<>();
    /** How the permission dialog is answered. */
    public static volatile boolean grantPermissions = true;

    private UsbHost() {
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowUsbManager usbManager() {
        return Shadow.extract(context().getSystemService(Context.USB_SERVICE));
    }

    public static void plug(FakeUsbDevice fake) {
        devices.put(fake.device.getDeviceName(), fake);
        usbManager().addOrUpdateUsbDevice(fake.device, false);
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, fake.device));
    }

    public static void unplug(FakeUsbDevice fake) {
        if (null == devices.remove(fake.device.getDeviceName())) {
            return;
        }
        usbManager().removeUsbDevice(fake.device);
        ShadowHeadsetUsbDeviceConnection.claims.keySet().removeIf(key -> key.startsWith(fake.device.getDeviceName() + "/"));
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, fake.device));
    }

    static FakeUsbDevice find(UsbDevice device) {
        return null == device ? null : devices.get(device.getDeviceName());
    }

    /** The sticky broadcast a phone's system keeps for its battery. */
    public static void setBattery(int percent) {
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Unplugs everything; Robolectric does not reset the statics of custom shadows. */
    public static void reset() {
        devices.clear();
        ShadowHeadsetUsbDeviceConnection.claims.clear();
        grantPermissions = true;
        ShadowUsbManager.reset();
    }
}
