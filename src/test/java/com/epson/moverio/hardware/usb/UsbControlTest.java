/*
 * Checks the shared USB controls below the managers. The CDC serial link returns the firmware's
 * answer, passes an error reply through, still waits for a late answer and gives up with null when
 * the answer comes too late or the headset is pulled out. Opening display, sensors and camera must
 * work for an app targeting Android 14 under Robolectric's receiver export check. Releasing the
 * last registered handle of each control empties its static listener list. Each test starts a
 * fresh host process, and the controls are reached through SystemInfo's static getters.
 */
package com.epson.moverio.hardware.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.moverio.HostProcess;
import com.epson.moverio.hardware.camera.CameraManager;
import com.epson.moverio.hardware.display.DisplayManager;
import com.epson.moverio.hardware.sensor.SensorData;
import com.epson.moverio.hardware.sensor.SensorManager;
import com.epson.moverio.standin.Headset;
import com.epson.moverio.system.SystemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The rules of the USB controls: CDC reply matching, releasing the listeners. */
@RunWith(RobolectricTestRunner.class)
public class UsbControlTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostProcess.newProcess();
    }

    /** Opens the display on the plugged-in headset; returns its serial link once the permission came. */
    private UsbCdcControl openDisplay() throws Exception {
        DisplayManager display = new DisplayManager(context);
        display.open();
        // The same readiness wait as the display tests; after it, SystemInfo holds the CDC control
        // that the display uses.
        HostProcess.runUntil(display::isBrightnessModeControlSupported, 10000);
        return SystemInfo.getDisplayManager();
    }

    @Test
    public void cdcRepliesSkipTheEchoAndWaitForALateAnswer() throws Exception {
        Headset headset = new Headset(Headset.Model.BT40, "1.0.7").plug();
        UsbCdcControl cdc = openDisplay();

        assertEquals("1.0.7", cdc.sendCommand("getfirmver"));
        assertEquals("NG 1", cdc.sendCommand("nosuchcommand"));
        // A 400 ms answer delay is still waited for, while 1000 ms gives null, so sendCommand's
        // wait limit lies between these two.
        headset.answerDelayMs = 400;
        assertEquals("1.0.7", cdc.sendCommand("getfirmver"));
        headset.answerDelayMs = 1000;
        assertNull(cdc.sendCommand("getfirmver"));
    }

    @Test
    public void aCommandInFlightWhenTheHeadsetIsPulledOutAnswersNothing() throws Exception {
        Headset headset = new Headset(Headset.Model.BT40, "1.0.7").plug();
        UsbCdcControl cdc = openDisplay();
        // The answer is delayed past the unplug, so the reply can only come from the detach
        // handling.
        headset.answerDelayMs = 600;
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // sendCommand blocks until it gets an answer or gives up, so it runs on a worker thread
        // while the test unplugs the headset.
        Future<String> reply = worker.submit(() -> cdc.sendCommand("getfirmver"));
        // The 100 ms pause lets the command go out before the unplug.
        Thread.sleep(100);
        headset.unplug();
        // The link clears device when it handles the detach; the reply is checked only after that.
        HostProcess.runUntil(() -> null == cdc.device, 5000);
        assertNull(reply.get(5, TimeUnit.SECONDS));
        worker.shutdown();
    }

    /** An app targeting Android 14 must tell for each receiver whether other apps may reach it. */
    @Test
    public void opensForAnAppTargetingAndroid14() throws Exception {
        // With target SDK 34 and this property set, Robolectric checks that each dynamic receiver
        // registration states whether other apps may reach it.
        context.getApplicationInfo().targetSdkVersion = 34;
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            new Headset(Headset.Model.BT45C, "1.0.0").plug();
            openDisplay();
            List<SensorData> readings = new CopyOnWriteArrayList<>();
            SensorManager sensors = new SensorManager(context);
            sensors.open(SensorManager.TYPE_ACCELEROMETER, readings::add);
            HostProcess.runUntil(() -> !readings.isEmpty(), 10000);
            // Building the camera manager is included so that its setup also runs under the check.
            new CameraManager(context);
            sensors.release();
        } finally {
            // Cleared in finally so the stricter check does not leak into later tests.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void releasingTheLastHandleDropsEveryListener() {
        // Constructing SystemInfo comes before its static getters give the three controls.
        new Headset(Headset.Model.BT45C, "1.0.0").plug();
        new SystemInfo(context);
        UsbCdcControl cdc = SystemInfo.getDisplayManager();
        UsbHidControl hid = SystemInfo.getSensorManager();
        UvcCamera camera = SystemInfo.getProximityManager();
        // Three listeners on each list, none tied to the handle, show that release clears the
        // whole list and not only entries for that handle.
        for (int i = 0; i < 3; i++) {
            UsbCdcControl.listeners.add(new Listener());
            hid.registerUsbDeviceStateCallback(new Listener());
            camera.registerDeviceStateCallback(new Listener());
        }
        // One handle is registered with all three controls, so it is the last and only handle on
        // each when released.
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

    /**
     * A no-op listener used only to fill the listener lists.
     */
    private static final class Listener implements UsbDeviceListener {
        @Override
        public void onAttached() {
        }

        @Override
        public void onDetached() {
        }
    }
}
