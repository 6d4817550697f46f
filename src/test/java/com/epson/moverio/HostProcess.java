package com.epson.moverio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.standin.UsbHost;
import com.epson.moverio.system.SystemInfo;
import com.epson.moverio.updatetool.dfu.DFUDevice;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The test side of the phone: a fresh app process, and its main looper. */
public final class HostProcess {
    private HostProcess() {
    }

    /**
     * The USB controls of earlier tests. Their finalizers release every handle in the shared
     * static maps, which would close the next test's handles; a process that ended runs none.
     */
    private static final List<Object> retired = new ArrayList<>();

    /** Robolectric keeps statics between tests; a phone starts each app in a new process. */
    public static void newProcess() {
        retired.add(SystemInfo.displayManager);
        retired.add(SystemInfo.getSensorManager());
        retired.add(SystemInfo.getProximityManager());
        UsbHost.reset();
        ReflectionHelpers.setStaticField(DFUDevice.class, "sInstance", null);
        SystemInfo.displayManager = null;
        ReflectionHelpers.setStaticField(SystemInfo.class, "sensorManager", null);
        ReflectionHelpers.setStaticField(SystemInfo.class, "proximityManager", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(UsbCdcControl.class, "openHandles").clear();
        try {
            ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("com.epson.moverio.hardware.usb.UsbHidControl"), "openedHandles").clear();
            Class<?> headsetState = Class.forName("com.epson.moverio.system.HeadsetStateManager");
            ReflectionHelpers.<Map<?, ?>>getStaticField(headsetState, "callbacks").clear();
            ReflectionHelpers.setStaticField(headsetState, "lastState", 1);
            ReflectionHelpers.<Map<?, ?>>getStaticField(Class.forName("com.epson.moverio.hardware.sensor.SensorHub"), "listenersByOwner").clear();
            for (Object type : Class.forName("com.epson.moverio.hardware.sensor.SensorHub$SensorType").getEnumConstants()) {
                ReflectionHelpers.setField(type, "count", 0);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        UvcCamera.sessionStates.clear();
        UsbHost.setBattery(80);
    }

    /** Runs the main looper for a while. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Runs the main looper until the condition holds; USB answers and worker threads post to it. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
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
}
