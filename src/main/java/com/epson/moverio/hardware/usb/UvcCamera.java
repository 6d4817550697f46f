/*
 * Drives a USB video-class camera from an Android app. It picks the first attached device whose
 * vendor and product IDs match a UvcCameraModel entry, then opens a USB connection and UVC handle
 * once a broadcast reports USB permission for a pending session. startCapture streams frames into
 * PreviewCallback, which turns them into a Bitmap, passes the pixels to captureDataCallback and
 * draws them onto surfaceHolder; takePicture and startRecording work only on top of a running
 * capture. Sessions live in the static sessionStates map, and closeSession releases the device
 * only once no session is still marked open. The expected order is registerSession, permission and
 * initUvcDevice, startCapture, picture or recording, stopCapture, then unregisterSession.
 */
package com.epson.moverio.hardware.usb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.camera.CaptureDataCallback;
import com.epson.moverio.hardware.camera.CaptureStateCallback;
import com.epson.moverio.hardware.camera.CaptureStateCallback2;
import com.epson.moverio.library.Camcorder;
import com.epson.moverio.library.ErrorCode;
import com.epson.moverio.library.LibraryException;
import com.epson.moverio.library.Recorder;
import com.epson.moverio.library.UsbConnection;
import com.epson.moverio.library.UvcDevice;
import com.epson.moverio.library.UvcHandle;
import com.epson.moverio.library.usb.CodecHelper;
import com.epson.moverio.library.usb.RecorderError;
import com.epson.moverio.library.usb.RecorderException;
import com.epson.moverio.library.usb.UsbJNI;
import com.epson.moverio.library.usb.UsbMediaRecorder;
import com.epson.moverio.library.usb.UsbVideoSource;
import com.epson.moverio.util.shell.ShellUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class UvcCamera {
    public final String logTag = getClass().getSimpleName();
    /**
     * Action string of the permission broadcast. registerSession filters on it, and onReceive
     * treats an intent with this action as the answer to a USB permission request.
     */
    private final String permissionAction = "com.android.example.USB_PERMISSION";
    private String[] storageAudioPermissions = {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.RECORD_AUDIO,
        android.Manifest.permission.MODIFY_AUDIO_SETTINGS
    };
    /**
     * Permissions that startCapture checks before it starts; any missing ones are requested
     * through the Activity context.
     */
    private String[] recordPermissions = {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Checked and requested only by checkCameraPermission and requestCameraPermission.
     */
    private String[] cameraPermissions = { android.Manifest.permission.CAMERA };
    // uvc camera device flags
    private final int defaultFlag      = -1;
    /**
     * Default {width, height, fps}: 640x480 at 30 fps. It seeds captureSettings, and
     * initUvcProperties restores it when no capture runs.
     */
    private final int[] defaultResolution = { 640, 480, 30 };
    // audio setting
    private final int audioEncoding   = 0;
    private final int audioSampleRate = 44100;
    /**
     * When true and pixelFormat is "rgb565", the device is asked for raw buffers and frames are
     * copied straight into an RGB_565 Bitmap. For any other format the flag passed to the device
     * is false, and frames go through BitmapFactory.
     */
    private boolean rawBufferFormat = true;
    // フィールド
    public String  pixelFormat  = "rgb565";
    /**
     * Frames are drawn to surfaceHolder only while this is true. stopPreview clears it but leaves
     * the capture running.
     */
    public boolean previewing = false;
    public  Context                           context                = null;
    public  UsbManager                        usbManager             = null;
    public  UsbDevice                         usbDevice              = null;
    private BroadcastReceiver                 usbReceiver            = null;
    public  CaptureStateCallback              captureStateCallback   = null;
    public  CaptureStateCallback2             captureStateCallback2  = null;
    public  CaptureDataCallback               captureDataCallback    = null;
    public  SurfaceHolder                     surfaceHolder          = null;
    private Camcorder                         camcorder              = null;
    public  UvcDevice                         uvcDevice              = null;
    private UvcHandle                         uvcHandle              = null;
    private Recorder                          recorder               = null;
    public  UsbConnection                     usbConnection          = null;
    private Bitmap                            previewBitmap          = null;
    /**
     * Layout is {width, height, fps}. Changes are refused while capturing, so the width and height
     * read by the frame callbacks match the size the capture was started with.
     */
    public  int[]                             captureSettings        = defaultResolution.clone();
    /**
     * Last mode string given to setWhiteBalanceMode. getWhiteBalanceMode reads it to report
     * "manual" when auto white balance is off, and closeSession resets it.
     */
    private String                            whiteBalanceMode       = "Unknown";
    private final String                      requestPermissionKey   = "request_permission_type";
    private final String                      uvcPermissionType      = "uvc";
    /**
     * Static, so shared by all instances. Each value is a two-flag array. This class sets both
     * flags to false on register and close, and moves index 1 to index 0 after a granted
     * permission opens the device. closeSession keeps the device open while any session's index 0
     * is true.
     */
    public static HashMap<Object, Boolean[]>  sessionStates          = new HashMap<>();
    /**
     * Serialises initUvcDevice and closeSession, so opening and tearing down the connection,
     * handle and device do not interleave.
     */
    private Lock                              lock                   = new ReentrantLock();
    static ArrayList<UsbDeviceListener>     deviceStateCallbacks   = null;
    /**
     * Weak reference to the registered receiver. registerSession skips a second registration only
     * while both usbReceiver and this referent are non-null.
     */
    private WeakReference                     receiverRef            = null;
    private final int                         stateIdle              = 0;
    private final int                         stateActive            = 1;
    // record
    private final long                        zeroDelay              = 0;
    /**
     * Period of the recording check timer: 10 s x 1000 = 10000 ms.
     */
    private long                              recordCheckPeriod      = 10 /* sec */ * 1000 /* ms */;
    /**
     * 120 min x 60 s x 1000 ms = 7,200,000 ms. The timer stops a recording once it has run longer
     * than this.
     */
    private final int                         maxRecordDuration      = 120 /* min */ * 60 /* sec */ * 1000 /* ms */;
    /**
     * takePicture refuses, and the recording timer stops, when free space on the target volume is
     * below this percentage.
     */
    private final float                       lowStorageThreshold    = 10.0f /* % */;
    private Timer                             recordTimer            = null;
    /**
     * Set when the check timer is created; the timer measures elapsed recording time from this
     * value.
     */
    long                      recordStartTime        = 0;
    // board platform property
    private final String platformPropertyKey = "ro.board.platform";
    private final String platformCommand     = "getprop ro.board.platform";

    // ホストデバイスの仕様
    protected enum HostDeviceQuirk {
        // Galaxy S9 Exynos
        HOST_DEVICE_GALAXY_S9_EXYNOS9810("Galaxy S9", "samsung", "exynos5", "exynos9810"),
        // Galaxy S10 Exynos
        HOST_DEVICE_GALAXY_S10_EXYNOS9820("Galaxy S10", "samsung", "exynos5", "exynos9820");

        /**
         * Every entry is created with supported set to true. initUvcDevice compares platform with
         * the first line of ro.board.platform and then reads supported; model, manufacturer and
         * chipset are only stored. Both entries share one platform value, so the loop's break lets
         * the first entry decide.
         */
        HostDeviceQuirk(String model, String manufacturer, String platform, String chipset) {
            this.model = model;
            this.manufacturer = manufacturer;
            this.platform = platform;
            this.chipset = chipset;
            this.supported = true;
        }
        private String model;
        private String manufacturer;
        String platform;
        private String chipset;
        boolean supported;
    }

    /**
     * Passed to Camcorder.start. The stack trace is printed for any error. Only a LibraryException
     * carrying CANNOT_USE_CODEC also stops the active recorder's media recorder and drops the
     * recorder, so a later startRecording builds a new one.
     */
    private final class ErrorHandler implements Camcorder.ErrorCallback {
        @Override
        public final void onError(Throwable t) {
            t.printStackTrace();
            if (t instanceof LibraryException) {
                if (ErrorCode.CANNOT_USE_CODEC == ((LibraryException) t).errorCode) {
                    if (recorder != null) {
                        recorder.mediaRecorder.stop();
                        recorder = null;
                    }
                }
            }
        }
    }

    /**
     * コンストラクタ
     * @param context
     * コンテキスト
     */
    public UvcCamera(Context context) {
        // The context is used for permission checks, receiver registration, the main looper and
        // opening the connection. requestPermissions casts it to Activity and initUvcDevice casts
        // it to ContextWrapper, so an Activity satisfies both.
        this.context   = context;
        usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
        // deviceStateCallbacks is static but is replaced here, so every instance shares the list
        // from the latest construction, and listeners registered through an earlier instance are
        // no longer in it.
        deviceStateCallbacks = new ArrayList<>();
        findUsbDevice();// そもそも deviceが有るか否かは確かめておく
    }

    /**
     * Asks only when checkPermissions finds something missing, and then asks for the whole array.
     * The result arrives in the Activity's onRequestPermissionsResult, not here.
     */
    private void requestPermissions(String permissions[], int requestCode) {
        if (!checkPermissions(permissions)) {
            ((Activity)context).requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Counts the granted permissions and returns true only when the count equals the array length.
     * An empty array therefore counts as fully granted.
     */
    private boolean checkPermissions(String permissions[]) {
        LinkedList<String> permitted = new LinkedList<>();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(permission)) {
                permitted.add(permission);
            }
        }
        if (permitted.size() != permissions.length) {
            Log.d(logTag, "Not permitted." + permitted.size() + "," + permissions.length);
            return false;
        }
        Log.d(logTag, "Permitted.");
        return true;
    }

    /**
     * Before the object is collected, all sessions in the map are unregistered, which closes the
     * device and drops the receiver once the map empties. Because sessionStates is static, this
     * includes sessions registered through other instances.
     */
    @Override
    protected final void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // unregisterSession removes the entry, so a copy of the keys is walked.
            for (Object session: sessionStates.keySet().toArray()) {
                unregisterSession(session);
            }
        }
    }

    /**
     * Converts frames per second to a UVC frame interval in 100 ns units: 30 fps gives 333333 x
     * 100 ns = 33.3 ms. 0 maps to 2000000 (200 ms). Any unlisted rate, such as 24, falls back to
     * the 30 fps interval.
     */
    private static int fpsToFrameInterval(int fps) {
        int interval; // x100[ns]
        switch (fps) {
            case 60: interval =  166666; break;
            case 30: interval =  333333; break;
            case 25: interval =  400000; break;
            case 15: interval =  666666; break;
            case  1: interval = 10000000; break;
            case  0: interval = 2000000; break;
            default: interval =  333333; break;
        }
        return interval;
    }

    /**
     * Reads each control once and logs it; initUvcDevice calls this before and after
     * initUvcProperties. A LibraryException ends the logging early and is only printed, so the
     * caller is not failed. It needs a non-null uvcDevice.
     */
    private void logCameraProperties(String prefix) {
        // Logs uvc properties.
        try {
            Log.e(logTag, prefix);
            Log.d(logTag, "brightness:" + uvcDevice.getBrightness() +
                         ",contrast:" + uvcDevice.getValue(UvcDevice.ProcessingUnitControl.CONTRAST) +
                         ",saturation:" + uvcDevice.getValue(UvcDevice.ProcessingUnitControl.SATURATION));
            Log.d(logTag, "hue:" + uvcDevice.getValue(UvcDevice.ProcessingUnitControl.HUE) +
                         ",gain:" + uvcDevice.getValue(UvcDevice.ProcessingUnitControl.GAIN) +
                         ",gamma:" + uvcDevice.getValue(UvcDevice.ProcessingUnitControl.GAMMA));
            Log.d(logTag, "sharpness:" + uvcDevice.getSharpness() +
                    ",exposure:" + uvcDevice.getExposureTime() +
                    ",exposure mode:" + uvcDevice.getExposureMode());
            Log.d(logTag, "wb:" + uvcDevice.getWhiteBalanceTemperature() +
                    ",wb mode:" + uvcDevice.getWhiteBalanceAuto() +
                    ",power line freq:" + uvcDevice.getPowerLineFrequency());
       } catch (LibraryException e) {
           e.printStackTrace();
       }
    }

    /**
     * Checks the volume that holds the file's parent directory. Example: 3 GB available of 64 GB
     * total gives 4.69 %, which is below the 10 % threshold, so it returns true.
     */
    private boolean hasLowStorage(File file) {
        StatFs statFs = new StatFs(file.getParentFile().getAbsolutePath());
        float percent = (float)statFs.getAvailableBytes() / statFs.getTotalBytes() * 100;
        if (lowStorageThreshold >  percent) {
            Log.e(logTag, "Storage is low space. (less than " + percent + "[%])");
            return true;
        }
        Log.d(logTag, "Storage space is " + percent + "[%])");
        return false;
    }

    /**
     * Runs getprop and keeps only the first line. It splits on CRLF and then on the platform line
     * separator, so output "abc\r\n" or "abc\n" both yield "abc".
     */
    private static String readBoardPlatform() {
        return ShellUtils.execCommand("getprop ro.board.platform")
                .split("\r\n")[0]
                .split(System.getProperty("line.separator"))[0];
    }

    /**
     * Take picture and write to the file. It file path is valid, saves it.
     *
     * @param file
     * file of save path and name. the extension must be ".jpg".
     *
     * @return -1 on failure, or 0 on success.
     */
    public final int takePicture(File file) {
        // The checks run in this order, and each failure returns -1: null file, existing file,
        // directory, missing .jpg suffix, missing parent directory, no running capture, low
        // storage. A return of 0 means only that the capture thread started. PictureCallback
        // writes the JPEG later, and its completion callbacks signal the finished file.
        if ( null == file) {
            Log.e(logTag, "Argument error." + "(" + file + ")");
            return -1;
        } else if (file.exists()) {
            Log.e(logTag, "Argument error. Already file exists.");
            return -1;
        } else if (file.isDirectory()) {
            Log.e(logTag, "Argument error. " + file.getPath() + " is directory.");
            return -1;
        } else if (!file.getPath().endsWith(".jpg")) {
            Log.e(logTag, "Argument error. " + file.getPath() + " is invalid extension.");
            return -1;
        } else if (!file.getParentFile().exists()) {
            Log.e(logTag, "Argument error. " + file.getParentFile() + " is not exists.");
            return -1;
        } else if (null == uvcDevice || !uvcDevice.isCapturing()) {
            Log.e(logTag, "Can not take picture.");
            return -1;
        } else if (hasLowStorage(file)) {
            // Not enough free storage space.
            return -1;
        }
        try {
            // The still size equals the capture size. The raw-buffer flag is passed only for
            // "rgb565", as in startCapture, so PictureCallback.onFrame takes the matching decode
            // path.
            switch (pixelFormat) {
                case "rgb565":
                    uvcDevice.prepareStillCapture(
                        captureSettings[0], captureSettings[1],
                        captureSettings[0], captureSettings[1],
                        rawBufferFormat,
                        new PictureCallback(file));
                    break;
                default:
                    uvcDevice.prepareStillCapture(
                        captureSettings[0], captureSettings[1],
                        captureSettings[0], captureSettings[1],
                        false,
                        new PictureCallback(file));
                    break;
            }
            // invoke single capture.
            UsbVideoSource videoSource = uvcDevice.videoSource;
            // From here the still request is set up on the video source directly.
            // prepareStillCapture must have stored the still width, height and callback, streaming
            // must be on, and no capture thread may be running.
            if (null == videoSource) {
                // This IllegalStateException is not caught below, so it reaches the caller instead
                // of producing -1.
                throw new IllegalStateException();
            }
            try {
                if (!videoSource.streaming) {
                    throw new RecorderException(RecorderError.STREAMING_NOT_STARTED);
                }
                if (null != videoSource.captureThread) {
                    throw new RecorderException(RecorderError.CAPTURING_STARTED);
                }
                if (0 == videoSource.stillWidth || 0 == videoSource.stillHeight || null == videoSource.stillCallback) {
                    throw new RecorderException(RecorderError.INVALID_CALLING_SEQUENCE);
                }
                // A still format offered by the device is used as it is. Otherwise a request is
                // built from the current stream's descriptor with the still width and height.
                videoSource.stillRequest = videoSource.hasStillFormat
                        ? videoSource.new StillRequest(videoSource.stillFormatFlag, videoSource.stillFormat)
                        : videoSource.new StillRequest(false, new UsbVideoSource.FrameFormat(
                                videoSource.currentFormat.descriptor, videoSource.stillWidth, videoSource.stillHeight, 0));
                // Fails only when the current descriptor needs a still method and the device does
                // not support still capture.
                if (videoSource.isStillMethodRequired(videoSource.currentFormat.descriptor)
                        && !videoSource.isStillCaptureSupported(videoSource.currentFormat.descriptor)) {
                    throw new RecorderException(RecorderError.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
                }
                videoSource.captureThread = videoSource.new CaptureThread();
                videoSource.captureThread.start();
                return 0;
            } catch (RecorderException e) {
                // Wrapping lets the outer catch handle every library failure the same way: print
                // it and return -1.
                throw new LibraryException(e);
            }
        } catch (LibraryException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 撮影したフレームを保存するコールバック Callback to save the captured frame.
     */
    private final class PictureCallback implements UvcDevice.FrameCallback {
        private String tag = "";
        private String hint = "";
        /**
         * Target file, fixed at construction; onFrame writes one picture into it.
         */
        private File file = null;

        /**
         * File must be passed when creating on instantiation.
         * @param file
         * 保存ファイル
         */
        PictureCallback(File file) {
            this.file = file;
        }

        /**
         * Aborting the still tears down recording, preview and capture in the same order
         * closeSession uses, but leaves the USB connection open.
         */
        @Override
        public final void onAborted() {
            stopRecording(false);
            stopPreview();
            stopCapture();
        }

        /**
         * Runs once per still. It opens the file, converts or copies the frame according to
         * pixelFormat, and writes it. An IOException is printed and the completion callbacks are
         * skipped. A LibraryException from getData propagates out of the callback.
         */
        @Override
        public final void onFrame(UvcDevice.Frame frame) throws LibraryException {
            try (FileOutputStream out = new FileOutputStream(file)) {
                switch (pixelFormat) {
                    case "rgb565":
                    case "argb8888":
                        byte[] rgb = frame.getData();
                        // Width and height come from captureSettings, which match the still size
                        // given to prepareStillCapture.
                        int width = captureSettings[0];
                        int height = captureSettings[1];
                        Bitmap bitmap = null;
                        if (pixelFormat.equals("rgb565") && rawBufferFormat) {
                            // Raw RGB_565 frames are copied as they are. copyPixelsFromBuffer
                            // needs at least width x height x 2 bytes, for example 640 x 480 x 2 =
                            // 614400.
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
                        } else {
                            // Other Bitmap formats are decoded from encoded bytes, with the
                            // preferred config following pixelFormat.
                            ByteArrayInputStream bytes = new ByteArrayInputStream(rgb);
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPreferredConfig = pixelFormat.equals("rgb565") ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
                            Rect bounds = new Rect(0, 0, width, height);
                            bitmap = BitmapFactory.decodeStream(bytes, bounds, opts);
                        }
                        // The file must be a ".jpg".
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        break;
                    case "Unknown":
                    default:
                        // Unknown formats are written byte for byte. The length is the frame
                        // buffer's size, or 0 when there is no buffer, which leaves an empty file.
                        out.write(frame.getData(), 0, (frame.buffer == null ? 0: frame.buffer.size));
                        break;
                }
                // The completion callbacks fire only after the stream is closed; an error closes it
                // as the try is left.
                out.close();
                if (captureStateCallback != null) {
                    captureStateCallback.onPictureCompleted();// complete to write a file.
                }
                if (captureStateCallback2 != null) {
                    captureStateCallback2.onPictureCompleted();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解像度を取得する。setResolutionで設定された値が取得できる。
     * @return
     * 解像度
     */
    public final int[] getResolution() {
        // Returns a new two-element array, so callers cannot change captureSettings through it.
        // The frame rate is left out.
        return new int[] {captureSettings[0], captureSettings[1]};
    }

    /**
     * Sets the frame rate
     * @param fps
     * frame rate
     */
    public final void setFrameRate(int fps) {
        // A different rate is refused while capturing, but the same rate is accepted. The value is
        // not checked against the camera's modes and takes effect at the next startCapture.
        if (isCapturing() && (fps != captureSettings[2])) {
            Log.e(logTag, "Can not set property. Because capture started.");
            return;
        }
        captureSettings[2] = fps;
    }

    /**
     * Sets the resolution.
     * @param width
     * width
     * @param height
     * height
     */
    public final void setResolution(int width, int height) {
        // As in setFrameRate, a changed size is refused while capturing and an unchanged one
        // passes. Example: while capturing at 640x480, setResolution(1280, 720) only logs.
        if (isCapturing() && ((width != captureSettings[0]) || (height != captureSettings[1]))) {
            Log.e(logTag, "Can not set property. Because capture started.");
            return;
        }
        captureSettings[0] = width;
        captureSettings[1] = height;
    }

    /**
     * usbを使用するオブジェクトを登録する。
     */
    public final void registerSession(Object session) {
        // Every call records the session as {false, false}, even for a session already registered,
        // so registering again resets its flags. The receiver is registered only once, for all
        // sessions.
        sessionStates.put(session, new Boolean[] { false, false });
        if (null != usbReceiver && null != receiverRef.get()) {
            Log.w(logTag, "Already register usb receiver.");
            return;
        }

        // ブロードキャストレシーバを登録する
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbReceiver = new BroadcastReceiver() {
            // findUsbDevice runs first on every broadcast, so usbDevice reflects the devices
            // attached at that moment before any branch runs.
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String permissionType = intent.getStringExtra(requestPermissionKey);
                findUsbDevice();

                // uvc対象デバイスの検出
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only intents whose device matches a UvcCameraModel vendor and product pair go
                // further. Others, including intents that carry no device, are ignored.
                boolean vendorMatch = false;
                if (null != device) {
                    for (UvcCameraModel cam : UvcCameraModel.values()) {
                        if (cam.vendorId == device.getVendorId() && cam.productId == device.getProductId()) {
                            vendorMatch = true;
                            break;
                        }
                    }
                }
                if (!vendorMatch) {
                    // nothing.
                } else if (permissionAction.equals(action)) {
                    Log.d(logTag, "Usb permission check.");
                    // permission request result.
                    boolean allClosed = true;
                    // Only sessions whose key class is in the camera package count. Exactly one
                    // flag set means opening or opened; {false, false} and {true, true} both count
                    // as closed. If no session counts, the permission result is ignored.
                    for (Map.Entry<Object, Boolean[]> session : sessionStates.entrySet()) {
                        if (session.getKey().getClass().getPackage().getName().equals("com.epson.moverio.hardware.camera")) {
                            // a camera session is opening or opened.
                            if ((session.getValue()[0] && !session.getValue()[1]) || (!session.getValue()[0] && session.getValue()[1])) {
                                allClosed = false;
                            }
                        }
                    }
                    if (allClosed) {
                        Log.w(logTag, "Already closed. Therefore, do not execute the initialization process.");
                        return;
                    }

                    // The version checks only log warnings; initialisation goes ahead on any
                    // version.
                    int sdk_ver   = Build.VERSION.SDK_INT;
                    int app_ver   = UvcCamera.this.context.getApplicationInfo().targetSdkVersion;

                    Log.i(logTag, "android-version:" + sdk_ver + ", target-sdk:" + app_ver);
                    if (Build.VERSION_CODES.Q == sdk_ver) {
                        if (Build.VERSION_CODES.P <= app_ver) {
                            Log.w(logTag, "May not be able to use camera. If you cannot use camera, target-sdk should be 27 or less.");
                        }
                    } else if (Build.VERSION_CODES.Q < sdk_ver) {
                        Log.w(logTag, "Unknown if this devicecan use uvc.");
                    }

                    // A missing or different permission type extra is only logged.
                    if (!uvcPermissionType.equals(permissionType)) {
                        Log.w(logTag,"This device is " + uvcPermissionType + ". But request permission type is "+ permissionType + ".");
                    }
                    // A denied permission does nothing here. initUvcDevice also returns false when
                    // the device is already open, so a second grant returns before promoting
                    // sessions. After a successful init, each session with index 1 set becomes
                    // {true, false}, and closeSession then keeps the device open for it.
                    if (null != usbDevice && usbManager.hasPermission(usbDevice)) {
                        if (!initUvcDevice()) {
                            Log.e(logTag, "Failure initUvcDevice.");
                            return;
                        }
                        // ステートの更新 Update status
                        for (Map.Entry<Object, Boolean[]> session : sessionStates.entrySet()) {
                            if (session.getValue()[1]) {
                                session.getValue()[0] = true;
                                session.getValue()[1] = false;
                            }
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.d(logTag, "Usb device attached.");
                    // Listeners hear about an attach only for a supported camera, in registration
                    // order.
                    for (int i = 0; i < deviceStateCallbacks.size(); i++) {
                        deviceStateCallbacks.get(i).onAttached();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(logTag, "Usb device detached.");
                    // USB デバイス使用中に取り出された場合は終了する。
                    for (Map.Entry<Object, Boolean[]> session : UvcCamera.sessionStates.entrySet()) {
                        // Each closeSession call marks its own session closed before checking the
                        // others. The teardown therefore happens once no session is still marked
                        // open, and later calls find usbConnection null and return. Listeners are
                        // told after all sessions are closed.
                        closeSession(session.getKey(), true);// force close.
                    }
                    for (int i = 0; i < deviceStateCallbacks.size(); i++) {
                        deviceStateCallbacks.get(i).onDetached();
                    }
                }
            }
        };

        // The permission result comes from this app's own PendingIntent.
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33, a receiver registered at runtime takes an export flag; below that, the
            // overload without a flag is used.
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        // registerSession checks this weak reference, together with usbReceiver, to avoid a second
        // registration.
        receiverRef = new WeakReference<BroadcastReceiver>(usbReceiver);
    }

    /**
     * usbを使用するオブジェクトの登録を解除する。<br/>
     * 登録された全てのインスタンスが登録解除されるとusbBroadcastも解除される
     */
    public final void unregisterSession(Object session) {
        // closeSession runs first, so it may tear down the device if no other session is open;
        // only then is the entry removed. The receiver and listeners are dropped only when the map
        // is empty.
        closeSession(session, false);
        sessionStates.remove(session);
        if (!sessionStates.isEmpty()) {
            Log.d(logTag, "It ended normally. However UsbCdcControl is still in use.");
            return;
        }
        if (null != usbReceiver) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        // Each listener is looked up and removed once, so the loop ends with the list empty.
        // Listeners must be registered again after a later registerSession.
        for (int i = deviceStateCallbacks.size() - 1; i >= 0; i--) {
            UsbDeviceListener callback = deviceStateCallbacks.get(i);
            for (int j = 0; j < deviceStateCallbacks.size(); j++) {
                if (deviceStateCallbacks.get(j).equals(callback)) {
                    deviceStateCallbacks.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * webカメラのセッションを閉じる。 Close the session.
     * @param session
     * セッション id
     */
    public final void closeSession(Object session, boolean forceClose) {
        // While holding the lock, the session is recorded as {false, false}, which adds it if it
        // was absent. The device then stays open while any session's index 0 is true.
        Log.d(logTag, "closeUvcDevice2()");
        lock.lock();
        try {
            sessionStates.put(session, new Boolean[]{false, false});
            for (Map.Entry<Object, Boolean[]> sessionState : sessionStates.entrySet()) {
                if (sessionState.getValue()[0]) {
                    Log.d(logTag, "It ended normally. However UsbHidControl is still in use.");
                    return;
                }
            }
            // Nothing has been opened, or it has already been closed.
            if (null == usbConnection) {
                return;
            }
            // Teardown order is recording, preview, capture, then the handle and the connection.
            // Clearing uvcDevice afterwards makes isCapturing() return false. A recording is
            // stopped, so its file is finished, even when the camera was pulled out.
            stopRecording(false);
            stopPreview();
            stopCapture();
            if (null != uvcHandle) {
                UsbJNI.d(uvcHandle.nativeHandle.pointer);
            }
            usbConnection.close();
            UsbJNI.c(usbConnection.nativeHandle.pointer);
            usbConnection = null;
            uvcHandle = null;
            uvcDevice = null;
            whiteBalanceMode = "Unknown";
            // onCameraClosed is called on this thread while the lock is held, unlike
            // onCameraOpened, which is posted to the main looper.
            if (null != captureStateCallback2) {
                captureStateCallback2.onCameraClosed();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rescans the attached devices on every call instead of relying on the last scan.
     */
    public final boolean isUsbDevicePresent() {
        findUsbDevice();
        return usbDevice != null;
    }

    /**
     * Registers a device state callback.
     * @param callback device state callback.
     * @return true if the callback was registered and false if not.
     */
    public final boolean registerDeviceStateCallback(UsbDeviceListener callback) {
        // Rejects null and any callback already in the list by equals. Only a new callback is
        // appended, and only then does this return true.
        String hint;
        if (null == callback) {
            hint = "Cannot register UsbDeviceStateCallback. This is null.";
        } else if (deviceStateCallbacks.contains(callback)) {
            hint = "Already register UsbDeviceStateCallback.";
       } else {
            deviceStateCallbacks.add(callback);
            return true;
        }
        Log.w(logTag, hint);
        return false;
    }

    /**
     * 接続されているカメラを選択する。
     */
    public final void findUsbDevice() {
        // Models are tried in declaration order, and all attached devices are scanned for each
        // model. With two supported cameras attached, the one whose model comes first in
        // UvcCameraModel wins. usbDevice is cleared first, so it stays null when nothing matches.
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        usbDevice = null;
        Iterator<UsbDevice> iterator = usbDeviceList.values().iterator();

        for (UvcCameraModel cam : UvcCameraModel.values()) {
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                if (  (cam.vendorId  == device.getVendorId())
                    && (cam.productId == device.getProductId()) ) {
                    usbDevice = device;
                    return;
                }
            }
            // A full scan exhausts the iterator, so the next model needs a fresh one.
            iterator = usbDeviceList.values().iterator();
        }
    }

    /**
     * 接続されているカメラの UVC デバイスを初期化する。 <br/>
     * @return 成功:true / 失敗:false
     */
    public final boolean initUvcDevice() {
        // Returns true only after the connection, handle and device are all obtained. A missing
        // device or manager, an earlier init, or a library failure gives false. The lock keeps
        // this from overlapping closeSession.
        lock.lock();
        try {
            if (usbDevice == null || usbManager == null) {
                Log.e(logTag, "Not found USB Device or Manager.");
            } else if (uvcHandle != null || uvcDevice != null) {
                Log.w(logTag, "Already init.");
            } else {
                try {
                    // Open USB connection
                    usbConnection = UsbConnection.open(context);
                    UsbJNI.b(usbConnection.nativeHandle.pointer);

                    // Obtain the UVC device
                    uvcHandle = usbConnection.openUvcHandle((ContextWrapper)context);
                    uvcDevice = uvcHandle.device;
                    if ((null == uvcDevice) || (null == uvcHandle)) {
                        Log.e(logTag, "Can not get UvcDevice.");
                        return false;
                    } else {
                        // The board platform read here is matched against
                        // HostDeviceQuirk.platform. Only an entry whose supported flag is false
                        // leads to the native call below, which reads the property again.
                        String chipset = readBoardPlatform();
                        Log.d(logTag, "manufacturer:"+ Build.MANUFACTURER + ", platform:" + chipset + ", chipset:" + Build.HARDWARE);
                        // match the quirk with ro.board.platform.
                        boolean problematic = false;
                        for (HostDeviceQuirk q: HostDeviceQuirk.values()) {
                            if (q.platform.equals(chipset)) {
                                if (!q.supported) {
                                    Log.w(logTag, "This is problematic host device and not supported by camera library.");
                                    problematic = true;
                                } else {
                                    Log.d(logTag, "This is problematic host device. However, it is supported by camera library.");
                                }
                                break;
                            }
                        }
                        if (problematic) {
                            UsbJNI.a(uvcHandle.nativeHandle.pointer, "ro.board.platform", readBoardPlatform());
                        }
                    }
                } catch (LibraryException e) {
                    e.printStackTrace();
                    return false;
                }
                // The controls are reset to the device defaults and logged before and after. A
                // failure is printed but does not make init return false.
                try {
                    logCameraProperties("## init uvc property start ##");
                    initUvcProperties();
                    logCameraProperties("## init uvc property end ##");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Posted to the main looper, so onCameraOpened runs on the UI thread.
                if (null != captureStateCallback2) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            captureStateCallback2.onCameraOpened();
                        }
                    });
                }
                return true;
            }
        } finally {
            lock.unlock();
        }
        // Reached when the device or manager is missing, or when init has already happened.
        return false;
    }

    /**
     * webカメラからの映像を開始する。
     * @return 成功:0 / 失敗:-1
     */
    public final int startCapture() {
        // When permissions are missing, they are requested and 0 is returned even though capture
        // has not started. The caller has to call again after the grant. requestPermissions needs
        // an Activity context.
        if (!checkPermissions(recordPermissions)) {
            requestPermissions(recordPermissions, 0x1031);
            Log.w(logTag,"Note:It has not been permitted capture yet. Be sure to permit it.");
            return 0;
        } else if (usbConnection == null) {
            Log.e(logTag,"Can not start capture.");
        } else if (isCapturing()) {
            Log.w(logTag, "Already capture started.");
        } else {
            try {
                // run camcorder.
                Camcorder.ErrorCallback onError = new ErrorHandler();
                // The camcorder is first set up with false. If that start fails, it is set up with
                // true and started again. If the retry also fails, it is released and capture
                // continues without it, so startRecording later builds its Recorder without a
                // camcorder.
                try {
                    camcorder = new Camcorder();
                    camcorder.setup(false);
                    camcorder.engine.audioEnabled = true;
                    camcorder.start(onError);
                } catch (LibraryException e){
                    Log.w(logTag, "restart camcorder");
                    camcorder.setup(true);
                    try {
                        camcorder.start(onError);
                    } catch (LibraryException e2){
                        e2.printStackTrace();
                        camcorder.release();
                        camcorder = null;
                    }
                }
                // The frame size equals the output size, the frame interval comes from
                // fpsToFrameInterval, and the raw flag is passed only for "rgb565". Frames then
                // arrive in PreviewCallback.onFrame.
                switch (pixelFormat) {
                    case "rgb565":
                        uvcDevice.startCapture(
                                captureSettings[0], captureSettings[1], fpsToFrameInterval(captureSettings[2]),
                                captureSettings[0], captureSettings[1], rawBufferFormat, new PreviewCallback());
                        break;
                    default:
                        uvcDevice.startCapture(
                                captureSettings[0], captureSettings[1], fpsToFrameInterval(captureSettings[2]),
                                captureSettings[0], captureSettings[1], false, new PreviewCallback());
                        break;
                }

                // The started callbacks fire only after the device accepted the request. A
                // LibraryException skips them and returns -1.
                if (captureStateCallback != null) {
                    captureStateCallback.onCaptureStarted();
                }
                if (captureStateCallback2 != null) {
                    captureStateCallback2.onCaptureStarted();
                }
                return 0;
            } catch (LibraryException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * webカメラからの映像をキャプチャするコールバック Callback to get image capture from webcamera.
     */
    private final class PreviewCallback implements UvcDevice.FrameCallback {
        /**
         * Same teardown order as PictureCallback.onAborted; the USB connection stays open.
         */
        @Override
        public final void onAborted() {
            stopRecording(false);
            stopPreview();
            stopCapture();
        }

        /**
         * Runs for each streamed frame. It decodes the frame into previewBitmap, sends data to
         * captureDataCallback, then draws if previewing. previewBitmap is replaced on each frame,
         * so it holds only the latest one.
         */
        @Override
        public final void onFrame(UvcDevice.Frame frame) throws LibraryException {
            switch (pixelFormat) {
                case "rgb565":
                case "argb8888":
                    byte[] rgb = frame.getData();
                    int width = captureSettings[0];
                    int height = captureSettings[1];
                    if (pixelFormat.equals("rgb565") && rawBufferFormat) {
                        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        previewBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
                    } else {
                        ByteArrayInputStream bytes = new ByteArrayInputStream(rgb);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = pixelFormat.equals("rgb565") ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
                        Rect bounds = new Rect(0, 0, width, height);
                        previewBitmap = BitmapFactory.decodeStream(bytes, bounds, opts);
                    }
                    break;
                default:
                    previewBitmap = null;
                    break;
            }

            // For Bitmap formats, the callback gets the Bitmap's pixels rather than the raw frame.
            // getByteCount is rowBytes x height, so a 640 x 480 RGB_565 frame gives 614400 bytes.
            // Other formats get the frame bytes unchanged.
            if (captureDataCallback != null) {
                switch (pixelFormat) {
                    case "rgb565":
                    case "argb8888":
                        ByteBuffer    buff  = ByteBuffer.allocate(previewBitmap.getByteCount());
                        previewBitmap.copyPixelsToBuffer(buff);
                        captureDataCallback.onCaptureData(frame.getTimestamp(), buff.array());
                        break;
                    default:
                        captureDataCallback.onCaptureData(frame.getTimestamp(), frame.getData());
                }
            }
            if (previewBitmap == null) {
                Log.w(logTag, "Unknown capture data format. Cannot preview.");
            } else if (surfaceHolder != null && previewing) {
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    // The frame is stretched to the surface size without keeping the aspect ratio
                    // and without filtering. For example, 640x480 drawn into 1280x720 scales the
                    // width by 2.0 and the height by 1.5.
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            previewBitmap,
                            surfaceHolder.getSurfaceFrame().width(),
                            surfaceHolder.getSurfaceFrame().height(),
                            false);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                } else {
                    Log.w(logTag, "Can not lock canvas. Probably activity is paused.");
                }
            }
        }
    }

    /**
     * Stops the WebCamera capture.
     */
    public final void stopCapture() {
        // Does nothing unless capturing. The recording and its timer end first, then the camcorder
        // is released, then the device stream stops, so the recorder is gone before the sources it
        // was built on.
        if (!isCapturing()) {
            Log.d(logTag, "Already stopped capture.");
            return;
        }

        if (null != recorder) {
             recorder.mediaRecorder.stop();
             recorder = null;
             if (null != recordTimer) {
                 recordTimer.cancel();
                 recordTimer = null;
             }
        }
        if (null != camcorder) {
            camcorder.release();
            camcorder = null;
        }
        uvcDevice.stopCapture();
        if (captureStateCallback != null) {
            captureStateCallback.onCaptureStopped();
        }
        if (captureStateCallback2 != null) {
            captureStateCallback2.onCaptureStopped();
        }
    }

    /**
     * Checks whether webcamera capture is in progress.
     * @return true if camera capture is in progress and false if not.
     */
    public final boolean isCapturing() {
        // Returns false when uvcDevice is null, so clearing uvcDevice in closeSession is enough to
        // make this false.
        return null != uvcDevice && uvcDevice.isCapturing();
    }

    /**
     * Start recording to the file. It file path is valid, file is updated.
     * @param file
     * file path and name at recording. the extension must be ".mp4".
     * @return -1 on failure, or 0 on success.
     * <ul>
     * <li> The case where designated file already exists.</li>
     * <li> The case where designated file was a folder.</li>
     * <li> designated file is invalid extension.</li>
     * <li> The case where capture is not started.</li>
     * </ul>
     */
    public final int startRecording(File file) {
        // Returns -1 for a null file, an existing file, a directory, a missing .mp4 suffix, no
        // running capture, or a recording already in progress. Free space is checked by the timer
        // below, whose first run is immediate.
        if( file == null) {
            Log.e(logTag, "Argument error." + "(" + file + ")");
            return -1;
        } else if (file.exists()) {
            Log.e(logTag, "Argument error. Already file exists.");
            return -1;
        } else if (file.isDirectory()) {
            Log.e(logTag, "Argument error. " + file.getPath() + " is directory.");
            return -1;
        } else if (!file.getPath().endsWith(".mp4")) {
            Log.e(logTag, "Argument error. " + file.getPath() + " is invalid extension.");
            return -1;
        } else if (null == uvcDevice || !uvcDevice.isCapturing()) {
            Log.e(logTag, "Can not start record.");
            return -1;
        } else if (null != recorder && recorder.mediaRecorder.recording) {
            Log.e(logTag, "Already start record.");
            return -1;
        }

        try {
            // A camcorder counts as reusable only while its engine has not stopped. Otherwise the
            // Recorder is built from the video device alone.
            boolean reuseCam = camcorder != null && !camcorder.engine.stopped;
            recorder = reuseCam ? new Recorder(uvcDevice, camcorder) : new Recorder(uvcDevice, null);
            // output file
            String path = file.getPath();
            try {
                UsbMediaRecorder mediaRecorder = recorder.mediaRecorder;
                // Without the native handle, the path is stored on the recorder. With it, the
                // recorder must not be recording and must not have a file open. The file flag is
                // set after the native call, so a second attempt is refused.
                if (!CodecHelper.useNativeHandle()) {
                    mediaRecorder.outputPath = path;
                } else {
                    mediaRecorder.ensureNotRecording();
                    if (mediaRecorder.fileOpened) {
                        throw new RecorderException(RecorderError.FILE_ALREADY_OPENED);
                    }
                    UsbJNI.a(mediaRecorder.nativeHandle, path);
                    mediaRecorder.fileOpened = true;
                }
            } catch (RecorderException e) {
                throw new LibraryException(e);
            }
            // frame rate
            int fps = captureSettings[2];
            try {
                UsbMediaRecorder mediaRecorder = recorder.mediaRecorder;
                // The native path accepts only 0 < fps < 60. A capture at 60 fps therefore fails
                // here with INVALID_VALUE, and startRecording returns -1. The non-native path
                // stores any value.
                if (!CodecHelper.useNativeHandle()) {
                    mediaRecorder.frameRate = fps;
                } else {
                    mediaRecorder.checkNativeHandle();
                    if (fps <= 0 || fps >= 60) {
                        throw new RecorderException(RecorderError.INVALID_VALUE);
                    }
                    UsbJNI.d(mediaRecorder.nativeHandle, fps);
                }
            } catch (RecorderException e) {
                throw new LibraryException(e);
            }
            try {
                // start2 begins the recording; its RecorderException is wrapped like the two steps
                // above.
                recorder.mediaRecorder.start2();
            } catch (RecorderException e) {
                throw new LibraryException(e);
            }

            // Only one timer exists per recording; stopRecording and stopCapture cancel it and set
            // it to null. It runs first at once and then every 10 s. Each run posts the check to
            // the main looper, so stopRecording runs on the UI thread. Example: once elapsed time
            // passes 7,200,000 ms, the next check stops the recording.
            if (null == recordTimer) {
                recordTimer = new Timer( /* isDaemon */ true);
                recordTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                if (hasLowStorage(file) || (maxRecordDuration < (System.currentTimeMillis() - recordStartTime))) {
                                    stopRecording(false);
                                }
                            }
                        });
                    }
                }, zeroDelay, recordCheckPeriod);
                recordStartTime = System.currentTimeMillis();
            }

            if (captureStateCallback != null) {
                captureStateCallback.onRecordStarted();// Recording.
            }
            if (captureStateCallback2 != null) {
                captureStateCallback2.onRecordStarted();// Recording.
            }
            return 0;
        } catch (LibraryException e) {
            e.printStackTrace();
       }
        return -1;
    }

    /**
     * Stop recording.
     * @param camReuse true to leave the recorder running.
     */
    public final void stopRecording(boolean camReuse) {
        // Returns with only a log when no recorder exists. With camReuse false, the media recorder
        // is stopped; with true, this class just drops its reference. In both cases the timer is
        // cancelled and the stopped callbacks fire.
        if (null == recorder) {
            Log.w(logTag, "Already stop record.");
            return;
        }
        if (!camReuse) {
            recorder.mediaRecorder.stop();
        }
        recorder = null;
        if (null != recordTimer) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (captureStateCallback != null) {
            captureStateCallback.onRecordStopped();
        }
        if (captureStateCallback2 != null) {
            captureStateCallback2.onRecordStopped();
        }
    }

    /**
     * Stops to invoke preview image.
     */
    public final void stopPreview() {
        // Only clears the drawing flag and, if it was set, fires the preview-stopped callbacks.
        // Frames keep flowing to captureDataCallback.
        if (previewing) {
            Log.d(logTag, "Stop preview.");
            previewing = false;
            if (captureStateCallback != null) {
                captureStateCallback.onPreviewStopped();
            }
            if (captureStateCallback2 != null) {
                captureStateCallback2.onPreviewStopped();
            }
        } else {
            Log.d(logTag, "Already stopped preview.");
        }
    }

    /**
     * Get the exposure time setting value.
     * @return exposure time value.
     * @throws IOException fail
     */
    public final int getExposure() throws IOException {
        // The getters below share one pattern: a missing device, or a LibraryException after
        // printing, becomes an IOException. The long device value is cast to int.
        if (null == uvcDevice) {
            throw new IOException();
        }
        try {
            return (int)uvcDevice.getExposureTime();
        } catch (LibraryException e) {
            e.printStackTrace();
        }
        throw new IOException();
    }

         /**
      * Sets the exposure mode.
      * @param mode -
      * auto: AUTO - auto exposure mode.<br/>
     * manual: MANUAL - manual exposure mode.<br/>
          * @throws IOException fail
          */
     public final void setExposureMode(String mode) throws IOException {
         // "auto" writes 8 and "manual" writes 1, the same values getExposureMode maps back. Any
         // other string is ignored without error, and null throws NullPointerException from the
         // string switch.
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             switch (mode) {
                 case "auto" :
                     uvcDevice.setExposureMode(8L);
                     break;
                 case "manual": {
                     uvcDevice.setExposureMode(1L);
                 }
             }
         } catch (LibraryException e) {
             e.printStackTrace();
             throw new IOException();
         }
     }

         /**
     * Get the sharpness value of captured image.
     * @return sharpness value.
     * @throws IOException fail
     */
     public final int getSharpness() throws IOException {
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             return (int)uvcDevice.getSharpness();
         } catch (LibraryException e) {
             e.printStackTrace();
         }
         throw new IOException();
     }

     /**
     * Get the brightness value of captured image.
     * @return brightness value.
     * @throws IOException fail
     */
     public final int getBrightness() throws IOException {
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             return (int)uvcDevice.getBrightness();
         } catch (LibraryException e) {
             e.printStackTrace();
         }
         throw new IOException();
     }

     /**
      * Get the current white balance value.
      * @return white balance temperature.
      * @throws IOException fail
      */
     public final int getWhiteBalance() throws IOException {
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             return (int)uvcDevice.getWhiteBalanceTemperature();
         } catch (LibraryException e) {
             e.printStackTrace();
         }
         throw new IOException();
     }

     /**
      * Set the white balance mode.
      * @param mode -
      * auto: AUTO <br/>
      * incandescent: INCANDESCENT <br/>
      * fluorescent: FLUORESCENT <br/>
      * daylight: DAYLIGHT <br/>
      * twilight: TWILIGHT <br/>
      * cloudy-daylight: CLOUDY DAYLIGHT<br/>
      * manual: MANUAL<br/>
      * @throws IOException fail
      */
     public final void setWhiteBalanceMode(String mode) throws IOException {
         // The mode string is stored before the device is touched, so it is kept even for a string
         // not handled below or when a write fails. Each preset turns auto off with 0 and then
         // writes a fixed Kelvin value. "manual" only turns auto off and keeps the current
         // temperature.
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             whiteBalanceMode = mode;
             switch (mode) {
                 case "auto":// auto white balance.
                     uvcDevice.setWhiteBalanceAuto(1L);
                     break;
                 case "incandescent":
                     uvcDevice.setWhiteBalanceAuto(0L);// Manual Mode.
                     uvcDevice.setWhiteBalanceTemperature(3200L);// Tungsten light reference value.
                     break;
                 case "twilight":
                     uvcDevice.setWhiteBalanceAuto(0L);
                     uvcDevice.setWhiteBalanceTemperature(3500L);// Twilight reference value.
                     break;
                 case "fluorescent":
                     uvcDevice.setWhiteBalanceAuto(0L);
                     uvcDevice.setWhiteBalanceTemperature(4200L);// Fluorescent reference value.
                     break;
                 case "daylight":
                     uvcDevice.setWhiteBalanceAuto(0L);
                     uvcDevice.setWhiteBalanceTemperature(5500L);// Daylight reference value.
                     break;
                 case "cloudy-daylight":
                     uvcDevice.setWhiteBalanceAuto(0L);
                     uvcDevice.setWhiteBalanceTemperature(6000L);// Cloudy reference value.
                     break;
                 case "manual":
                     uvcDevice.setWhiteBalanceAuto(0L);
                     break;
             }
         } catch (LibraryException e) {
             e.printStackTrace();
             throw new IOException();
         }
     }

     /**
     * Get the current exposure mode.
     * @return
     * "auto" - AUTO <br/>
     * "manual" - MANUAL <br/>
     * "Unknown" - unknown <br/>
     * @throws IOException fail
     */
     public final String getExposureMode() throws IOException {
         // The inverse of setExposureMode: 1 is "manual", 8 is "auto", and any other device value
         // is "Unknown".
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             int value = (int)uvcDevice.getExposureMode();
             switch (value){
                 case 1: return "manual";
                 case 8: return "auto";
             }
             return "Unknown";
         } catch (LibraryException e) {
             e.printStackTrace();
         }
         throw new IOException();
     }

     /**
     * Get the white balance mode.
     * @return
     * "auto" - AUTO <br/>
     * "incandescent" - INCANDESCENT <br/>
     * "fluorescent" - FLUORESCENT <br/>
     * "daylight" - DAYLIGHT <br/>
     * "twilight" - TWILIGHT <br/>
     * "cloudy-daylight" - CLOUDY DAYLIGHT <br/>
     * "manual" - MANUAL <br/>
     * "Unknown" - unknown <br/>
     * @throws IOException fail
     */
     public final String getWhiteBalanceMode() throws IOException {
         // An auto value of 1 gives "auto". With auto at 0, a stored "manual" wins; otherwise the
         // temperature is matched to the preset values. Example: after "incandescent",
         // setWhiteBalanceTemperature(5500) makes this report "daylight", but after "manual" it
         // still reports "manual". A temperature that matches no preset gives "Unknown".
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             int value = (int) uvcDevice.getWhiteBalanceAuto();
             switch (value){
                 case 0 :{
                     if (whiteBalanceMode.equals("manual")) {
                        return "manual";
                    }
                    value = (int)uvcDevice.getWhiteBalanceTemperature();
                    switch (value) {
                        case 3200:
                            return "incandescent";
                        case 3500:
                            return "twilight";
                        case 4200:
                            return "fluorescent";
                        case 5500:
                            return "daylight";
                        case 6000:
                            return "cloudy-daylight";
                    }
                     return "Unknown";
                 }
                 case 1 : return "auto";
             }
             return "Unknown";
         } catch (LibraryException e) {
             e.printStackTrace();
         }
         throw new IOException();
     }

     /**
      * Get the power line frequency.
     * @return
     * "50Hz" - 50Hz<br/>
     * "60Hz" - 60Hz<br/>
     * "Unknown" - unknown <br/>
     * @throws IOException fail
     */
     public final String getPowerLineFrequency() throws IOException {
         // Maps device value 1 to "50Hz" and 2 to "60Hz"; 0 and any other value give "Unknown".
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             int value = (int) uvcDevice.getPowerLineFrequency();
             switch (value) {
                 case 1  : return "50Hz";
                 case 2  : return "60Hz";
             }
             return "Unknown";
         } catch (LibraryException e) {
             e.printStackTrace();
         }
         throw new IOException();
     }

     /**
      * Checks only the CAMERA permission, separately from the recording permissions that
      * startCapture checks.
      */
     public final boolean checkCameraPermission() {
         return checkPermissions(cameraPermissions);
     }

     /**
      * Needs an Activity context, and asks only when CAMERA is not yet granted.
      */
     public final void requestCameraPermission() {
         requestPermissions(cameraPermissions, 0x1032);
     }

     /**
      * Writes only when kelvin lies within the device's inclusive min..max range and the mode read
      * back is not "auto"; otherwise it only logs, without throwing. Example: with a reported
      * range of 2800 to 6500, 7000 is logged and 6500 is written. An IOException from
      * getWhiteBalanceMode propagates.
      */
     public final void setWhiteBalanceTemperature(int kelvin) throws IOException {
         if (null == uvcDevice) {
             throw new IOException();
         }
         try {
             uvcDevice.getWhiteBalanceTemperature();
             int min = (int)uvcDevice.getWhiteBalanceTemperatureMin();
             int max = (int)uvcDevice.getWhiteBalanceTemperatureMax();
             uvcDevice.getStep(UvcDevice.ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE);
             if ((min <= kelvin && kelvin <= max) && !getWhiteBalanceMode().equals("auto")) {
                 uvcDevice.setWhiteBalanceTemperature(kelvin);
             } else {
                 Log.e(logTag, "Argument error." + "(" + kelvin + ")");
             }
         } catch (LibraryException e) {
             e.printStackTrace();
             throw new IOException();
         }
     }

    /**
     * initUvcDevice calls this right after the device opens. Each control listed is written with
     * the device's own default, so the camera starts from its default state whatever an earlier
     * session left.
     */
    public final void initUvcProperties() throws IOException{
        if (null == uvcDevice) {
            throw new IOException();
        }
        try {
            // Resets the properties to their default values.
            uvcDevice.setBrightness(uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.BRIGHTNESS));
            uvcDevice.setValue(UvcDevice.ProcessingUnitControl.CONTRAST,  uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.CONTRAST));
            uvcDevice.setValue(UvcDevice.ProcessingUnitControl.SATURATION,uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.SATURATION));
            uvcDevice.setValue(UvcDevice.ProcessingUnitControl.HUE, uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.HUE));
            uvcDevice.setValue(UvcDevice.ProcessingUnitControl.GAIN, uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.GAIN));
            uvcDevice.setValue(UvcDevice.ProcessingUnitControl.GAMMA, uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.GAMMA));
            uvcDevice.setSharpness(uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.SHARPNESS));
            // Manual mode is selected before the exposure time is written, and the default mode is
            // restored afterwards, so the time is not written while auto exposure is on. The white
            // balance lines below follow the same order.
            setExposureMode("manual");
            uvcDevice.setExposureTime(uvcDevice.getDefault(UvcDevice.CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE));
            uvcDevice.setExposureMode(uvcDevice.getDefault(UvcDevice.CameraTerminalControl.AUTO_EXPOSURE_MODE));
            // This also leaves whiteBalanceMode at "manual", so when the default auto value is 0,
            // getWhiteBalanceMode reports "manual".
            setWhiteBalanceMode("manual");
            uvcDevice.setWhiteBalanceTemperature(uvcDevice.getDefaultWhiteBalanceTemperature());
            uvcDevice.setWhiteBalanceAuto(uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE_AUTO));
            uvcDevice.setPowerLineFrequency(uvcDevice.getDefault(UvcDevice.ProcessingUnitControl.POWER_LINE_FREQUENCY));
            // The size and rate go back to 640x480 at 30 fps only when no capture runs. During a
            // capture, setResolution would refuse the change anyway.
            if (!isCapturing()) {
                setResolution(defaultResolution[0], defaultResolution[1]);
                setFrameRate(defaultResolution[2]);
            }
        } catch (LibraryException e) {
            e.printStackTrace();
            throw new IOException();
        }
    }

    /**<p>
     This enumerated type defines the UVC camera models.
     Each model stores the vendor ID, product ID, model name, resolutions and color formats of the camera.
     </p>*/
     public enum UvcCameraModel {
        /**
         * For BT-35E camera
         */
        UVC_PROPERTY_BT35E(     /* vendorId:  */ 0x1bcf,
                                /* productId: */ 0x2cAc,
                                /* model name:*/ "BT-35E",
                /* resolutions:{640, 480, 60},{640, 480, 30},{640, 480, 15},
                                {1280, 720, 60},{1280, 720, 30},{1280, 720, 15},
                                {1920, 1080, 30},{1920, 1080, 15},{2592, 1944, 15} */
                new ArrayList<>(Arrays.asList(new int[][] { {  640,  480, 60 }, {  640,  480, 30 }, {  640,  480, 15 },
                                {1280,  720, 60 }, { 1280, 720, 30 }, { 1280, 720, 15 },
                                {1920, 1080, 30 }, {1920, 1080, 15 }, { 2592,1944, 15} })),
                                new ArrayList<>(Arrays.asList("rgb565","argb8888"))/* available color format */
        ),
        UVC_PROPERTY_NEMO_DEBUG(1208, 11436, "Nemo_debug",
                /* resolutions:{640, 480, 60},{640, 480, 30},{640, 480, 15},
                   {1280, 720, 60},{1280, 720, 30},{1280, 720, 15},
                   {1920, 1080, 30},{1920, 1080, 15},{2592, 1944, 15} */
                new ArrayList<>(Arrays.asList(new int[][] { {  640,  480, 60 }, {  640,  480, 30 }, {  640,  480, 15 },
                                {1280,  720, 60 }, { 1280, 720, 30 }, { 1280, 720, 15 },
                                {1920, 1080, 30 }, {1920, 1080, 15 }, { 2592,1944, 15} })),
                new ArrayList<>(Arrays.asList("rgb565")/* available color format */
                )),
        /**
         * For Nemo!!
         */
        UVC_PROPERTY_NEMO(      /* vendorId:  */ 0x04b8,
                                /* productId: */ 0x0f04,
                                /* model name:*/ "Nemo!!",
                /* resolutions:{640, 480, 60},{640, 480, 30},
                                {1280, 720, 30},{1600, 1200, 30},{1920, 1080, 25} */
                new ArrayList<>(Arrays.asList(new int[][] { {  640,  480, 60 }, {  640,  480, 30 },
                                {1280,  720, 30 }, { 1600, 1200, 30 },{ 1920, 1080, 25} })),
                new ArrayList<>(Arrays.asList("rgb565", "yuv420", "raw10")/* available color format */
        ));

        /**
         * findUsbDevice tries the models in declaration order, and this class reads only vendorId
         * and productId. resolutions holds {width, height, fps} triples in the same layout as
         * captureSettings. model, colorFormats and flags are only stored.
         */
        private UvcCameraModel(int vendorId, int productId, String model, List<int[]> resolutions, List<String> colorFormats) {
            this.vendorId      = vendorId;
            this.productId     = productId;
            this.model         = model;
            this.resolutions   = resolutions;
            this.colorFormats  = colorFormats;
        }
        /**<p>
         Vendor ID
        </p>*/
        public  int vendorId;
        /**<p>
         Product ID
        </p>*/
        public int    productId;
        /**<p>
         Model name
        </p>*/
        private String model;
        /**<p>
         The resolution information of each model
        </p>*/
        public List<int[]>     resolutions;
        /**<p>
         The color format information of each model
         </p>*/
        private  List<String>  colorFormats;
        /**<p>
         The camera flag.
         </p>*/
        private  int           flags = 0;
    }
}
