/*
 * Opens and releases the camera through one CameraController created per manager. Each open call
 * reads the model from SystemInfo, and only for "Interface" does it do USB work. That work checks
 * the release flag and device support, refuses a second open while a USB connection exists, and
 * stores the callbacks and surface on the shared UvcCamera. It then finds the device and either
 * initializes it or asks for USB permission, recording the outcome in UvcCamera.sessionStates
 * keyed by the backend. The returned CameraDevice shares that backend, so close and release act on
 * the same state.
 */
package com.epson.moverio.hardware.camera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.system.SystemInfo;

import java.io.IOException;

public class CameraManager {
    private final String tag = getClass().getSimpleName();

    private Context context = null;
    private CameraController backend = null;

    /**
     * Each manager owns its own controller. The context is passed to the controller and later
     * handed, through backend.context, to every CameraDevice this manager opens.
     */
    public CameraManager(final Context context) {
        this.context = context;
        this.backend = new CameraController(this.context);
    }

    @SuppressWarnings("deprecation")
    public void close(final CameraDevice cameraDevice) {
        // Delegates entirely to the shared controller; the device is not inspected here.
        this.backend.releaseDevice(cameraDevice);
    }

    public boolean isCameraManagerSupported()
    {
        return this.backend.isSupportedDevice();
    }

    /**
     * Requires a non-null CaptureStateCallback2; the data callback and surface holder may be null.
     * On "Standalone" nothing is opened, yet a device is still returned. Any model other than
     * "Standalone" or "Interface", including "Unknown", throws IOException.
     */
    public CameraDevice open(final CaptureStateCallback2 stateCallback2,
                             final CaptureDataCallback dataCallback, final SurfaceHolder surfaceHolder) throws IOException {

        String model = SystemInfo.getModel();
        if (stateCallback2 == null) {
            Log.e(this.backend.tag, "Argument error. CaptureStateCallback2 is null.");
            throw new IOException();
        }

        switch (model) {

            case "Standalone":
                break;

            case "Interface": {
                // released is set by release(), so a released manager refuses to open.
                if (this.backend.released)
                    throw new IOException("Already released. Must create new instance.");

                if (!this.backend.isSupportedDevice())
                    throw new IOException("CameraManager unsupported model.");

                UvcCamera camera = this.backend.uvcControl;
                Log.d(camera.logTag, "openUvcDevice2()");
                // Mutable, so the system can add the device and the result; explicit, so only
                // this app gets it.
                Intent intent = new Intent("com.android.example.USB_PERMISSION").setPackage(camera.context.getPackageName());
                intent.putExtra("request_permission_type", "uvc");
                PendingIntent permissionIntent = PendingIntent.getBroadcast(camera.context, 0, intent, PendingIntent.FLAG_MUTABLE);
                if (stateCallback2 == null && dataCallback == null && surfaceHolder == null) {
                    Log.e(camera.logTag, "Argument error.(" + stateCallback2 + "," + dataCallback + "," + surfaceHolder + ")");
                    throw new IOException("Argument error.(" + stateCallback2 + "," + dataCallback + "," + surfaceHolder + ")");
                }
                // An existing USB connection means a session is already live. The session entry
                // for this backend is created if absent, and then the call fails, so a second open
                // never replaces the connection.
                if (camera.usbConnection != null) {
                    if (UvcCamera.sessionStates.get(this.backend) == null) {
                        UvcCamera.sessionStates.put(this.backend, new Boolean[]{true, false});
                    }
                    Log.w(camera.logTag, "Already opened.");
                    throw new IOException("Already opened.");
                }
                // Callbacks and the surface are stored on the shared UvcCamera before the device
                // lookup, so they stay set even when the lookup below throws.
                camera.captureStateCallback2 = stateCallback2;
                camera.captureDataCallback = dataCallback;
                camera.surfaceHolder = surfaceHolder;
                camera.findUsbDevice();
                if (camera.usbDevice == null) {
                    Log.w(camera.logTag, "Moverio not found.");
                    throw new IOException("Moverio not found.");
                }
                // On API 28 and later, a missing camera permission only triggers a request; open
                // does not wait for the answer and continues.
                if (Build.VERSION.SDK_INT >= 28 && !camera.checkCameraPermission()) {
                    camera.requestCameraPermission();
                }
                // With USB permission already granted, the device is initialized now and the
                // session is marked {true,false}. Otherwise the permission request goes out, the
                // session is marked {false,true}, and the device returned below is not yet
                // initialized.
                if (camera.usbManager.hasPermission(camera.usbDevice)) {
                    if (!camera.initUvcDevice()) {
                        throw new IOException("Initialize failure.");
                    }
                    UvcCamera.sessionStates.put(this.backend, new Boolean[]{true, false});
                } else {
                    // Ask the user for USB access to the camera
                    camera.usbManager.requestPermission(camera.usbDevice, permissionIntent);
                    UvcCamera.sessionStates.put(this.backend, new Boolean[]{false, true});
                }
                break;
            }

            default:
                Log.w(this.backend.tag, "Unknown model.");

                throw new IOException();
        }

        // Also reached for "Standalone", so callers receive a device there even though no USB work
        // was done.
        return new CameraDevice(this.backend.context, stateCallback2,
                dataCallback, surfaceHolder, this.backend);
    }

