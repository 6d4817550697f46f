/*
 * Stand-in for the native UVC library's video stream of the camera, which is not in this tree.
 * UvcDevice's capture thread hands it every frame; it passes them on to a pending still capture
 * and, while one is set, to the recorder.
 */
package com.epson.moverio.library.usb;

import com.epson.moverio.library.LibraryException;
import com.epson.moverio.library.UvcDevice;

public final class UsbVideoSource {
    /** A stream format: descriptor index, size and frame interval (100 ns units). */
    public static final class FrameFormat {
        public final int descriptor;
        public final int width;
        public final int height;
        public final int frameInterval;

        public FrameFormat(int descriptor, int width, int height, int frameInterval) {
            this.descriptor = descriptor;
            this.width = width;
            this.height = height;
            this.frameInterval = frameInterval;
        }
    }

    /** A still capture asked for: whether it uses a still format, and the format. */
    public final class StillRequest {
        final boolean stillFormat;
        final FrameFormat format;

        public StillRequest(boolean stillFormat, FrameFormat format) {
            this.stillFormat = stillFormat;
            this.format = format;
        }
    }

    /** Takes the next frame for the still request, hands it to stillCallback, then clears itself. */
    public final class CaptureThread extends Thread {
        @Override
        public void run() {
            UvcDevice.FrameCallback callback = stillCallback;
            UvcDevice.Frame frame = null;
            synchronized (UsbVideoSource.this) {
                long end = System.currentTimeMillis() + 2000;
                while (streaming && null == (frame = stillFrame) && System.currentTimeMillis() < end) {
                    try {
                        UsbVideoSource.this.wait(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                stillFrame = null;
                stillRequest = null;
                captureThread = null;
            }
            if (null == frame) {
                callback.onAborted();
                return;
            }
            try {
                callback.onFrame(frame);
            } catch (LibraryException e) {
                callback.onAborted();
            }
        }
    }

    public volatile boolean streaming;
    public volatile CaptureThread captureThread;
    public int stillWidth;
    public int stillHeight;
    public UvcDevice.FrameCallback stillCallback;
    public volatile StillRequest stillRequest;
    public boolean hasStillFormat = false;
    public boolean stillFormatFlag = false;
    public FrameFormat stillFormat;
    public FrameFormat currentFormat;
    public FrameFormat config;
    public final long deviceHandle = 0;
    public final boolean yuvCapable = false;
    public final CodecHelper.PixelFormat pixelFormat = CodecHelper.PixelFormat.RGB565;
    public volatile UsbMediaRecorder recorder;
    private UvcDevice.Frame stillFrame;

    public synchronized void start(FrameFormat format) {
        currentFormat = format;
        config = format;
        streaming = true;
    }

    public synchronized void stop() {
        streaming = false;
        notifyAll();
    }

    public boolean isUnsupported() {
        return false;
    }

    public boolean isStillMethodRequired(int descriptor) {
        return false;
    }

    public boolean isStillCaptureSupported(int descriptor) {
        return true;
    }

    public int width() {
        return currentFormat.width;
    }

    public int height() {
        return currentFormat.height;
    }

    /** Bytes a row of an RGB565 frame. */
    public int stride() {
        return currentFormat.width * 2;
    }

    /** Takes one frame of the stream. */
    public void deliver(UvcDevice.Frame frame) {
        synchronized (this) {
            if (null != stillRequest) {
                stillFrame = frame;
                notifyAll();
            }
        }
        UsbMediaRecorder target = recorder;
        if (null != target) {
            try {
                if (target.writeVideoFrame(frame.getData(), frame.buffer.size)) {
                    target.signalVideoFrame();
                }
            } catch (RecorderException e) {
                e.printStackTrace();
            }
        }
    }
}
