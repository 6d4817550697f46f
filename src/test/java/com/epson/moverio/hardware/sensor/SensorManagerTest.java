package com.epson.moverio.hardware.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.moverio.HostProcess;
import com.epson.moverio.standin.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** S5: the headset's sensors. */
@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostProcess.newProcess();
    }

    @Test
    public void deliversReadingsOfTheOpenedTypesUntilClosed() throws IOException {
        new Headset(Headset.Model.BT40, "1.0.0").plug();
        SensorManager sensors = new SensorManager(context);
        // The supported list comes from the plugged product, and BT40 includes the game rotation
        // vector.
        assertTrue(sensors.getSupportedSensorList().contains(SensorManager.TYPE_GAME_ROTATION_VECTOR));
        // The listeners append to these lists while the test's wait conditions read them, so
        // concurrent lists are used.
        List<SensorData> accelerometer = new CopyOnWriteArrayList<>();
        List<SensorData> rotation = new CopyOnWriteArrayList<>();
        // The listener is kept in a variable because close must be given the same instance;
        // writing accelerometer::add again would make a different object.
        SensorDataListener accelerometerListener = accelerometer::add;
        // both opens come before the permission answer, so two answers arrive
        sensors.open(SensorManager.TYPE_ACCELEROMETER, accelerometerListener);
        sensors.open(SensorManager.TYPE_GAME_ROTATION_VECTOR, rotation::add);
        HostProcess.runUntil(() -> accelerometer.size() >= 3 && rotation.size() >= 3, 10000);

        SensorData reading = accelerometer.get(0);
        assertEquals(SensorManager.TYPE_ACCELEROMETER, reading.type);
        assertEquals(3, reading.values.length);
        // the headset is upright: one g along z, read with the sign inverted
        assertEquals(9.80665f, reading.values[2], 0.01f);
        // A rotation vector reading has four values, while the accelerometer has three.
        assertEquals(4, rotation.get(0).values.length);
        assertEquals(SensorManager.TYPE_GAME_ROTATION_VECTOR, rotation.get(0).type);

        sensors.close(SensorManager.TYPE_ACCELEROMETER, accelerometerListener);
        // Runs the host for 300 ms so that readings already on their way are delivered before the
        // count is taken.
        HostProcess.runFor(300);
        int count = accelerometer.size();
        // Waiting for more rotation readings shows that the host kept delivering, so an unchanged
        // accelerometer count means that type is really closed.
        HostProcess.runUntil(() -> rotation.size() > 10, 10000);
        assertEquals(count, accelerometer.size());
        sensors.release();
    }

    @Test(expected = IOException.class)
    public void aTypeTheProductLacksIsRefused() throws IOException {
        new Headset(Headset.Model.BT30C, "1.0.0").plug();
        // BT30C lacks the light sensor, so open throws without any listener being called.
        new SensorManager(context).open(SensorManager.TYPE_LIGHT, data -> { });
    }
}
