package com.epson.moverio.hardware.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.moverio.HostProcess;
import com.epson.moverio.hardware.display.DisplayManager;
import com.epson.moverio.standin.Headset;
import com.epson.moverio.system.SystemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the USB controls: CDC reply matching, releasing the listeners. */
@RunWith(RobolectricTestRunner.class)
public class UsbControlTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostProcess.newProcess();
    }

    @Test
    public void cdcRepliesSkipTheEchoAndWaitForALateAnswer() throws Exception {
        Headset headset = new Headset(Headset.Model.BT40, "1.0.7").plug();
        DisplayManager display = new DisplayManager(context);
        display.open();
        HostProcess.runUntil(display::isBrightnessModeControlSupported, 10000);
        UsbCdcControl cdc = SystemInfo.getDisplayManager();

        assertEquals("1.0.7", cdc.sendCommand("getfirmver"));
        assertEquals("NG 1", cdc.sendCommand("nosuchcommand"));
        headset.answerDelayMs = 400;
        assertEquals("1.0.7", cdc.sendCommand("getfirmver"));
        headset.answerDelayMs = 1000;
        assertNull(cdc.sendCommand("getfirmver"));
    }

    @Test
    public void releasingTheLastHandleDropsEveryListener() {
        new Headset(Headset.Model.BT45C, "1.0.0").plug();
        new SystemInfo(context);
        UsbCdcControl cdc = SystemInfo.getDisplayManager();
        UsbHidControl hid = SystemInfo.getSensorManager();
        UvcCamera camera = SystemInfo.getProximityManager();
        for (int i = 0; i < 3; i++) {
            UsbCdcControl.listeners.add(new Listener());
            hid.registerUsbDeviceStateCallback(new Listener());
            camera.registerDeviceStateCallback(new Listener());
        }
        Object handle = new Object();
        cdc.registerReceiver(handle);
        hid.registerUsbReceiver(handle);
        camera.registerSession(handle);
        cdc.release(handle);
        hid.releaseUsbHidDevice(handle);
        camera.unregisterSession(handle);
        assertTrue(UsbCdcControl.listeners.isEmpty());
        assertTrue(UsbHidControl.deviceCallbacks.isEmpty());
        assertTrue(UvcCamera.deviceStateCallbacks.isEmpty());
    }

    private static final class Listener implements UsbDeviceListener {
        @Override
        public void onAttached() {
        }

        @Override
        public void onDetached() {
        }
    }
}
