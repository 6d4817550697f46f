package com.epson.moverio.hardware.display;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.system.SystemInfo;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Holds DisplayManager's USB CDC link and released flag, and runs the value commands that several
 * DisplayManager methods share. Every operation first switches on SystemInfo.getModel().
 */
final class DisplayController {
	final String logTag = this.getClass().getSimpleName();

	private final int brightnessMin = 0;
	private final int brightnessMax = 20;
	/** getbright reports this value on BT-35E while the brightness mode is automatic. */
	private final int autoBrightnessValue = 50;

	/**
	 * Display distances that setdisplaydistance takes, by product. The step is the index into
	 * values.
	 */
	enum ShiftStep {
		BT40("BT-40", new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8}),
		BT45C("BT-45C", new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8}),
		DEBUG("Debug device", new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8});

		final String productName;
		final Integer[] values;

		ShiftStep(String productName, Integer[] values) {
			this.productName = productName;
			this.values = values;
		}
	}

	private Context context = null;
	private SystemInfo systemInfo = null;
	UsbCdcControl usbControl = null;
	/**
	 * Once true, open() throws, so a released instance cannot reconnect.
	 */
	boolean released = false;

	DisplayController(Context context) {
		this.context = context;
		this.systemInfo = new SystemInfo(this.context);
		this.usbControl = SystemInfo.getDisplayManager();
		// The matching release call is made from DisplayManager.release.
		this.usbControl.registerReceiver(this);
	}

	final boolean isDisplayManagerSupported() {
		boolean result = false;
		switch (SystemInfo.getModel()) {
			case "Interface":
				switch (SystemInfo.getProductName()) {
					case "BT-35E":
					case "BT-30C":
					case "BT-40":
					case "BT-45C":
					case "Debug device":
						result = true;
						break;
					default:
						Log.w(this.logTag, "Unknown product name.");
						break;
				}
				break;
			case "Standalone":
				break;
			default:
				Log.e(this.logTag, "Unknown model.");
				break;
		}
		return result;
	}

	final int getBrightnessMin() {
		return isDisplayManagerSupported() ? brightnessMin : -1;
	}

	final int getBrightnessMax() {
		return isDisplayManagerSupported() ? brightnessMax : -1;
	}

	/**
	 * @return DisplayManager.BRIGHTNESS_MODE_MANUAL or BRIGHTNESS_MODE_AUTOMATIC, or -1.
	 */
	final int getBrightnessMode() {
		Integer[] modes = {DisplayManager.BRIGHTNESS_MODE_MANUAL, DisplayManager.BRIGHTNESS_MODE_AUTOMATIC};
		switch (SystemInfo.getProductName()) {
			case "BT-40":
			case "BT-45C":
			case "Debug device":
				return queryValue(modes, "getautobright");
			case "BT-35E": {
				String str = query("getbright");
				if (null == str) {
					return -1;
				}
				return autoBrightnessValue == Integer.parseInt(str)
						? DisplayManager.BRIGHTNESS_MODE_AUTOMATIC : DisplayManager.BRIGHTNESS_MODE_MANUAL;
			}
			default:
				return -1;
		}
	}

	/**
	 * Sends format with value when value is one of allowed.
	 *
	 * @return 0 when the reply holds OK, otherwise -1.
	 */
	final int setValue(int value, Integer[] allowed, String format) {
		if (!Arrays.asList(allowed).contains(value)) {
			Log.e(this.logTag, "Argument error.(" + value + ")");
			return -1;
		}
		if (!isLinkOpened()) {
			return -1;
		}
		String cmd = String.format(format, value);
		String str = this.usbControl.sendCommand(cmd);
		if (null == str || !str.contains("OK")) {
			Log.w(this.logTag, "\"" + cmd + "\"is failed. [" + str + "]");
			return -1;
		}
		return 0;
	}

	/**
	 * Sends command and reads its reply as an integer.
	 *
	 * @return The value when it is one of allowed, otherwise -1.
	 */
	final int queryValue(Integer[] allowed, String command) {
		String str = query(command);
		if (null == str) {
			return -1;
		}
		int value = Integer.parseInt(str);
		if (!Arrays.asList(allowed).contains(value)) {
			Log.w(this.logTag, "Unknown value. [" + str + "]");
			return -1;
		}
		return value;
	}

	final int getScreenHorizontalShiftStepMin() {
		return null == currentShiftStep() ? -1 : 0;
	}

	final int getScreenHorizontalShiftStepMax() {
		ShiftStep s = currentShiftStep();
		return null == s ? -1 : s.values.length - 1;
	}

	private ShiftStep currentShiftStep() {
		String productName = SystemInfo.getProductName();
		for (ShiftStep s : ShiftStep.values()) {
			if (s.productName.equals(productName)) {
				return s;
			}
		}
		return null;
	}

	/** The model is Interface and DisplayManager#open has opened the link. */
	private boolean isLinkOpened() {
		if (!"Interface".equals(SystemInfo.getModel())) {
			Log.e(this.logTag, "Unknown model.");
			return false;
		}
		if (!UsbCdcControl.isOpened(this)) {
			Log.e(this.logTag, "Not execute DisplayManager#open yet.");
			return false;
		}
		return true;
	}

	/**
	 * Sends command and returns its reply when that is a whole integer; null for a closed link, no
	 * reply, an NG code or other text.
	 */
	private String query(String command) {
		if (!isLinkOpened()) {
			return null;
		}
		String str = this.usbControl.sendCommand(command);
		if (str == null || str.contains("NG 0") || str.contains("NG 1") || str.contains("NG 2")
				|| str.contains("NG 3") || str.contains("NG 4") || !Pattern.compile("^-?[0-9]+$").matcher(str).find()) {
			Log.w(this.logTag, "\"" + command + "\"is failed. [" + str + "]");
			return null;
		}
		return str;
	}
}
