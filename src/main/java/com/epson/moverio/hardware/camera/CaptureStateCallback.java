package com.epson.moverio.hardware.camera;

/**
 * Receives the capture, preview, record and picture state changes of a camera opened through
 * CameraManager.
 */
public interface CaptureStateCallback {
    void onCaptureStarted();

    void onCaptureStopped();

    void onPreviewStarted();

    void onPreviewStopped();

    void onRecordStarted();

    void onRecordStopped();

    void onPictureCompleted();
}
