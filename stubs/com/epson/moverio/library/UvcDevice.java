/*
 * Stand-in for the native UVC library's camera device and for the headset camera behind it,
 * neither of which is in this tree. The controls live in a table of cur/min/max/def/step per
 * control; a capture thread computes RGB565 frames (a pattern that moves with the frame count)
 * of the asked size at the asked interval and hands them to the FrameCallback, to a pending
 * still capture and to a recorder through the video source.
 */
package com.epson.moverio.library;

import android.graphics.Bitmap;

import com.epson.moverio.library.usb.UsbVideoSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike a real camera, the frames here are computed from the frame count and the brightness
 * control rather than sensed.
 */
public final class UvcDevice {
    public enum ProcessingUnitControl {
        BRIGHTNESS, CONTRAST, HUE, SATURATION, SHARPNESS, GAMMA, GAIN,
        WHITE_BALANCE_TEMPERATURE, WHITE_BALANCE_TEMPERATURE_AUTO, POWER_LINE_FREQUENCY
    }

    public enum CameraTerminalControl {
        AUTO_EXPOSURE_MODE, EXPOSURE_TIME_ABSOLUTE
    }

    /** Receives the frames of a capture. */
    public interface FrameCallback {
        void onFrame(Frame frame) throws LibraryException;

        void onAborted();
    }

    /** One frame: its bytes and the time it was taken (ns). */
    public static final class Frame {
        public static final class Buffer {
            public final byte[] data;
            public final int size;

            Buffer(byte[] data) {
                this.data = data;
                this.size = data.length;
            }
        }

        public final Buffer buffer;
        private final long timestamp;

        public Frame(byte[] data, long timestamp) {
            this.buffer = new Buffer(data);
            this.timestamp = timestamp;
        }

        public byte[] getData() {
            return buffer.data;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private static final int CUR = 0, MIN = 1, MAX = 2, DEF = 3, STEP = 4;
    private final Map<Enum<?>, long[]> controls = new HashMap<>();
    public final UsbVideoSource videoSource = new UsbVideoSource();
    private volatile Thread captureThread;

    UvcDevice() {
        control(ProcessingUnitControl.BRIGHTNESS, -64, 64, 0, 1);
        control(ProcessingUnitControl.CONTRAST, 0, 95, 32, 1);
        control(ProcessingUnitControl.HUE, -2000, 2000, 0, 100);
        control(ProcessingUnitControl.SATURATION, 0, 100, 64, 1);
        control(ProcessingUnitControl.SHARPNESS, 0, 7, 3, 1);
        control(ProcessingUnitControl.GAMMA, 100, 300, 100, 1);
        control(ProcessingUnitControl.GAIN, 0, 100, 0, 1);
        control(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE, 2800, 6500, 4600, 10);
        control(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE_AUTO, 0, 1, 1, 1);
        control(ProcessingUnitControl.POWER_LINE_FREQUENCY, 0, 2, 1, 1);
        // exposure mode bits: 1 manual, 2 auto, 4 shutter priority, 8 aperture priority
        control(CameraTerminalControl.AUTO_EXPOSURE_MODE, 1, 8, 8, 1);
        control(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE, 20, 2000, 166, 1);
    }

    private void control(Enum<?> c, long min, long max, long def, long step) {
        controls.put(c, new long[]{def, min, max, def, step});
    }

    private long[] entry(Enum<?> c) throws LibraryException {
        long[] e = controls.get(c);
        if (null == e) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, c + " is not supported.");
        }
        return e;
    }

    private synchronized long get(Enum<?> c, int field) throws LibraryException {
        return entry(c)[field];
    }

