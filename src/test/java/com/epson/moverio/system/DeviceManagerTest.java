package com.epson.moverio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.moverio.HostProcess;
import com.epson.moverio.standin.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** S3: the headset's state. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callback below on the host's threads while the wait conditions read it, so a
     * concurrent list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final HeadsetStateCallback callback = new HeadsetStateCallback() {
        @Override
        public void onHeadsetAttached() {
            events.add("attached");
        }

        @Override
        public void onHeadsetDetached() {
            events.add("detached");
        }

        @Override
        public void onHeadsetDisplaying() {
            events.add("displaying");
        }

        @Override
        public void onHeadsetTemperatureError() {
            events.add("temperature error");
        }
    };

    @Before
    public void setUp() {
        HostProcess.newProcess();
    }

    @Test
    public void reportsAttachAndDetach() {
        DeviceManager device = new DeviceManager(context);
        // The callback is registered before the plug, so the attach is reported through it.
        device.registerHeadsetStateCallback(callback);
        Headset headset = new Headset(Headset.Model.BT40, "1.0.0").plug();
        HostProcess.runUntil(() -> events.contains("attached"), 5000);
        assertTrue(device.isHeadsetAttached());
        headset.unplug();
        HostProcess.runUntil(() -> events.contains("detached"), 5000);
        // The exact list shows that each change was reported once and in order.
        assertEquals(List.of("attached", "detached"), events);

        device.unregisterHeadsetStateCallback(callback);
        headset.plug();
        // isHeadsetAttached still sees the replug, but the unregistered callback adds nothing, so
        // the list stays at two entries.
        HostProcess.runUntil(device::isHeadsetAttached, 5000);
        assertEquals(2, events.size());
    }

    @Test
    public void readsTheHeadsetAndPollsItsDisplayState() throws Exception {
        Headset headset = new Headset(Headset.Model.BT40, "1.1.0").plug();
        DeviceManager device = new DeviceManager(context);
        device.registerHeadsetStateCallback(callback);
        device.open();
        // Temperature support turning true is used as the sign that open has finished reading the
        // headset.
        HostProcess.runUntil(device::isDeviceTemperatureAcquisitionSupported, 10000);

        assertEquals(31.5f, device.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L), 0.001f);
        assertEquals(33.0f, device.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_R), 0.001f);
        assertEquals(40.5f, device.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_PROCESSOR), 0.001f);
        // Only the three device ids give readings; id 3 returns -1.
        assertEquals(-1f, device.getDeviceTemperature(3), 0f);
        assertEquals(headset.serial, device.getHeadsetSerialNumber());
        assertEquals("1.1.0", device.getHeadsetSystemVersion());
        assertEquals("BT-40", device.getHeadsetProductName());
        assertEquals(DeviceManager.HEADSET_STATE_DISPLAYING, device.getHeadsetState());
        // The change to system state 5 is not read at once: the manager keeps reporting the state
        // it read earlier until its poll runs.
        headset.systemState = 5;
        assertEquals(DeviceManager.HEADSET_STATE_DISPLAYING, device.getHeadsetState());

        // the poll runs 15 s after open
        headset.systemState = 6;
        // The 25000 ms timeout covers the poll 15 s after open, which reads state 6 and reports a
        // temperature error.
        HostProcess.runUntil(() -> events.contains("temperature error"), 25000);
        assertEquals(DeviceManager.HEADSET_STATE_TEMPERATURE_ERROR, device.getHeadsetState());
        device.close();
        device.release();
    }

    @Test
    public void bt30cHasNoTemperaturesOrSerial() throws Exception {
        new Headset(Headset.Model.BT30C, "1.0.0").plug();
        DeviceManager device = new DeviceManager(context);
        device.open();
        // Temperature support never turns true on BT30C, so the wait uses the system version
        // instead.
        HostProcess.runUntil(() -> null != device.getHeadsetSystemVersion(), 10000);
        assertEquals(-1f, device.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_PROCESSOR), 0f);
        assertNull(device.getHeadsetSerialNumber());
        assertEquals(DeviceManager.HEADSET_STATE_UNKNOWN, device.getHeadsetState());
        device.close();
        device.release();
    }
}
