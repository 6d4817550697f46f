package com.epson.moverio.hardware.camera;

/**
 * CaptureStateCallback with the camera's open and close events.
 */
public interface CaptureStateCallback2 {
    void onCameraOpened();

    void onCameraClosed();

    void onCaptureStarted();

    void onCaptureStopped();

    void onPreviewStarted();

    void onPreviewStopped();

    void onRecordStarted();

    void onRecordStopped();

    void onPictureCompleted();
}