    /** A set outside min..max, or off the step, stalls as on the device. */
    private synchronized void set(Enum<?> c, long value) throws LibraryException {
        long[] e = entry(c);
        if (value < e[MIN] || e[MAX] < value || (value - e[MIN]) % e[STEP] != 0) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, c + " out of range: " + value);
        }
        if (c == CameraTerminalControl.AUTO_EXPOSURE_MODE && Long.bitCount(value) != 1) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, "Invalid exposure mode: " + value);
        }
        e[CUR] = value;
    }

    public long getValue(ProcessingUnitControl c) throws LibraryException { return get(c, CUR); }
    public void setValue(ProcessingUnitControl c, long value) throws LibraryException { set(c, value); }
    public long getDefault(Enum<?> c) throws LibraryException { return get(c, DEF); }
    public long getStep(ProcessingUnitControl c) throws LibraryException { return get(c, STEP); }
    public void checkProcessingUnitControl(ProcessingUnitControl c) throws LibraryException { entry(c); }
    public void checkCameraTerminalControl(CameraTerminalControl c) throws LibraryException { entry(c); }

    public long getBrightness() throws LibraryException { return get(ProcessingUnitControl.BRIGHTNESS, CUR); }
    public long getBrightnessMin() throws LibraryException { return get(ProcessingUnitControl.BRIGHTNESS, MIN); }
    public long getBrightnessMax() throws LibraryException { return get(ProcessingUnitControl.BRIGHTNESS, MAX); }
    public void setBrightness(long value) throws LibraryException { set(ProcessingUnitControl.BRIGHTNESS, value); }
    public void updateBrightnessInfo() throws LibraryException { entry(ProcessingUnitControl.BRIGHTNESS); }

    public long getSharpness() throws LibraryException { return get(ProcessingUnitControl.SHARPNESS, CUR); }
    public long getSharpnessMin() throws LibraryException { return get(ProcessingUnitControl.SHARPNESS, MIN); }
    public long getSharpnessMax() throws LibraryException { return get(ProcessingUnitControl.SHARPNESS, MAX); }
    public void setSharpness(long value) throws LibraryException { set(ProcessingUnitControl.SHARPNESS, value); }
    public void updateSharpnessInfo() throws LibraryException { entry(ProcessingUnitControl.SHARPNESS); }

    public long getExposureMode() throws LibraryException { return get(CameraTerminalControl.AUTO_EXPOSURE_MODE, CUR); }
    public void setExposureMode(long mode) throws LibraryException { set(CameraTerminalControl.AUTO_EXPOSURE_MODE, mode); }
    public long getExposureTime() throws LibraryException { return get(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE, CUR); }
    public long getExposureTimeMin() throws LibraryException { return get(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE, MIN); }
    public long getExposureTimeMax() throws LibraryException { return get(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE, MAX); }
    public void updateExposureTimeInfo() throws LibraryException { entry(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE); }

    /** Only in manual exposure mode, as on the device. */
    public void setExposureTime(long time) throws LibraryException {
        if (1 != getExposureMode()) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, "Exposure time is set by the camera.");
        }
        set(CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE, time);
    }

    public long getWhiteBalanceAuto() throws LibraryException { return get(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE_AUTO, CUR); }
    public void setWhiteBalanceAuto(long auto) throws LibraryException { set(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE_AUTO, auto); }
    public long getWhiteBalanceTemperature() throws LibraryException { return get(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE, CUR); }
    public long getWhiteBalanceTemperatureMin() throws LibraryException { return get(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE, MIN); }
    public long getWhiteBalanceTemperatureMax() throws LibraryException { return get(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE, MAX); }
    public long getDefaultWhiteBalanceTemperature() throws LibraryException { return get(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE, DEF); }

    /** Only while automatic white balance is off, as on the device. */
    public void setWhiteBalanceTemperature(long kelvin) throws LibraryException {
        if (0 != getWhiteBalanceAuto()) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, "White balance is set by the camera.");
        }
        set(ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE, kelvin);
    }

    public long getPowerLineFrequency() throws LibraryException { return get(ProcessingUnitControl.POWER_LINE_FREQUENCY, CUR); }
    public void setPowerLineFrequency(long value) throws LibraryException { set(ProcessingUnitControl.POWER_LINE_FREQUENCY, value); }

    public boolean isCapturing() {
        return null != captureThread;
    }

    /**
     * Starts delivering frames of outWidth x outHeight every frameInterval x 100 ns: raw RGB565
     * bytes, or a PNG when raw is false.
     */
    public synchronized void startCapture(int width, int height, int frameInterval, final int outWidth, final int outHeight,
                                          final boolean raw, final FrameCallback callback) throws LibraryException {
        if (null != captureThread) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, "Capture already started.");
        }
        if (width <= 0 || height <= 0 || outWidth <= 0 || outHeight <= 0) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, "Invalid size " + width + "x" + height);
        }
        final long periodMs = Math.max(1, frameInterval / 10000);
        videoSource.start(new UsbVideoSource.FrameFormat(1, outWidth, outHeight, frameInterval));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long count = 0;
                while (Thread.currentThread() == captureThread) {
                    long start = System.currentTimeMillis();
                    byte[] rgb = pattern(outWidth, outHeight, count++);
                    Frame frame = new Frame(raw ? rgb : png(rgb, outWidth, outHeight), System.nanoTime());
                    try {
                        callback.onFrame(frame);
                    } catch (LibraryException e) {
                        callback.onAborted();
                        break;
                    }
                    videoSource.deliver(frame);
                    long wait = periodMs - (System.currentTimeMillis() - start);
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }, "UvcCapture");
        captureThread = thread;
        thread.start();
    }

    public void stopCapture() {
        Thread thread;
        synchronized (this) {
            thread = captureThread;
            captureThread = null;
        }
        if (null != thread && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        videoSource.stop();
    }

    /** Arms a still capture of the next frame; UsbVideoSource.CaptureThread takes it. */
    public void prepareStillCapture(int width, int height, int outWidth, int outHeight, boolean raw,
                                    FrameCallback callback) throws LibraryException {
        if (!isCapturing()) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, "Capture not started.");
        }
        videoSource.stillWidth = outWidth;
        videoSource.stillHeight = outHeight;
        videoSource.stillCallback = callback;
    }

    /** A colour gradient whose bands move one pixel a frame, brightened by the brightness control. */
    private byte[] pattern(int width, int height, long count) {
        int bright;
        try {
            bright = (int) getBrightness();
        } catch (LibraryException e) {
            bright = 0;
        }
        byte[] data = new byte[width * height * 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = Math.min(31, Math.max(0, (int) ((x + count) % 32) + bright / 8));
                int g = Math.min(63, Math.max(0, (y * 64 / height) + bright / 4));
                int b = (int) ((count / 4) % 32);
                int pixel = (r << 11) | (g << 5) | b;
                int i = (y * width + x) * 2;
                data[i] = (byte) pixel;
                data[i + 1] = (byte) (pixel >> 8);
            }
        }
        return data;
    }

    private static byte[] png(byte[] rgb, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