    /**
     * Deprecated variant that fills captureStateCallback instead of captureStateCallback2. It
     * accepts a null state callback as long as the data callback or surface holder is set. For
     * example, (null, dataCallback, null) passes the check, while (null, null, null) throws before
     * the switch.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public CameraDevice open(CaptureStateCallback callback, CaptureDataCallback callback2,
                             SurfaceHolder surfaceHolder) throws IOException
    {
        String model = SystemInfo.getModel();
        if (callback == null && callback2 == null && surfaceHolder == null) {
            Log.e(this.backend.tag, "Argument error.(" + callback + "," + callback2 + "," + surfaceHolder + ")");
            throw new IOException();
        }

        switch (model)
        {
            case "Standalone":
                break;
            case "Interface":
            {
                if (this.backend.released)
                    throw new IOException("Already released. Must create new instance.");

                if (!this.backend.isSupportedDevice())
                    throw new IOException("CameraManager unsupported model.");

                UvcCamera camera = this.backend.uvcControl;
                Log.d(camera.logTag, "openUvcDevice2()");
                // Mutable, so the system can add the device and the result; explicit, so only
                // this app gets it.
                Intent intent = new Intent("com.android.example.USB_PERMISSION").setPackage(camera.context.getPackageName());
                intent.putExtra("request_permission_type", "uvc");
                PendingIntent permissionIntent = PendingIntent.getBroadcast(camera.context, 0, intent, PendingIntent.FLAG_MUTABLE);
                if (callback == null && callback2 == null && surfaceHolder == null) {
                    Log.e(camera.logTag, "Argument error.(" + callback + "," + callback2 + "," + surfaceHolder + ")");
                    throw new IOException("Argument error.(" + callback + "," + callback2 + "," + surfaceHolder + ")");
                }
                // Same double-open guard as the other overload. Both overloads share one
                // UvcCamera, so a device opened through either one blocks the other.
                if (camera.usbConnection != null) {
                    if (UvcCamera.sessionStates.get(this.backend) == null) {
                        UvcCamera.sessionStates.put(this.backend, new Boolean[]{true, false});
                    }
                    Log.w(camera.logTag, "Already opened.");
                    throw new IOException("Already opened.");
                }
                camera.captureStateCallback = callback;
                camera.captureDataCallback = callback2;
                camera.surfaceHolder = surfaceHolder;
                camera.findUsbDevice();
                if (camera.usbDevice == null) {
                    Log.w(camera.logTag, "Moverio not found.");
                    throw new IOException("Moverio not found.");
                }
                if (Build.VERSION.SDK_INT >= 28 && !camera.checkCameraPermission()) {
                    camera.requestCameraPermission();
                }
                if (camera.usbManager.hasPermission(camera.usbDevice)) {
                    if (!camera.initUvcDevice()) {
                        throw new IOException("Initialize failure.");
                    }
                    UvcCamera.sessionStates.put(this.backend, new Boolean[]{true, false});
                } else {
                    // Ask the user for USB access to the camera
                    camera.usbManager.requestPermission(camera.usbDevice, permissionIntent);
                    UvcCamera.sessionStates.put(this.backend, new Boolean[]{false, true});
                }
                break;
            }
            default:
                Log.w(this.backend.tag, "Unknown model.");
                throw new IOException();
        }

        return new CameraDevice(this.backend.context, callback, callback2, surfaceHolder, this.backend);
    }

    @SuppressWarnings("deprecation")
    public void release()
    {
        // Only "Interface" and "Unknown" unregister the session. On "Standalone" released stays
        // false.
        switch (SystemInfo.getModel())
        {
            case "Standalone":
                break;
            case "Interface":
            case "Unknown":
                // Unregisters the session keyed by this manager's backend, which is the same key
                // that open writes into sessionStates.
                this.backend.uvcControl.unregisterSession(this.backend);
                this.backend.released = true;
                break;
            default:
                Log.w(this.backend.tag, "Unknown model.");
        }
    }

}
