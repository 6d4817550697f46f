package com.epson.moverio.hardware.camera;

/**
 * Stops recording, then preview, then capture on the controller's shared camera.
 */
final class CameraController$2 implements Runnable{
    final CameraController controller;

    CameraController$2(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        this.controller.uvcControl.stopRecording(false);

        this.controller.uvcControl.stopPreview();

        this.controller.uvcControl.stopCapture();
    }
}
