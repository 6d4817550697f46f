package com.epson.moverio.hardware.audio;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.system.SystemInfo;

import java.io.IOException;

/**
 * <p>This class provides the audio device control.</p>
 */
public class AudioManager {
    private final String logTag = this.getClass().getSimpleName();

    private Context context = null;
    private AudioController controller = null;
    private final int resultSuccess;
    private final int resultFailure;

    /* ************************************** Public static variable ********************************************* */
    /**
     * <p>Volume limit mode ON.</p>
     *
     * @see #getVolumeLimitMode()
     */
    public static final int VOLUME_LIMIT_MODE_ON  = 0x0000;
    /**
     * <p>Volume limit mode OFF.</p>
     *
     * @see AudioManager#getVolumeLimitMode()
     */
    public static final int VOLUME_LIMIT_MODE_OFF = 0x0001;
    /**
     * <p>Volume limit mode is not known.</p>
     *
     * @see #getVolumeLimitMode()
     */
    public static final int VOLUME_LIMIT_MODE_UNKNOWN = -1;

    /* ************************************** Public API ********************************************* */
    /**
     * <p>Set a context by the argument, instantiate the AudioManager class.</p>
     *
     * @param context Context of current. For example, an activity.
     */
    public AudioManager(Context context) {
        super();
        this.resultSuccess = 0;
        this.resultFailure = -1;
        this.context = context;
        // Creating the controller registers it with the device link, and release() is what
        // unregisters it, so each instance should end with release().
        this.controller = new AudioController(this.context);
    }

