package com.epson.moverio.hardware.camera;

/**
 * Receives every captured frame, in the capture data format set in CameraProperty.
 */
public interface CaptureDataCallback {
    void onCaptureData(long timestamp, byte[] data);
}
