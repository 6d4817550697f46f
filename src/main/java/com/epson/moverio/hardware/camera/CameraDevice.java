package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.system.SystemInfo;

import java.io.File;
import java.io.IOException;

/**
 * Provides an API for camera operation.
 *
 * <p>Used to control the camera. An instance of this class is
 * generated through CameraManager#open.</p>
 *
 * @see CameraManager
 * @see SurfaceHolder
 */
public class CameraDevice {
    /**
     * Tag for this class's own log lines; the model checks below log under the controller's tag
     * instead.
     */
    private final String tag = getClass().getSimpleName();

    private Context context = null;
    private CameraController backend = null;

    /**
     * Not read by any method shown here.
     */
    private final int defaultIndex = 0;
    /**
     * Error result for every int method here. It is returned when there is no controller, on the
     * "Standalone" model, or on an unknown model.
     */
    private final int unsetIndex = -1;

    private CaptureStateCallback stateCallback = null;
    private CaptureStateCallback2 extendedStateCallback = null;
    private CaptureDataCallback dataCallback = null;
    private SurfaceHolder surfaceHolder = null;

    /**
     * Creates a device that reports its state to a CaptureStateCallback2.
     * This constructor is called when camera is opened.
     */
    CameraDevice(final Context context, final CaptureStateCallback2 extendedStateCallback,
                 final CaptureDataCallback dataCallback, final SurfaceHolder surfaceHolder,
                 final CameraController backend)
    {
        this.context = context;
        this.extendedStateCallback = extendedStateCallback;
        this.dataCallback = dataCallback;
        this.surfaceHolder = surfaceHolder;
        this.backend = backend;
    }

    /**
     * Creates a device that reports its state to a CaptureStateCallback.
     * This constructor is called when camera is opened.
     */
    CameraDevice(final Context context, final CaptureStateCallback stateCallback,
                 final CaptureDataCallback dataCallback, final SurfaceHolder surfaceHolder,
                 final CameraController backend) {

        this.context = context;
        this.stateCallback = stateCallback;
        this.dataCallback = dataCallback;
        this.surfaceHolder = surfaceHolder;
        this.backend = backend;
    }

