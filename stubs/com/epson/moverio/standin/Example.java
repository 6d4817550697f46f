/*
 * The README's example of the headset SDK: an app's use of DisplayManager, AudioManager,
 * DeviceManager and SensorManager, run under Robolectric with the stand-in headset plugged in
 * (BT-35E unless -Dstart.model says otherwise).
 */
package com.epson.moverio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.epson.moverio.hardware.audio.AudioManager;
import com.epson.moverio.hardware.display.DisplayManager;
import com.epson.moverio.hardware.sensor.SensorData;
import com.epson.moverio.hardware.sensor.SensorDataListener;
import com.epson.moverio.hardware.sensor.SensorManager;
import com.epson.moverio.system.DeviceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Example {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class App {
        /** Lets the main thread handle the USB answers for a while. */
        private static void run(long ms) {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        @Test
        public void useTheHeadset() throws Exception {
            new Headset(Headset.Model.valueOf(Start.option("start.model", "BT35E")), Start.option("start.firmware", "1.0.0")).plug();
            Context context = RuntimeEnvironment.getApplication();

            DisplayManager display = new DisplayManager(context);
            display.open();
            run(300);
            System.out.println("Display: brightness " + display.getBrightness() + ", set 15: " + display.setBrightness(15)
                    + ", now " + display.getBrightness() + ", 2D/3D mode " + display.getDisplayMode());

            AudioManager audio = new AudioManager(context);
            audio.open();
            run(300);
            System.out.println("Audio: volume " + audio.getVolume() + " (" + audio.getVolumeMin() + ".." + audio.getVolumeMax()
                    + "), set 9: " + audio.setVolume(9) + ", now " + audio.getVolume());

            DeviceManager device = new DeviceManager(context);
            device.open();
            run(300);
            System.out.println("Device: " + device.getHeadsetProductName() + ", firmware " + device.getHeadsetSystemVersion()
                    + ", attached " + device.isHeadsetAttached());

            SensorManager sensors = new SensorManager(context);
            final List<SensorData> readings = new CopyOnWriteArrayList<>();
            SensorDataListener listener = new SensorDataListener() {
                @Override
                public void onSensorDataChanged(SensorData data) {
                    readings.add(data);
                }
            };
            System.out.println("Sensors: " + sensors.getSupportedSensorList());
            sensors.open(SensorManager.TYPE_ACCELEROMETER, listener);
            run(1000);
            for (SensorData data : readings.subList(0, Math.min(5, readings.size()))) {
                System.out.println("  type " + data.type + ": " + Arrays.toString(data.values));
            }
            sensors.close(listener);
            sensors.release();
            device.close();
            device.release();
            audio.close();
            audio.release();
            display.close();
            display.release();
        }
    }
}
