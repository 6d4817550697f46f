/*
 * Validates a batch of camera settings, applies them to a UVC camera and reads them back, for the
 * "Interface" system model only. validate checks a CameraProperty against the current capture
 * state, the supported {width, height, fps} list and fixed mode names. applyProperty then writes
 * resolution, frame rate, exposure, brightness, sharpness, white balance, power line frequency and
 * pixel format, in that order, through the UvcCamera returned by SystemInfo. getProperty builds a
 * CameraProperty from the device's current values and limits, turning exposure times into steps
 * -5..5 with the same exposureTimes table that applyProperty reads by step. releaseDevice closes
 * this controller's session, and StopCaptureRunnable stops recording, preview and capture.
 */
package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbDeviceListener;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.UvcDevice;
import com.epson.moverio.library.LibraryException;
import com.epson.moverio.system.SystemInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Each instance registers itself as a session on the UvcCamera at construction, and releaseDevice
 * later closes that session for this same instance.
 */
final class CameraController {
    /**
     * The simple class name, used as the log tag for messages from this class.
     */
    final String tag = getClass().getSimpleName();
    // 露出調整時に必要な情報
    private final int defaultValue = 0;
    private final int invalidIndex = -1;
    /**
     * Steps run from minIndex to maxIndex, eleven values, one per exposureTimes entry, so step s
     * sits at array index s - minIndex.
     */
    private final int minIndex = -5;
    private final int maxIndex = 5;
    // 露出調整時に利用する定数
    private final int[] exposureTimes = {11, 22, 33, 44, 110, 166, 221, 332, 442, 995, 1991};
    // コンテキスト
    Context context = null;
    // 現在使用中のデバイス情報
    private SystemInfo deviceInfo = null;
    // UVCカメラ制御用
    UvcCamera uvcControl = null;
    HandlerThread workerThread = null;
    boolean released = false;

    /**
     * Registration with the UvcCamera happens before the worker thread starts, so the session
     * exists as soon as construction completes.
     */
    CameraController(Context context) {
        this.context = context;
        this.deviceInfo = new SystemInfo(this.context);
        // The UvcCamera comes from a static SystemInfo accessor, not from this constructor, so its
        // state is not owned by this controller alone.
        this.uvcControl = SystemInfo.getProximityManager();
        // このインスタンスをセッションに登録し、デバイス接続状態の監視を開始する。
        this.uvcControl.registerSession(this);
        // Both callbacks have empty bodies, so attach and detach events change nothing in this
        // controller.
        this.uvcControl.registerDeviceStateCallback(new UsbDeviceListener() {
            @Override
            public void onAttached() {
            }

            @Override
            public void onDetached() {
            }
        });

        // A HandlerThread must be started before its Looper exists, which is why start() follows
        // at once.
        this.workerThread = new HandlerThread("other");
        this.workerThread.start();
    }

    /**
     * 露出調整値を設定可能な値の範囲(-5~5)に変換
     *
     * @param requestValue 変換したい露出調整値
     * @return 露出調整値
     */
    private int toExposureStep(int requestValue) {
        // Walks the steps upward and stops at the first step whose table time is at least
        // requestValue. For example, 100 passes 11, 22, 33 and 44, then stops at 110, which is
        // step -1.
        int index = minIndex;
        for (; index <= maxIndex; index++) {
            if (requestValue > exposureTimes[index + 5]) {
                continue;
            }
            break;
        }
        // The lower bound never applies because index starts at minIndex. The upper bound applies
        // only when requestValue exceeds 1991: the loop then ends at 6, which is clamped to 5.
        return index < minIndex ? minIndex : index > maxIndex ? maxIndex : index;
    }