    /**
     * The fields are cleared in finally so they are dropped even if super.finalize() throws. After
     * that every method sees a null controller and returns -1 or does nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        }
        finally {
            this.backend = null;
            this.stateCallback = null;
            this.extendedStateCallback = null;
            this.dataCallback = null;
            this.surfaceHolder = null;
        }
    }

    /**
     * Gets current camera property.
     *
     * @return If this device corresponds to current camera property, an instance of CameraProperty is returned.
     *         If this device does not corresponds to current camera property, null is returned.
     */
    public CameraProperty getProperty() {
        // Stays null on "Standalone", on an unknown model, and when there is no controller.
        CameraProperty property = null;

        if (this.backend != null)
        {
            switch (SystemInfo.getModel())
            {
                case "Standalone":
                    break;
                case "Interface":
                    property = this.backend.getProperty();
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }

        return property;
    }

    /**
     * Sets default camera property.
     */
    @Deprecated
    public void setDefaultCameraProperty() {
        if (this.backend != null)
        {
            switch (SystemInfo.getModel())
            {
                case "Standalone":
                    break;
                case "Interface":
                // Unlike getProperty, this treats the "Unknown" model like "Interface". An
                // IOException is only printed, so the caller gets no sign of failure.
                case "Unknown":
                    try
                    {
                        this.backend.uvcControl.initUvcProperties();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }
    }

    /**
     * Apply camera property.
     *
     * @param property is camera property to be apply.
     * @return If it changes normally, returns 0.
     *         If it fails to be changed, such as when it has not been opened, it will return an error.
     */
    public int setProperty(CameraProperty property) {
        // The property's values take effect only here. The CameraProperty setters just store them.
        if (this.backend != null)
            return this.backend.applyProperty(property);

        return unsetIndex;
    }

    /**
     * start capture.
     * @return If it changes normally, returns 0.
     *         If it fails to be changed, such as when it has not been opened, it will return an error.
     */
    public int startCapture() {
        // On "Standalone" this stays -1 even though nothing failed.
        int result = unsetIndex;

        if (this.backend != null)
        {
            switch (SystemInfo.getModel())
            {
                case "Standalone":
                    break;
                case "Interface":
                    result = this.backend.uvcControl.startCapture();
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }


        return result;
    }

    /**
     * start preview.
     * @return If it starts normally, returns 0.
     *         If capture has not been started or the preview is already running, it will return an error.
     */
    public int startPreview() {
        // Same value as unsetIndex.
        int result = -1;

        if (this.backend != null)
        {
            switch (SystemInfo.getModel())
            {
                case "Standalone":
                    break;
                case "Interface":
                {
                    UvcCamera camera = this.backend.uvcControl;
                    // Preview needs a running capture worker and a surface holder. It only sets a
                    // flag and fires the callbacks; no frames are started here.
                    if (camera.isCapturing())
                    {
                        if (camera.surfaceHolder != null)
                        {
                            // A second call returns -1 and fires no callbacks again.
                            if (camera.previewing)
                            {
                                Log.d(camera.logTag, "Already started preview.");
                                return result;
                            }
                            camera.previewing = true;
                            // Both callback kinds are checked because either constructor may have
                            // supplied the camera's callbacks.
                            if (camera.captureStateCallback != null)
                                camera.captureStateCallback.onPreviewStarted();
                            if (camera.captureStateCallback2 != null)
                                camera.captureStateCallback2.onPreviewStarted();
                            return 0;
                        }
                        Log.e(camera.logTag, "Can not start preview.");
                    }
                    else
                    {
                        Log.e(camera.logTag, "Not start capture.");
                    }
                    break;
                }
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }

        return result;
    }

    /**
     * start record.
     * @param video is Pathname of video file.
     * @return If it changes normally, returns 0.
     *         If it fails to be changed, such as when it has not been opened, it will return an error.
     */
    public int startRecord(File video)
    {
        int result = unsetIndex;

        if (this.backend != null)
        {
            String model = SystemInfo.getModel();
            // The null check comes before the model switch, so a null file returns -1 on every
            // model.
            if (video == null)
            {
                Log.e(this.backend.tag, "Argument error.(" + video + ")");
                return unsetIndex;
            }

            switch (model)
            {
                case "Standalone":
                    break;
                case "Interface":
                    result = this.backend.uvcControl.startRecording(video);
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }


        return result;
    }

    /**
     * Stop capturing process.
     */
    public void stopCapture()
    {
        if (this.backend != null)
        {
            switch (SystemInfo.getModel())
            {
                case "Standalone":
                    break;
                case "Interface":
                case "Unknown":
                    // The stop is posted to the controller's worker thread, so this returns before
                    // capture has stopped. The "Unknown" model is handled like "Interface".
                    new Handler(this.backend.workerThread.getLooper()).post(new CameraController.StopCaptureRunnable(this.backend));
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }
    }

    /**
     * stops preview.
     */
    public void stopPreview()
    {
        if (this.backend != null)
        {
            switch (SystemInfo.getModel())
            {
                case "Standalone":
                    break;
                case "Interface":
                case "Unknown":
                    this.backend.uvcControl.stopPreview();
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }
    }

    /**
     * stops recording.
     */
    public void stopRecord()
    {
        if (this.backend != null)
        {
            switch (SystemInfo.getModel())
            {
                case "Standalone":
                    break;
                case "Interface":
                case "Unknown":
                    // Runs on the caller's thread, unlike stopCapture.
                    this.backend.uvcControl.stopRecording(false);
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }
    }

    /**
     * Takes a picture.
     *
     * @param photo is Pathname of photo file.
     * @return If it changes normally, returns 0.
     *         If it fails to be changed, such as when it has not been opened
     *         or photo file creation failure, it will return an error.
     */
    public int takePicture(File photo)
    {
        int result = unsetIndex;

        if (this.backend != null)
        {
            String model = SystemInfo.getModel();
            // As in startRecord, a null file is rejected before the model is looked at.
            if (photo == null)
            {
                Log.e(this.backend.tag, "Argument error.(" + photo + ")");
                return this.unsetIndex;
            }

            switch (model)
            {
                case "Standalone":
                    break;
                case "Interface":
                    result = this.backend.uvcControl.takePicture(photo);
                    break;
                default:
                    Log.w(this.backend.tag, "Unknown model.");
            }
        }


        return result;
    }

}
