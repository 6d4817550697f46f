package com.epson.moverio.hardware.camera;

/**
 * CaptureStateCallback with the camera's open and close events.
 */
public interface CaptureStateCallback2 extends CaptureStateCallback {
    void onCameraOpened();

    void onCameraClosed();
}