    /**
     * 設定値が適切かチェックする
     *
     * @param property 確認した設定値
     * @return true:適切な値、false:検証に失敗
     */
    private boolean validate(CameraProperty property) {
        // Set only when the requested size and frame rate match a supported entry exactly; it
        // stays false on an empty list.
        boolean captureInfoSupported = false;

        // キャプチャモード変更できるタイミングか
        if (this.uvcControl.isCapturing() &&
                (!Arrays.equals(this.uvcControl.getResolution(), property.getCaptureSize()) ||
                        (this.uvcControl.captureSettings[2] != property.getCaptureFps()))) {
            // Reached only while capturing, when the requested size differs from getResolution()
            // or the fps differs from captureSettings[2], the current rate. A request that repeats
            // the current size and rate still passes during capture.
            Log.e(this.tag, "Not be changed capture size or frame rate. Because while capturing.");
            return false;
        }

        // キャプチャ解像度、フレームレート確認
        int[] previewSize = property.getCaptureSize();
        int frameRate = property.getCaptureFps();

        // サポートしている解像度の確認
        List<int[]> supportedCaptureInfo = this.getSupportedCaptureSizes();

        // Each entry is {width, height, fps} and all three must match. {1920, 1080, 30} does not
        // accept a request for 1920x1080 at 60.
        for (int i = 0; i < supportedCaptureInfo.size(); i++) {
            // 解像度、フレームレートが一致するものがあるか
            if (supportedCaptureInfo.get(i)[0] == previewSize[0]
                    && supportedCaptureInfo.get(i)[1] == previewSize[1]
                    && supportedCaptureInfo.get(i)[2] == frameRate) {
                captureInfoSupported = true;
                break;
            }
        }
        // サポートされていない解像度、フレームレートの組合せで設定されようとしている
        if (!captureInfoSupported) {
            Log.e(this.tag, "Not supported capture info.");
            return false;
        }

        // 露出モード
        if (!property.getExposureMode().equals("auto") &&
                !property.getExposureMode().equals("manual")) {
            // Mode names are compared with equals, so the match is case-sensitive and "Auto" is
            // rejected.
            Log.e(this.tag, "CameraProperty is bad! (Exposure mode:" + property.getExposureMode() + ")");
            return false;
        }
        // 露出時間
        if (property.getExposureMode().equals("manual")) {
            // The step range is enforced only in manual mode; in auto mode any step value passes.
            if (property.getExposureStep() < minIndex ||
                    maxIndex < property.getExposureStep()) {
                Log.e(this.tag, "CameraProperty is bad! (Exposure step:" + property.getExposureStep() + ")");
                return false;
            }
        }
        // 明るさ
        if (property.getBrightness() < property.getBrightnessMin() ||
                property.getBrightnessMax() < property.getBrightness()) {
            // The bounds come from the property's own min and max, not from the device.
            // applyProperty checks the device range again before writing.
            Log.e(this.tag, "CameraProperty is bad! (Brightness:" + property.getBrightness() + ")");
            return false;
        }
        // シャープネス
        if (property.getSharpness() < property.getSharpnessMin() ||
                property.getSharpnessMax() < property.getSharpness()) {
            Log.e(this.tag, "CameraProperty is bad! (Sharpness:" + property.getSharpness() + ")");
            return false;
        }
        // ホワイトバランス
        if (!property.getWhiteBalanceMode().equals("auto") &&
                !property.getWhiteBalanceMode().equals("cloudy-daylight") &&
                !property.getWhiteBalanceMode().equals("daylight") &&
                !property.getWhiteBalanceMode().equals("fluorescent") &&
                !property.getWhiteBalanceMode().equals("incandescent") &&
                !property.getWhiteBalanceMode().equals("twilight") &&
                !property.getWhiteBalanceMode().equals("manual")) {
            Log.e(this.tag, "CameraProperty is bad! (White balance mode:" + property.getWhiteBalanceMode() + ")");
            return false;
        }
        // Only manual mode has its temperature range checked. The preset modes take fixed
        // temperatures in applyProperty, so their stored temperature is never used.
        if (property.getWhiteBalanceMode().equals("manual")) {
            if (property.getWhiteBalanceTemperature() < property.getWhiteBalanceTemperatureMin() ||
                    property.getWhiteBalanceTemperatureMax() < property.getWhiteBalanceTemperature()) {
                Log.e(this.tag, "CameraProperty is bad! (White balance temperature:" + property.getWhiteBalanceTemperature() + ")");
                return false;
            }
        }
        //光源周波数
        if (!property.getPowerLineFrequencyControlMode().equals("50Hz") &&
                !property.getPowerLineFrequencyControlMode().equals("60Hz")) {
            // Only the exact strings "50Hz" and "60Hz" are accepted.
            Log.e(this.tag, "CameraProperty is bad! (Power line frequency mode:" + property.getPowerLineFrequencyControlMode() + ")");
            return false;
        }

        return true;
    }

