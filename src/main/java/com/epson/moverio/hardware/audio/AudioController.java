package com.epson.moverio.hardware.audio;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.system.SystemInfo;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every operation first switches on SystemInfo.getModel(). For "Interface" it also switches on the
 * product name and talks to the device through text commands over the USB CDC link.
 */
final class AudioController {
	final String logTag = this.getClass().getSimpleName();

	/* ************************************** Private value and groups ********************************************* */
	private final int lowestVolumeLimit = 0;
	private final int unsetVolumeLimit = -1;

	private Context context = null;
	private SystemInfo systemInfo = null;
    UsbCdcControl link = null;

    /**
     * This starts as OFF, so BT-30C reports a maximum of 33 until the limit mode is set to ON.
     */
    int limitState = AudioManager.VOLUME_LIMIT_MODE_OFF;
    /**
     * Once true, open() throws, so a released instance cannot reconnect and a new AudioManager is
     * needed.
     */
    boolean released = false;

    /**
     * Constructor
     * @param context Context of current.
     */
	AudioController(Context context) {
		super();
		this.context = context;
		this.systemInfo = new SystemInfo(this.context);
		this.link = SystemInfo.getDisplayManager();
		// The matching unregisterReceiver call is made from AudioManager.release.
		this.link.registerReceiver(this);
	}

	/**
	 * <p>Return maximum value which can control the volume.</p>
	 *
	 * @return Maximum value which can control the volume, or -1.
	 */
	protected final int getVolumeMax() {
		int result = -1;

        /* Judge from model name. */
        switch (SystemInfo.getModel()) {
            case "Standalone":
                // "Standalone" reports a fixed 0..15 range without any link. getVolume and
                // setVolume, however, return -1 on that model.
                result = 15;
                break;
            case "Interface":
                if (UsbCdcControl.isOpened(this)) {
                    switch (SystemInfo.getProductName()) {
                        case "BT-35E":
                            result = 15;
                            break;
                        case "BT-30C":
                            /* The range depends on the volume limit mode. */
                            if (AudioManager.VOLUME_LIMIT_MODE_OFF == limitState) {
                                result = 33;
                            } else {
                                result = 20;
                            }
                            break;
                        case "BT-40":
                        case "BT-45C":
                        case "Debug device":
                            // BT-45C passes isAudioManagerSupported and can be opened, yet it
                            // still reports -1 here.
                            break;
                        default:
                            break;
                    }
                /* Not opened link. */
                } else {
                    Log.e(this.logTag, "Not execute AudioManager#open yet.");
                }
                break;
            case "Unknown":
            default:
                Log.e(this.logTag, "Unknown model.");
                break;
        }

		return result;
	}

	/**
	 * <p>Return minimum value which can control the volume.</p>
	 *
	 * @return Minimum value which can control the volume, or -1.
	 */
	protected final int getVolumeMin() {
		int result = -1;

        /* Judge from model name. */
        switch (SystemInfo.getModel()) {
            case "Standalone":
                result = 0;
                break;
            case "Interface":
                if (UsbCdcControl.isOpened(this)) {
                    switch (SystemInfo.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                            result = 0;
                            break;
                        case "BT-40":
                        case "BT-45C":
                        case "Debug device":
                            break;
                        default:
                            break;
                    }
                /* Not opened link. */
                } else {
                    Log.e(this.logTag, "Not execute AudioManager#open yet.");
                }
                break;
            case "Unknown":
            default:
                Log.e(this.logTag, "Unknown model.");
                break;
        }

		return result;
	}

