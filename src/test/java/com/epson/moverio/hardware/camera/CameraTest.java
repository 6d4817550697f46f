/*
 * Drives the headset camera through CameraManager against a plugged-in headset, collecting state
 * events and captured frames and counting what the preview draws. The tests cover the full
 * capture, preview, picture and record sequence, followed by its exact event order. They also
 * check property set, read-back, rejection and reset, the manual exposure step range, and
 * recording cut short when the headset is unplugged. The rest cover capture held back until a
 * denied audio permission is granted, and refusal of a headset with no camera. Each waits on the
 * main looper with a timeout because results arrive asynchronously.
 */
package com.epson.moverio.hardware.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.epson.moverio.HostProcess;
import com.epson.moverio.library.usb.UsbMediaRecorder;
import com.epson.moverio.standin.Encoders;
import com.epson.moverio.standin.Headset;
import com.epson.moverio.system.SystemInfo;
import com.epson.moverio.util.PermissionHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** S6: the headset camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled from the camera's callback threads and read by the test thread, hence copy-on-write
     * lists.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final Holder holder = new Holder();
    private Activity app;

    /** A surface that counts what is drawn on it. */
    static final class Holder implements SurfaceHolder {
        /**
         * Counts unlockCanvasAndPost calls, so the tests can tell that preview frames were
         * actually drawn.
         */
        final AtomicInteger drawn = new AtomicInteger();
        /**
         * Every canvas the preview locks draws into this one 320 by 240 bitmap, matching
         * getSurfaceFrame.
         */
        final Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);

        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { drawn.incrementAndGet(); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 240); }
        @Override public Surface getSurface() { return null; }
    }

    /**
     * Records each state change by name; the first test compares the whole list to check the order
     * of calls.
     */
    private final CaptureStateCallback2 callback = new CaptureStateCallback2() {
        @Override public void onCameraOpened() { events.add("opened"); }
        @Override public void onCameraClosed() { events.add("closed"); }
        @Override public void onCaptureStarted() { events.add("capture started"); }
        @Override public void onCaptureStopped() { events.add("capture stopped"); }
        @Override public void onPreviewStarted() { events.add("preview started"); }
        @Override public void onPreviewStopped() { events.add("preview stopped"); }
        @Override public void onRecordStarted() { events.add("record started"); }
        @Override public void onRecordStopped() { events.add("record stopped"); }
        @Override public void onPictureCompleted() { events.add("picture"); }
    };

    @Before
    public void setUp() {
        HostProcess.newProcess();
        Encoders.register();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants everything the camera path may ask for; the permission test then denies
        // RECORD_AUDIO to see capture held back.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    private CameraDevice open(CameraManager manager) throws Exception {
        // Every delivered frame is kept; open reports success through onCameraOpened, so the
        // helper waits for that event.
        CameraDevice device = manager.open(callback, (timestamp, data) -> frames.add(data), holder);
        HostProcess.runUntil(() -> events.contains("opened"), 10000);
        return device;
    }

    @Test
    public void capturesPreviewsPhotographsAndRecords() throws Exception {
        new Headset(Headset.Model.BT45C, "1.0.0").plug();
        CameraManager manager = new CameraManager(app);
        CameraDevice camera = open(manager);

        assertEquals(0, camera.startCapture());
        HostProcess.runUntil(() -> frames.size() >= 3, 10000);
        // The default capture size is 640 by 480 at two bytes a pixel, so one frame is 640 * 480 *
        // 2 = 614400 bytes.
        assertEquals(640 * 480 * 2, frames.get(0).length);

        assertEquals(0, camera.startPreview());
        // Waits for two drawn frames so the preview is known to keep posting, not just to post
        // once.
        HostProcess.runUntil(() -> holder.drawn.get() >= 2, 10000);

        File photo = new File(folder.getRoot(), "photo.jpg");
        assertEquals(0, camera.takePicture(photo));
        HostProcess.runUntil(() -> events.contains("picture"), 10000);
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(640, picture.getWidth());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(photo)) {
            assertEquals(2, in.read(head));
        }
        // A JPEG file begins with the start-of-image marker FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);

        File video = new File(folder.getRoot(), "video.mp4");
        assertEquals(0, camera.startRecord(video));
        // Waits until more than 10000 bytes are written, so stopRecord finishes a file that
        // already holds data.
        HostProcess.runUntil(() -> video.length() > 10000, 10000);
        camera.stopRecord();
        assertTrue(video.length() > 0);
        // Waits until no recorder thread is left running after the stop.
        HostProcess.runUntil(() -> !recorderThreadsLeft(), 5000);

        camera.stopCapture();
        HostProcess.runUntil(() -> events.contains("capture stopped"), 10000);
        manager.close(camera);
        HostProcess.runUntil(() -> events.contains("closed"), 10000);
        // stopPreview is never called, yet "preview stopped" appears between "record stopped" and
        // "capture stopped".
        assertEquals(List.of("opened", "capture started", "preview started", "picture", "record started",
                "record stopped", "preview stopped", "capture stopped", "closed"), events);
    }

    @Test
    public void propertiesAreAppliedReadBackAndReset() throws Exception {
        new Headset(Headset.Model.BT45C, "1.0.0").plug();
        CameraDevice camera = open(new CameraManager(app));
        CameraProperty property = camera.getProperty();
        assertEquals("auto", property.getExposureMode());
        assertEquals("auto", property.getWhiteBalanceMode());
        assertEquals(640, property.getCaptureSize()[0]);
        // Defaults are auto exposure and auto white balance at 640 wide, with more than one
        // capture format on offer.
        assertTrue(property.getSupportedCaptureInfo().size() > 1);

        property.setCaptureSize(1920, 1080);
        property.setCaptureFps(25);
        property.setExposureMode("manual");
        property.setExposureStep(2);
        property.setBrightness(20);
        property.setSharpness(5);
        property.setWhiteBalanceMode("daylight");
        property.setPowerLineFrequencyControlMode("50Hz");
        assertEquals(0, camera.setProperty(property));
        CameraProperty read = camera.getProperty();
        assertEquals(1920, read.getCaptureSize()[0]);
        assertEquals(1080, read.getCaptureSize()[1]);
        assertEquals("manual", read.getExposureMode());
        assertEquals(2, read.getExposureStep());
        assertEquals(20, read.getBrightness());
        assertEquals(5, read.getSharpness());
        assertEquals("daylight", read.getWhiteBalanceMode());
        // The daylight white balance mode reads back as a temperature of 5500.
        assertEquals(5500, read.getWhiteBalanceTemperature());
        assertEquals("50Hz", read.getPowerLineFrequencyControlMode());
        // "50Hz" reaches the camera device as power line frequency 1.
        assertEquals(1, SystemInfo.getProximityManager().uvcDevice.getPowerLineFrequency());

        read.setBrightness(read.getBrightnessMax() + 1);
        // A brightness one above the maximum makes setProperty fail with -1.
        assertEquals(-1, camera.setProperty(read));
        read.setBrightness(0);
        read.setCaptureSize(100, 100);
        // With brightness back in range, an unsupported 100 by 100 capture size alone still fails.
        assertEquals(-1, camera.setProperty(read));

        assertEquals(0, camera.startCapture());
        HostProcess.runUntil(() -> frames.size() >= 2, 10000);
        // The last frame reflects the new size: 1920 * 1080 * 2 = 4147200 bytes.
        assertEquals(1920 * 1080 * 2, frames.get(frames.size() - 1).length);
        // UVC frame intervals count 100 ns units, so 25 fps gives 10000000 / 25 = 400000.
        assertEquals(400000, SystemInfo.getProximityManager().uvcDevice.videoSource.currentFormat.frameInterval);
        camera.stopCapture();
        HostProcess.runUntil(() -> events.contains("capture stopped"), 10000);

        camera.setDefaultCameraProperty();
        CameraProperty reset = camera.getProperty();
        assertEquals(0, reset.getBrightness());
        assertEquals("auto", reset.getExposureMode());
        // setDefaultCameraProperty puts brightness, exposure mode and capture size back to their
        // starting values.
        assertEquals(640, reset.getCaptureSize()[0]);
    }

    /** The camera's exposure starts at 2 ms here: step -4 and up are valid, step -5 is below the device. */
    @Test
    public void manualExposureStepsFollowTheTableWhateverTheDeviceMinimum() throws Exception {
        new Headset(Headset.Model.BT45C, "1.0.0").plug();
        CameraDevice camera = open(new CameraManager(app));
        CameraProperty property = camera.getProperty();
        // The lowest step offered is -4 even though the table names lower steps.
        assertEquals(-4, property.getExposureStepMin());
        property.setExposureMode("manual");
        property.setExposureStep(-5);
        // Step -5 lies below what the device can do, yet setProperty still returns 0.
        assertEquals(0, camera.setProperty(property));
        property.setExposureStep(-4);
        assertEquals(0, camera.setProperty(property));
        // Step -4 sets the device's exposure time, which reads back as 22.
        assertEquals(22, SystemInfo.getProximityManager().uvcDevice.getExposureTime());
    }

    @Test
    public void pullingTheHeadsetOutFinishesARecording() throws Exception {
        Headset headset = new Headset(Headset.Model.BT45C, "1.0.0").plug();
        CameraDevice camera = open(new CameraManager(app));
        assertEquals(0, camera.startCapture());
        File video = new File(folder.getRoot(), "video.mp4");
        assertEquals(0, camera.startRecord(video));
        HostProcess.runUntil(() -> video.length() > 10000, 10000);
        // Unplugging while recording must close the camera and end every recorder thread within
        // five seconds, with no stop call from the test.
        headset.unplug();
        HostProcess.runUntil(() -> events.contains("closed") && !recorderThreadsLeft(), 5000);
    }

    /** Whether a recorder's drain thread still runs. */
    private static boolean recorderThreadsLeft() {
        // Looks through every live thread's stack for a method of a class nested in
        // UsbMediaRecorder, whose names carry the "$" separator.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(UsbMediaRecorder.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void captureWaitsForTheRuntimePermissionsThePermissionHelperHandsOn() throws Exception {
        // RECORD_AUDIO is denied before the headset is plugged in, so the camera has to ask for
        // it.
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        new Headset(Headset.Model.BT35E, "1.0.0").plug();
        CameraDevice camera = open(new CameraManager(app));
        assertEquals(0, camera.startCapture());
        HostProcess.runFor(300);
        // startCapture returns 0, but no frame arrives while the permission is missing.
        assertTrue(frames.isEmpty());
        String[] asked = shadowOf(app).getLastRequestedPermission().requestedPermissions;

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] granted = new int[asked.length];
        // Passing the result on under the same request code releases the held capture, and frames
        // then arrive.
        new PermissionHelper(app).onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode, asked, granted);
        HostProcess.runUntil(() -> frames.size() >= 2, 10000);
        camera.stopCapture();
    }

    @Test(expected = IOException.class)
    public void aHeadsetWithoutCameraIsRefused() throws Exception {
        new Headset(Headset.Model.BT40, "1.0.0").plug();
        // BT-40 has no camera, so open must throw the IOException the test expects.
        new CameraManager(app).open(callback, null, holder);
    }
}
