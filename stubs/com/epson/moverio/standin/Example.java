/*
 * The README's example of the headset SDK: an app's use of DisplayManager, AudioManager,
 * DeviceManager, SensorManager and CameraManager, run under Robolectric with the stand-in headset
 * plugged in (BT-35E unless -Dstart.model says otherwise). The app's activity hands its runtime
 * permission results to PermissionHelper; the host side plays the user who grants them.
 */
package com.epson.moverio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.epson.moverio.hardware.audio.AudioManager;
import com.epson.moverio.hardware.camera.CameraDevice;
import com.epson.moverio.hardware.camera.CameraManager;
import com.epson.moverio.hardware.camera.CameraProperty;
import com.epson.moverio.hardware.camera.CaptureDataCallback;
import com.epson.moverio.hardware.camera.CaptureStateCallback2;
import com.epson.moverio.hardware.display.DisplayManager;
import com.epson.moverio.hardware.sensor.SensorData;
import com.epson.moverio.hardware.sensor.SensorDataListener;
import com.epson.moverio.hardware.sensor.SensorManager;
import com.epson.moverio.system.DeviceManager;
import com.epson.moverio.util.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Example {
    public static void main(String[] args) {
        Start.run(App.class);
    }

    /** Prints the camera's state changes. */
    static final class CameraEvents implements CaptureStateCallback2 {
        @Override public void onCameraOpened() { System.out.println("Camera: opened"); }
        @Override public void onCameraClosed() { System.out.println("Camera: closed"); }
        @Override public void onCaptureStarted() { System.out.println("Camera: capture started"); }
        @Override public void onCaptureStopped() { System.out.println("Camera: capture stopped"); }
        @Override public void onPreviewStarted() { }
        @Override public void onPreviewStopped() { }
        @Override public void onRecordStarted() { }
        @Override public void onRecordStopped() { }
        @Override public void onPictureCompleted() { }
    }

    /** The app's screen: it hands the runtime permission results to the SDK. */
    public static final class AppActivity extends Activity {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            new PermissionHelper(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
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
            Activity context = Robolectric.buildActivity(AppActivity.class).setup().get();
            shadowOf(context.getApplication()).grantPermissions(Manifest.permission.CAMERA);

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

            CameraManager cameras = new CameraManager(context);
            final List<byte[]> frames = new CopyOnWriteArrayList<>();
            CameraDevice camera = cameras.open(new CameraEvents(), new CaptureDataCallback() {
                @Override
                public void onCaptureData(long timestamp, byte[] data) {
                    frames.add(data);
                }
            }, null);
            run(300);
            camera.startCapture();
            // the capture asked for the microphone and storage: the user grants them
            ShadowActivity.PermissionsRequest request = shadowOf(context).getLastRequestedPermission();
            if (null != request) {
                shadowOf(context.getApplication()).grantPermissions(request.requestedPermissions);
                context.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            run(1000);
            System.out.println("Camera: " + frames.size() + " frames of " + (frames.isEmpty() ? 0 : frames.get(0).length) + " bytes");
            CameraProperty property = camera.getProperty();
            property.setBrightness(10);
            System.out.println("Camera: set brightness 10: " + camera.setProperty(property)
                    + ", now " + camera.getProperty().getBrightness());
            camera.stopCapture();
            run(300);
            cameras.close(camera);
            cameras.release();
            device.close();
            device.release();
            audio.close();
            audio.release();
            display.close();
            display.release();
        }
    }
}