    /**
     * 各種設定値を一気に適用させる
     *
     * @param property 適用したい設定値
     * @return 0:成功、-1:失敗
     */
    final int applyProperty(CameraProperty property) {
        // Returns -1 for a null property, a closed session, a failed validation, a model other
        // than "Interface", or a device step that fails with IOException.
        String model = SystemInfo.getModel();
        // The model is read before this check, so a null property still causes one SystemInfo
        // call.
        if (property == null) {
            Log.e(this.tag, "Argument error.(" + property + ")");
            return -1;
        }
        // A null usbConnection means the session has been closed. No setting is attempted after
        // that.
        if (this.uvcControl.usbConnection == null) {
            Log.e(this.tag, "Already camera control is closed.");
            return -1;
        }
        // Validation runs before any device write, so a rejected property leaves the camera
        // unchanged.
        if (!this.validate(property)) {
            Log.e(this.tag, "Invalid CameraProperty.");
            return -1;
        }
        // "Standalone" breaks out of the switch and reaches the final return -1 without touching
        // the device.
        switch (model) {
            case "Standalone":
                break;
            case "Interface":
                if (this.uvcControl == null) {
                    Log.w(this.tag, "Can not use uvc control.");
                    return 0;
                }

                // The exposure mode is written before the exposure time. The device refuses a time
                // while its mode reads 8, so switching to manual first lets the time write
                // succeed.
                try {
                    this.uvcControl.setResolution(property.getCaptureSize()[0], property.getCaptureSize()[1]);
                    this.uvcControl.setFrameRate(property.getCaptureFps());

                    this.uvcControl.setExposureMode(property.getExposureMode());
                    switch (property.getExposureMode()) {
                        case "auto":
                            // 露出設定モードの変更で必要な操作は何もなし
                            break;
                        case "manual":
                            // Step s uses exposureTimes[s + 5], whatever the device's own
                            // minimum step. For example, step 0 gives index 5, an exposure time
                            // of 166.
                            if (property.getExposureStep() - minIndex < this.exposureTimes.length) {
                                // For example, step -5 reads index 0, a time of 11, and step 5
                                // reads index 10, a time of 1991.
                                int exposureTime = this.exposureTimes[property.getExposureStep() - minIndex];
                                // A missing device is turned into an IOException, so the whole
                                // call returns -1.
                                if (this.uvcControl.uvcDevice == null) {throw new IOException();}
                                try {
                                    // The exposure info is refreshed before its min and max are
                                    // read, so the range check uses current device limits.
                                    this.uvcControl.uvcDevice.updateExposureTimeInfo();
                                    int exposureTimeMin = (int) this.uvcControl.uvcDevice.getExposureTimeMin();
                                    int exposureTimeMax = (int) this.uvcControl.uvcDevice.getExposureTimeMax();
                                    this.uvcControl.uvcDevice.checkCameraTerminalControl(UvcDevice.CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE);
                                    // 自動露出モード(8)の間は露出時間を設定できない
                                    if (8 == (int) this.uvcControl.uvcDevice.getExposureMode()) {
                                        Log.e(this.uvcControl.logTag, "Can not set exposure. Because exposure mode is auto.");
                                    } else if (exposureTimeMin <= exposureTime && exposureTime <= exposureTimeMax) {
                                        this.uvcControl.uvcDevice.setExposureTime(exposureTime);
                                    } else {
                                        Log.e(this.uvcControl.logTag, "Argument error.(" + exposureTime + ")");
                                    }
                                } catch (LibraryException ex) {
                                    // A LibraryException is rethrown as IOException, which skips
                                    // brightness, sharpness, white balance, power line frequency
                                    // and pixel format.
                                    ex.printStackTrace();
                                    throw new IOException();
                                }
                            } else {
                                Log.e(this.tag, "setExposureStep error.");
                            }
                            break;
                    }

                    // 明るさ
                    int brightness = property.getBrightness();
                    if (this.uvcControl.uvcDevice == null) {throw new IOException();}
                    try {
                        // Follows the exposure pattern: refresh the info, read the limits, confirm
                        // the control exists, then write only inside [min, max]. An out-of-range
                        // value is logged, not treated as failure.
                        this.uvcControl.uvcDevice.updateBrightnessInfo();
                        int brightnessMin = (int) this.uvcControl.uvcDevice.getBrightnessMin();
                        int brightnessMax = (int) this.uvcControl.uvcDevice.getBrightnessMax();
                        this.uvcControl.uvcDevice.checkProcessingUnitControl(UvcDevice.ProcessingUnitControl.BRIGHTNESS);
                        if (brightnessMin <= brightness && brightness <= brightnessMax) {
                            this.uvcControl.uvcDevice.setBrightness(brightness);
                        } else {
                            Log.e(this.uvcControl.logTag, "Argument error.(" + brightness + ")");
                        }
                    } catch (LibraryException ex) {
                        ex.printStackTrace();
                        throw new IOException();
                    }

                    // シャープネス
                    int sharpness = property.getSharpness();
                    if (this.uvcControl.uvcDevice == null) {throw new IOException();}
                    try {
                        // Same refresh, limit and support check as brightness; an out-of-range
                        // value is logged and skipped.
                        this.uvcControl.uvcDevice.updateSharpnessInfo();
                        int sharpnessMin = (int) this.uvcControl.uvcDevice.getSharpnessMin();
                        int sharpnessMax = (int) this.uvcControl.uvcDevice.getSharpnessMax();
                        this.uvcControl.uvcDevice.checkProcessingUnitControl(UvcDevice.ProcessingUnitControl.SHARPNESS);
                        if (sharpnessMin <= sharpness && sharpness <= sharpnessMax) {
                            this.uvcControl.uvcDevice.setSharpness(sharpness);
                        } else {
                            Log.e(this.uvcControl.logTag, "Argument error.(" + sharpness + ")");
                        }
                    } catch (LibraryException ex) {
                        ex.printStackTrace();
                        throw new IOException();
                    }

                    // ホワイトバランスモード
                    this.uvcControl.setWhiteBalanceMode(property.getWhiteBalanceMode());
                    // "auto" needs nothing beyond the mode write. "manual" sends the property's
                    // own temperature, and each preset sends a fixed temperature.
                    switch (property.getWhiteBalanceMode()) {
                        case "auto":
                            break;
                        case "manual":
                            this.uvcControl.setWhiteBalanceTemperature(property.getWhiteBalanceTemperature());
                            break;
                        case "incandescent":
                        case "twilight":
                        case "fluorescent":
                        case "daylight":
                        case "cloudy-daylight":
                            // The 0 start value is always overwritten, because the outer cases
                            // admit only the five presets. For example, "daylight" sends 5500.
                            int whiteBalanceValue = 0;
                            switch (property.getWhiteBalanceMode()) {
                                case "incandescent":
                                    whiteBalanceValue = 3200;
                                    break;
                                case "twilight":
                                    whiteBalanceValue = 3500;
                                    break;
                                case "fluorescent":
                                    whiteBalanceValue = 4200;
                                    break;
                                case "daylight":
                                    whiteBalanceValue = 5500;
                                    break;
                                case "cloudy-daylight":
                                    whiteBalanceValue = 6000;
                                    break;
                            }
                            this.uvcControl.setWhiteBalanceTemperature(whiteBalanceValue);
                            break;
                    }

                    // 光源周波数
                    if (this.uvcControl.uvcDevice == null) {throw new IOException();}
                    // Only this step swallows a LibraryException and carries on to the pixel format.
                    // As in UVC, "50Hz" is sent as 1 and "60Hz" as 2.
                    try {
                        // An unmatched string sends nothing, but validate has already limited the
                        // mode to these two values.
                        switch (property.getPowerLineFrequencyControlMode()) {
                            case "50Hz":
                                this.uvcControl.uvcDevice.setPowerLineFrequency(1L);
                                break;
                            case "60Hz":
                                this.uvcControl.uvcDevice.setPowerLineFrequency(2L);
                                break;
                        }
                    } catch (LibraryException ex) {
                        ex.printStackTrace();
                    }

                    // キャプチャする画像のフォーマット (キャプチャ中は変更できない)
                    String captureDataFormat = property.getCaptureDataFormat();
                    // The format is only stored in uvcControl.pixelFormat here. A different format
                    // during capture is logged and ignored, and the call still returns 0.
                    if (this.uvcControl.isCapturing() && !captureDataFormat.equals(this.uvcControl.pixelFormat)) {
                        Log.e(this.uvcControl.logTag, "Can not set property. Because capture started.");
                    } else {
                        this.uvcControl.pixelFormat = captureDataFormat;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Settings written before the failing step stay applied. For example, a
                    // LibraryException in the sharpness step leaves the new resolution, frame
                    // rate, exposure and brightness in place.
                    return -1;
                }
                // Success means no step threw; out-of-range values that were skipped along the way
                // do not change this result.
                return 0;
            default:
                Log.w(this.tag, "Unknown model.");
                return -1;
        }
        return -1;
    }

    /**
     * サポートされているキャプチャ情報を取得する
     *
     * @return キャプチャ情報 (例: {幅, 高さ, フレームレート})
     */
    final List<int[]> getSupportedCaptureSizes() {
        // The list is chosen by the system model: only "Interface" can return one, and every other
        // path returns null.
        switch (SystemInfo.getModel()) {
            case "Standalone":
                // サポート対象外
                return null;
            case "Interface":
                // Scans the known camera models for one whose vendor and product ids both equal
                // the connected USB device's, and returns the first match's resolutions.
                for (UvcCamera.UvcCameraModel models : UvcCamera.UvcCameraModel.values()) {
                    if (models.vendorId == this.uvcControl.usbDevice.getVendorId()) {
                        if (models.productId == this.uvcControl.usbDevice.getProductId()) {
                            return models.resolutions;
                        }
                    }
                }
                return null;
            default:
                Log.w(this.tag, "Unknown model.");
                return null;
        }
    }

    /**
     * 任意のインスタンスを破棄
     *
     * @param ts finalizeするインスタンス
     */
    final void releaseDevice(CameraDevice ts) {
        String model = SystemInfo.getModel();
        // A null argument is logged and returned at once, so no session is closed.
        if (ts == null) {
            Log.e(this.tag, "Argument error.(" + ts + ")");
            return;
        }
        switch (model) {
            case "Standalone":
                // サポート対象外
                return;
            // "Unknown" is accepted here as well as "Interface", unlike the other methods, which
            // reject it.
            case "Interface":
            case "Unknown":
                break;
            default: {
                Log.w(this.tag, "Unknown model.");
                return;
            }
        }
        try {
            // セッションに登録されているインスタンスのうち、自分自身を破棄する
            this.uvcControl.closeSession(this, false);
            ts.finalize();
        } catch (Throwable throwable) {
            // Any Throwable from either call, including one from finalize, is printed and not
            // rethrown, so callers cannot tell whether the release succeeded.
            throwable.printStackTrace();
        }
    }

    /**
     * 現在の設定値を取得
     *
     * @return 現在適用されている設定値
     */
    final CameraProperty getProperty() {
        // Unlike applyProperty, this method does not check the system model or usbConnection
        // before reading.
        if (this.uvcControl == null) {
            Log.w(this.tag, "Can not use uvc control.");
            return null;
        }

        try {
            // Values are collected into a fresh CameraProperty tied to this controller. The
            // current device state is copied in field by field.
            CameraProperty readValues = new CameraProperty(this);

            // キャプチャ解像度
            readValues.setCaptureSize(this.uvcControl.getResolution()[0], this.uvcControl.getResolution()[1]);

            // フレームレート
            readValues.setCaptureFps(this.uvcControl.captureSettings[2]);

            // 露出設定
            switch (this.uvcControl.getExposureMode()) {
                // "auto" and any unrecognised mode report the default step, because exposure time
                // has no meaning outside manual mode.
                case "auto":
                default:
                    // この状態だと露出設定が使えないので無条件に0にする
                    readValues.setExposureStep(this.defaultValue);
                    break;
                case "manual":
                    // 露出設定
                    readValues.setExposureStep(this.toExposureStep(this.uvcControl.getExposure()));
                    break;
            }

            // 露出設定の最小値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            // The step limits come from the device's time limits through the same mapping. For
            // example, a device maximum of 5000 exceeds 1991 and becomes step 5.
            readValues.exposureStepMin = this.toExposureStep((int)this.uvcControl.uvcDevice.getExposureTimeMin());

            // 露出設定の最大値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            readValues.exposureStepMax = this.toExposureStep((int)this.uvcControl.uvcDevice.getExposureTimeMax()) ;

            // 露出設定モード
            readValues.setExposureMode(this.uvcControl.getExposureMode());

            // 明るさ
            readValues.setBrightness(this.uvcControl.getBrightness());

            // 明るさ設定の最小値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            // Limit fields are assigned directly, bypassing setters. They are the bounds that
            // validate later checks brightness against.
            readValues.brightnessMin = (int)this.uvcControl.uvcDevice.getBrightnessMin();

            // 明るさ設定の最大値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            readValues.brightnessMax = (int)this.uvcControl.uvcDevice.getBrightnessMax();

            // シャープネス
            readValues.setSharpness(this.uvcControl.getSharpness());

            // シャープネス設定の最小値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            readValues.sharpnessMin = (int)this.uvcControl.uvcDevice.getSharpnessMin();

            // シャープネス設定の最大値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            readValues.sharpnessMax = (int)this.uvcControl.uvcDevice.getSharpnessMax();

            // ホワイトバランス
            switch (this.uvcControl.getWhiteBalanceMode()) {
                // Manual and preset modes report uvcControl's white balance value. Any other mode,
                // such as auto, reads the temperature straight from the device.
                case "manual":
                case "incandescent":
                case "twilight":
                case "fluorescent":
                case "daylight":
                case "cloudy-daylight":
                    readValues.setWhiteBalanceTemperature(this.uvcControl.getWhiteBalance());
                    break;
                default:
                    if (this.uvcControl.uvcDevice == null) {throw new IOException();}
                    readValues.setWhiteBalanceTemperature((int)this.uvcControl.uvcDevice.getWhiteBalanceTemperature());
                    break;
            }

            // ホワイトバランス設定の最小値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            readValues.whiteBalanceTemperatureMin = (int)this.uvcControl.uvcDevice.getWhiteBalanceTemperatureMin();

            // ホワイトバランス設定の最大値
            if (this.uvcControl.uvcDevice == null) {throw new IOException();}
            readValues.whiteBalanceTemperatureMax = (int)this.uvcControl.uvcDevice.getWhiteBalanceTemperatureMax();

            // ホワイトバランスモード
            readValues.setWhiteBalanceMode(this.uvcControl.getWhiteBalanceMode());

            // 光源周波数
            readValues.setPowerLineFrequencyControlMode(this.uvcControl.getPowerLineFrequency());

            // キャプチャする画像のフォーマット
            readValues.setCaptureDataFormat(this.uvcControl.pixelFormat);

            // Every uvcDevice read is guarded by a null check, so a missing device yields null
            // rather than a partly filled property.
            return readValues;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * デバイスが対応しているかチェック
     * @return true:サポートされている、false:サポートされていない
     */
    public final boolean isSupportedDevice() {
        // Returns true only for the "Interface" model combined with one of two listed product
        // names. Every other product name, known or not, returns false.
        switch (SystemInfo.getModel()) {
            case "Standalone":
                return false;
            case "Interface":
                switch (SystemInfo.getProductName()) {
                    case "BT-35E":
                    case "BT-45C":
                        return true;
                    case "BT-30C":
                    case "BT-40":
                    case "Debug device":
                        return false;
                    default:
                        Log.w(this.tag, "Unknown product name.");
                        return false;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                return false;
        }
    }

    /**
     * Packs the stop sequence as a Runnable so it can run on a thread other than the caller's. It
     * reads uvcControl through the controller it was given.
     */
    static final class StopCaptureRunnable implements Runnable {
        final CameraController controller;

        StopCaptureRunnable(CameraController controller) {
            this.controller = controller;
        }

        @Override
        public final void run() {
            // Recording is stopped first, then preview, then capture, so the streams that depend
            // on capture end before capture itself stops.
            this.controller.uvcControl.stopRecording(false);

            this.controller.uvcControl.stopPreview();

            this.controller.uvcControl.stopCapture();
        }
    }
}