    /**
     * <p>Closes the communication opened by {@link #open()}.</p>
     */
    public void close() {
        // Only the "Interface" model holds a device link to close. "Standalone" does nothing, and
        // any other model logs and returns.
        /* Judge from model name. */
        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            case "Interface":
                controller.link.closeDevice(controller);
                break;
            case "Unknown":
            default:
                Log.e(controller.logTag, "Unknown model.");
                return;
        }
        return;
    }

    /**
     * <p>Return maximum value which can control the volume.</p>
     *
     * @return Maximum value which can control the volume, or -1.
     */
    public int getVolumeMax() {
        return this.controller.getVolumeMax();
    }

    /**
     * <p>Return minimum value which can control the volume.</p>
     *
     * @return Minimum value which can control the volume, or -1.
     */
    public int getVolumeMin() {
        return this.controller.getVolumeMin();
    }

    /**
     * <p>Gets the current volume. Value is between getVolumeMin() and getVolumeMax().</p>
     *
     * @return Current volume, or -1.
     */
    public int getVolume() {
        return this.controller.getVolume();
    }

    /**
     * <p>Gets volume limit mode value.</p><br>
     * <p><ul><li>Remarks: Returns the value managed in SDK. Actual value may not be correct.</ul></p>
     *
     * @return Latest setting value, or -1.
     */
    @Deprecated
    public int getVolumeLimitMode() {
        // -1 equals VOLUME_LIMIT_MODE_UNKNOWN. It is returned for every model except "Interface"
        // and whenever the link is not opened.
        int result = -1;

        /* Judge from model name. */
        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            case "Interface":
                if (UsbCdcControl.isOpened(controller)) {
                    Log.w(controller.logTag, "Returns the limit state managed in SDK. So, value may not be correct.");
                    // limitState holds the mode last written by setVolumeLimitMode, starting at
                    // VOLUME_LIMIT_MODE_OFF. The device is never queried, so after a reconnect or
                    // a change made elsewhere this can differ from the hardware.
                    result = controller.limitState;
                /* Not opened link. */
                } else {
                    Log.e(controller.logTag, "Not execute AudioManager#open yet.");
                }
                break;
            case "Unknown":
            default:
                Log.e(controller.logTag, "Unknown model.");
                break;
        }

        return result;
    }

    /**
     * <p>Set the current volume by the argument. Use to it when you change the volume.</p>
     *
     * @param volume Volume to set.
     * @return 0 if succeeded, otherwise -1.
     */
    public int setVolume(int volume) {
        return this.controller.setVolume(volume);
    }

    /**
     * <p>Set volume limit mode value explicitly.</p>
     *
     * @param volumeLimitMode Volume limit mode to set. {@link #VOLUME_LIMIT_MODE_OFF} or {@link #VOLUME_LIMIT_MODE_ON}.
     * @return 0 if succeeded, otherwise -1.
     */
    public int setVolumeLimitMode(int volumeLimitMode) {
        // The result stays -1 unless a device reply containing "OK" is received, so "Standalone",
        // closed links and other products all report failure.
        int result = -1;

        /* Value confirm. */
        if ((VOLUME_LIMIT_MODE_ON == volumeLimitMode) || (VOLUME_LIMIT_MODE_OFF == volumeLimitMode)) {
            /* Judge from model name. */
            switch (SystemInfo.getModel()) {
                case "Standalone":
                    break;
                case "Interface":
                    if (UsbCdcControl.isOpened(controller)) {
                        String productName = SystemInfo.getProductName();
                        switch (productName) {
                            // Only this product accepts the limit command. ON is sent as
                            // "enableLoud Stop" and OFF as "enableLoud Go".
                            case "BT-30C": {
                                String state = null;
                                if (VOLUME_LIMIT_MODE_ON == volumeLimitMode) {
                                    // limitState changes only once the reply holds "OK".
                                    // getVolumeMax reads it to choose a maximum of 20 or 33 for
                                    // this product.
                                    state = "Stop";
                                } else if (VOLUME_LIMIT_MODE_OFF == volumeLimitMode) {
                                    state = "Go";
                                } else {
                                    Log.e(controller.logTag, "Argument error.(" + volumeLimitMode + ")");
                                }
                                if (null != state) {
                                    String cmd = String.format("enableLoud %s", state);
                                    String str = controller.link.sendCommand(cmd);
                                    // A null reply counts as failure. Any reply containing "OK"
                                    // anywhere counts as success.
                                    if (null != str && str.contains("OK")) {
                                        controller.limitState = volumeLimitMode;
                                        result = 0;
                                    } else {
                                        Log.w(controller.logTag, "\"" + cmd + "\"is failed. [" + str + "]");
                                    }
                                }
                                break;
                            }
                            case "BT-35E":
                            case "BT-40":
                            case "BT-45C":
                            case "Debug device":
                                Log.w(controller.logTag, "Not supported product (" + productName + ").");
                                break;
                            default:
                                Log.w(controller.logTag, "Not supported product (" + productName + ").");
                                break;
                        }
                    /* Not opened link. */
                    } else {
                        Log.e(controller.logTag, "Not execute AudioManager#open yet.");
                    }
                    break;
                case "Unknown":
                default:
                    Log.e(controller.logTag, "Unknown model.");
                    break;
            }

        /* Argument error. */
        } else {
            Log.e(controller.logTag, "Argument error.(" + volumeLimitMode + ")");
        }

        return result;
    }

    /**
     * <p>Opens for communication.</p>
     *
     * @throws IOException Already released, unsupported model or unknown model.
     * @see #close()
     */
    public void open() throws IOException {
        // On "Standalone" this returns without opening anything. On "Interface" it throws after
        // release() or for products outside the supported list.
        this.controller.open();
        return;
    }

    /**
     * <p>Supported volume control of AudioManager or not.</p>
     *
     * @return {@code true} if supported, otherwise {@code false}.
     * @see #isVolumeControlSupported()
     */
    public boolean isAudioManagerSupported() {
        // This answer depends only on model and product name and does not need an opened link, so
        // it can be checked before open().
        return this.controller.isAudioManagerSupported();
    }

    /**
     * <p>Supported volume control or not.</p>
     *
     * @return {@code true} if supported, otherwise {@code false}.
     * @see #isAudioManagerSupported()
     */
    public boolean isVolumeControlSupported() {
        boolean result = false;

        /* Judge from model name. */
        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            case "Interface":
                // This needs an opened link, so before open() it returns false even for BT-35E or
                // BT-30C.
                if (UsbCdcControl.isOpened(controller)) {
                    switch (SystemInfo.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                            result = true;
                            break;
                        case "BT-40":
                        case "BT-45C":
                        case "Debug device":
                            break;
                        default:
                            Log.w(controller.logTag, "Unknown product name.");
                            break;
                    }
                /* Not opened link. */
                } else {
                    Log.e(controller.logTag, "Not execute AudioManager#open yet.");
                }
                break;
            case "Unknown":
            default:
                Log.e(controller.logTag, "Unknown model.");
                break;
        }

        return result;
    }

    /**
     * <p>Supported volume limit mode control or not.</p>
     *
     * @return {@code true} if supported, otherwise {@code false}.
     * @see #isAudioManagerSupported()
     */
    public boolean isVolumeLimitModeControlSupported() {
        boolean result = false;

        /* Judge from model name. */
        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            case "Interface":
                // Among the listed products only BT-30C accepts "enableLoud". A closed link also
                // yields false here.
                if (UsbCdcControl.isOpened(controller)) {
                    switch (SystemInfo.getProductName()) {
                        case "BT-30C":
                            result = true;
                            break;
                        case "BT-35E":
                        case "BT-40":
                        case "BT-45C":
                        case "Debug device":
                            break;
                        default:
                            Log.w(controller.logTag, "Unknown product name.");
                            break;
                    }
                /* Not opened link. */
                } else {
                    Log.e(controller.logTag, "Not execute AudioManager#open yet.");
                }
                break;
            case "Unknown":
            default:
                Log.e(controller.logTag, "Unknown model.");
                break;
        }

        return result;
    }

    /**
     * <p>Release communication resources. The instance cannot be opened again afterwards.</p>
     *
     * @see #open()
     */
    public void release() {
        /* Judge from model name. */
        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            // Unlike close(), "Unknown" is handled here too, so the receiver registered by the
            // constructor is removed. Marking the instance released makes later open() calls
            // throw.
            case "Interface":
            case "Unknown":
                controller.link.release(controller);
                controller.released = true;
                break;
            default:
                Log.w(controller.logTag, "Unknown model.");
                return;
        }
        return;
    }
}