	/**
	 * <p>Gets the current volume. Value is between getVolumeMin() and getVolumeMax().</p>
	 *
	 * @return Current volume, or -1.
	 */
	protected final int getVolume() {
		int result = -1;

		/* Judge from model name. */
		switch (SystemInfo.getModel()) {
			case "Standalone":
				break;
			case "Interface":
				if (UsbCdcControl.isOpened(this)) {
					String cmd = "getvol";
					String str = this.link.sendCommand(cmd);
					// Replies containing "NG 0" to "NG 4" are treated as failures before any
					// parsing.
					if (null != str && !str.contains("NG 0") && !str.contains("NG 1") && !str.contains("NG 2") && !str.contains("NG 3") && !str.contains("NG 4")) {
						// The anchors require the whole reply to be an optional minus sign
						// followed by digits. For example, "12" is accepted and "12 OK" is not.
						Pattern pattern = Pattern.compile("^-?[0-9]+$");
						Matcher matcher = pattern.matcher(str);

						/* Regular type of integer. */
						if (matcher.find()) {
							result = Integer.parseInt(str);
							// Each bound call checks the model and link again. For BT-30C with the
							// limit ON, a reply of 25 is outside 0..20 and becomes -1.
							if ((getVolumeMin() <= result) && (result <= getVolumeMax())) {

							} else {
								Log.w(this.logTag, "Unknown volume value.");
								result = -1;
							}
							/* Except ex: ERROR */
						} else {
							Log.w(this.logTag, "\"" + cmd + "\"is failed. [" + str + "]");
						}
						/* NG X ... */
					} else {
						Log.w(this.logTag, "\"" + cmd + "\"is failed. [" + str + "]");
					}
					/* Not opened link. */
				} else {
					Log.e(this.logTag, "Not execute AudioManager#open yet.");
				}
				break;
			case "Unknown":
			default:
				Log.e(this.logTag, "Unknown model.");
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
	protected final int setVolume(int volume) {
		int result = -1;

		/* Volume number confirmation process. */
		if ((volume < getVolumeMin()) || (getVolumeMax() < volume)) {
			Log.e(this.logTag, "Argument error.(" + volume + ")");
		/* Execute process. */
		} else {
			/* Judge from model name. */
			switch (SystemInfo.getModel()) {
				case "Standalone":
					break;
				case "Interface":
					if (UsbCdcControl.isOpened(this)) {
						// For example, a volume of 12 is sent as "setvol 12".
						String cmd = String.format("setvol %d", volume);
						String str = this.link.sendCommand(cmd);
						if (null != str && str.contains("OK")) {
							result = 0;
						} else {
							result = -1;
							Log.w(this.logTag, "\"" + cmd + "\"is failed. [" + str + "]");
						}
						/* Not opened link. */
					} else {
						Log.e(this.logTag, "Not execute AudioManager#open yet.");
					}
					break;
				case "Unknown":
				default:
					Log.e(this.logTag, "Unknown model.");
					break;
			}
		}

		return result;
	}

    /**
     * <p>Link opened.</p>
     *
     * @throws IOException Already released, unsupported model or unknown model.
     */
    protected final void open() throws IOException {
		/* Judge from model name. */
		switch (SystemInfo.getModel()) {
			case "Standalone":
				break;
			case "Interface":
                // The released flag is checked before product support, so a released instance
                // throws even on a supported product.
                if (this.released) {
                    throw new IOException("Already released. Must create new instance.");
                } else if (!this.isAudioManagerSupported()) {
                    throw new IOException("AudioManager unsupported model.");
                } else {
                    // Only supported products reach this call, so the link is never opened for
                    // BT-40 or "Debug device".
                    this.link.openDevice(this);
                }
                break;
			case "Unknown":
			default:
				Log.e(this.logTag, "Unknown model.");
                // An unknown model both logs and throws, with no message in the exception.
                throw new IOException();
		}
        return;
    }
    /* ************************************** Package API ********************************************* */
    /**
     * <p>Supported volume control of AudioManager or not.</p>
     *
     * @return {@code true} if supported, otherwise {@code false}.
     */
    protected final boolean isAudioManagerSupported() {
        // This method does not use the link, which is why open() can call it before the device is
        // opened.
        boolean result = false;

        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            case "Interface":
                switch (SystemInfo.getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                    case "BT-45C":
                        result = true;
                        break;
                    case "BT-40":
                    case "Debug device":
                        result = false;
                        break;
                    default:
                        Log.w(this.logTag, "Unknown product name.");
                        result = false;
                        break;
                }
                break;
            case "Unknown":
            default:
                Log.e(this.logTag, "Unknown model.");
                break;
        }

        return result;
    }
}
