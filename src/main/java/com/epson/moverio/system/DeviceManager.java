package com.epson.moverio.system;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;

import java.io.IOException;
import java.util.Timer;

/**
 *
 * Manages the state and information of the attached headset.
 *
 */
public class DeviceManager
{
	/**
	 * headset display L device id.
	 */
	public static final int DEVICE_ID_HEADSET_DISPLAY_L = 0;
	/**
	 * headset display R device id.
	 */
	public static final int DEVICE_ID_HEADSET_DISPLAY_R = 1;
	/**
	 * headset processor device id.
	 */
	public static final int DEVICE_ID_HEADSET_PROCESSOR = 2;

	/**
	 * unknown headset status.
	 */
	public final static int HEADSET_STATE_UNKNOWN           = -1;
	/**
	 * headset status displaying content.
	 */
	public final static int HEADSET_STATE_DISPLAYING 	    =  3;
	/**
	 * not display to temperature error.
	 */
	public final static int HEADSET_STATE_TEMPERATURE_ERROR =  6;


	private final String logTag = getClass().getSimpleName();
	private HeadsetStateManager controller = null;

	/**
	 * DeviceManager constructor.
	 *
	 * @param context This application's context.
	 */
	public DeviceManager(Context context)
	{
		controller = new HeadsetStateManager(context);
	}

	/**
	 * Make ready to use this class instance. Before use, must execute {@link #open()}.
	 *
	 * @throws IOException Thrown when failed to open headset device.
	 */
	public void open() throws IOException {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				break;
			case "Interface":
				// Release sets this flag, so an instance cannot be reopened after release.
				if(controller.released) {
					throw new IOException("Already released. Must create new instance.");
				}
				if(!controller.isKnownProduct()) {
					throw new IOException("DeviceManager unsupported model.");
				}
				// The USB control is shared across instances and is told which controller is
				// opening it.
				HeadsetStateManager.displayManager.openDevice(controller);
				break;
			default:
				Log.e(controller.logTag, "Unknown model.");
				throw new IOException();
		}

		// Poll the headset state every 15 seconds.
		if(null == controller.timer) {
			// This is a daemon timer. The null check keeps repeated open calls from scheduling a
			// second polling task.
			controller.timer = new Timer(true);
			// The first poll runs after 15000 ms, then every 15000 ms.
			controller.timer.schedule(controller.new StateRefreshTask(), controller.pollDelayMs, controller.pollIntervalMs);
		}
	}

	/**
	 * Closes this class instance. After connection,
	 * it must call {@link #release()}.<br />
	 *
	 */
	public void close() {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				break;
			case "Interface":
				// For an unknown model, close only logs, but the polling timer below is still
				// stopped.
				HeadsetStateManager.displayManager.closeDevice(controller);
				break;
			default:
				Log.e(controller.logTag, "Unknown model.");
				break;
		}

		// The timer is nulled after cancel because a cancelled Timer cannot take new tasks. A
		// later open then creates a fresh one.
		if(null != controller.timer) {
			controller.timer.cancel();
			controller.timer = null;
		}
	}

	/**
	 * Release resources used by this class. This must be called after connection.
	 *
	 */
	public void release() {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				break;
			case "Interface":
			// "Unknown" takes the same release path as "Interface". Any other unlisted model
			// returns without changing state.
			case "Unknown":
				HeadsetStateManager.displayManager.release(controller);
				HeadsetStateManager.sensorManager.releaseUsbHidDevice(controller);
				HeadsetStateManager.proximityManager.unregisterSession(controller);
				HeadsetStateManager.callbacks.remove(controller);
				// The flag is set last, after every shared registry has dropped this controller.
				controller.released = true;
				break;
			default:
				Log.w(controller.logTag, "Unknown model.");
				return;
		}
	}

	/**
	 * Registers callback to acquire status of headset.<br />
	 * Callback is called when headset status has been changed.
	 *
	 * @param callback registering callback.
	 */
	public void registerHeadsetStateCallback(HeadsetStateCallback callback) {
		if(null == callback) {
			Log.w(controller.logTag, "Cannot register HeadsetStateCallback. This is null.");
			return;
		}
		// Duplicates are refused, so each callback appears at most once and unregister only needs
		// to remove the first match.
		if(controller.stateCallbacks.contains(callback)) {
			Log.w(controller.logTag, "Already register stateCallback.");
			return;
		}
		controller.stateCallbacks.add(callback);
		// The map is keyed by this controller and holds its callback list, so it is put again
		// after every change.
		HeadsetStateManager.callbacks.put(controller, controller.stateCallbacks);
	}

	/**
	 * Unregisters callback to acquire status of headset.
	 *
	 * @param callback unregistering callback.
	 */
	public void unregisterHeadsetStateCallback(HeadsetStateCallback callback) {
		for(int i = 0; i < controller.stateCallbacks.size(); i++) {
			// Register never adds null, so equals is called on a stored element. A null argument
			// simply finds no match.
			if(controller.stateCallbacks.get(i).equals(callback)) {
				controller.stateCallbacks.remove(i);
				HeadsetStateManager.callbacks.put(controller, controller.stateCallbacks);
				return;
			}
		}
	}

	/**
	 * Get headset device current temperature.<br />
	 * <br />
	 * If target headset is a BT-40/BT-45C/Debug device, this function acquire each device current temperature.<br />
	 *
	 * @param devId Target headset device id.<br />
	 *              {@link #DEVICE_ID_HEADSET_DISPLAY_L}, {@link #DEVICE_ID_HEADSET_DISPLAY_R}, {@link #DEVICE_ID_HEADSET_PROCESSOR}
	 * @return Each device current temperature. ( Unit : Celsius )<br />
	 *         Failed to be in the case follows:<br />
	 *             If target headset is a BT-30C/BT-35E, this function always fails.<br />
	 *             If disconnect from headset, this function fails.<br />
	 *             If internal query error, this function fails.<br />
	 *             otherwise returns current temperature.
	 * @see DeviceManager#HEADSET_STATE_TEMPERATURE_ERROR
	 */
	public float getDeviceTemperature(int devId) {
		float temperature;

		// Ids outside 0..2 are rejected before any model check, so no command is sent for them.
		if(DEVICE_ID_HEADSET_DISPLAY_L != devId &&
				DEVICE_ID_HEADSET_DISPLAY_R != devId &&
				DEVICE_ID_HEADSET_PROCESSOR != devId) {
			Log.e(controller.logTag, "Argument error.(" + devId + ")");
			return -1f;
		}

		switch(SystemInfo.getModel()) {
			case "Standalone":
				return -1f;
			case "Interface":
				switch(SystemInfo.getProductName()) {
					case "BT-40":
					case "BT-45C":
					case "Debug device":
						String command = null;
						switch(devId) {
							case DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L:
							case DeviceManager.DEVICE_ID_HEADSET_DISPLAY_R:
								// Both displays share one command, because the reply carries both
								// temperatures.
								command = "getdisptemp";
								break;
							case DeviceManager.DEVICE_ID_HEADSET_PROCESSOR:
								command = "getsystemp";
								break;
							default:
								Log.w(controller.logTag, "Unknown device id.");
								return -1f;
						}

						String value = controller.executeCommand(command);
						if(null != value) {
							switch(devId) {
								case DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L:
								{
									// The limit of -1 keeps trailing empty fields, so the reply
									// must hold exactly one comma to pass the length check; the
									// first field is the left display. For "31.5,33.0", L gives
									// 31.5.
									String[] splitValue = value.split(",", -1);
									if(null != splitValue && 2 == splitValue.length) {
										temperature = Float.valueOf(splitValue[0]);
										// Negative readings are clamped to 0, so -1 stays reserved
										// for failure. For "-2.0,30", L returns 0.
										if(0 > temperature) {
											temperature = 0;
										}
									} else {
										return -1f;
									}
								} break;
								case DeviceManager.DEVICE_ID_HEADSET_DISPLAY_R:
								{
									// Same two-field reply as the left display, but the second
									// field is used. For "31.5,33.0", R gives 33.0.
									String[] splitValue = value.split(",", -1);
									if(null != splitValue && 2 == splitValue.length) {
										temperature = Float.valueOf(splitValue[1]);
										if(0 > temperature) {
											temperature = 0;
										}
									} else {
										return -1f;
									}
								} break;
								case DeviceManager.DEVICE_ID_HEADSET_PROCESSOR:
								{
									// The processor reply is a single number with no comma, unlike
									// the display reply.
									temperature = Float.valueOf(value);
									if(0 > temperature) {
										temperature = 0;
									}
								} break;
								default:
									Log.w(controller.logTag, "Unknown device id.");
									return -1f;
							}
						} else {
							// A null reply from the headset yields -1, the same value as the other
							// failure paths.
							temperature = -1f;
						}
						break;
					case "BT-30C":
					case "BT-35E":
						return -1f;
					default:
						Log.w(controller.logTag, "Unknown product name.");
						return -1f;
				}
				break;
			default:
				Log.e(controller.logTag, "Unknown model.");
				return -1f;
		}
		return temperature;
	}

	/**
	 * Acquires headset product name.
	 *
	 * @return Product name, or null if the model is not supported.
	 */
	public String getHeadsetProductName() {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				return null;
			case "Interface":
				return SystemInfo.getProductName();
			default:
				Log.e(controller.logTag, "Unknown model.");
				return null;
		}
	}

	/**
	 * Acquires headset STATE.
	 *
	 * @return Headset STATE
	 * @see DeviceManager#HEADSET_STATE_DISPLAYING
	 * @see DeviceManager#HEADSET_STATE_TEMPERATURE_ERROR
	 * @see DeviceManager#HEADSET_STATE_UNKNOWN
	 */
	public int getHeadsetState() {
		// Unlike the other getters, this one does no model check before querying the controller.
		return controller.getDisplayState();
	}

	/**
	 * Acquires headset device serial number.
	 *
	 * @return Serial number, or null if not supported.
	 */
	public String getHeadsetSerialNumber() {
		String serialNumber;

		switch(SystemInfo.getModel()) {
			case "Standalone":
				return null;
			case "Interface":
				switch(SystemInfo.getProductName()) {
					case "BT-40":
					case "BT-45C":
					case "Debug device":
						// The headset reply is returned as is and may be null.
						serialNumber = controller.executeCommand("gethserial");
						break;
					case "BT-30C":
					case "BT-35E":
						return null;
					default:
						Log.w(controller.logTag, "Unknown product name.");
						return null;
				}
				break;
			default:
				Log.e(controller.logTag, "Unknown model.");
				return null;
		}
		return serialNumber;
	}

	/**
	 * Acquires headset System Version.
	 *
	 * @return Headset System Version<br />
	 *         Returns null if the model is not supported.
	 * @see SystemInfo#getFirmwareVersion()
	 */
	public String getHeadsetSystemVersion() {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				return null;
			case "Interface":
				return SystemInfo.getFirmwareVersion();
			default:
				Log.e(controller.logTag, "Unknown model.");
				return null;
		}
	}

	/**
	 * Acquires whether or not headset attached.
	 *
	 * @return true : headset attached, false : headset non-attached
	 */
	public boolean isHeadsetAttached() {
		return HeadsetStateManager.isHeadsetAttached();
	}

	/**
	 * Acquires whether this instance supports to target headset or not.
	 *
	 * @return true : support, false : no-support
	 */
	public boolean isDeviceManagerSupported() {
		return controller.isKnownProduct();
	}

	/**
	 * Acquires whether acquire the headset device temperature function supported or not.
	 *
	 * @return true : support, false : no-support
	 */
	public boolean isDeviceTemperatureAcquisitionSupported() {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				return false;
			case "Interface":
				// On "Interface", every support query reports false until open has succeeded.
				if(UsbCdcControl.isOpened(controller)) {
					switch(SystemInfo.getProductName()) {
						case "BT-40":
						case "BT-45C":
						case "Debug device":
							return true;
						case "BT-30C":
						case "BT-35E":
							return false;
						default:
							Log.w(controller.logTag, "Unknown product name.");
							return false;
					}
				} else {
					Log.e(controller.logTag, "Not execute DeviceManager#open yet.");
					return false;
				}
			default:
				Log.e(controller.logTag, "Unknown model.");
				return false;
		}
	}

	/**
	 * Acquires whether acquire headset device STATE support or not.
	 *
	 * @return true : support, false : no-support
	 */
	public boolean isHeadsetStateAcquisitionSupported() {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				return false;
			case "Interface":
				if(UsbCdcControl.isOpened(controller)) {
					switch(SystemInfo.getProductName()) {
						case "BT-40":
						case "BT-45C":
						case "Debug device":
							return true;
						case "BT-30C":
						case "BT-35E":
							return false;
						default:
							Log.w(controller.logTag, "Unknown product name.");
							return false;
					}
				} else {
					Log.e(controller.logTag, "Not execute DeviceManager#open yet.");
					return false;
				}
			default:
				Log.e(controller.logTag, "Unknown model.");
				return false;
		}
	}

	/**
	 * Acquires whether acquire headset device serial number support or not.
	 *
	 * @return true : support, false : no-support
	 */
	public boolean isHeadsetSerialNumberAcquisitionSupported() {
		switch(SystemInfo.getModel()) {
			case "Standalone":
				return false;
			case "Interface":
				if(UsbCdcControl.isOpened(controller)) {
					switch(SystemInfo.getProductName()) {
						case "BT-40":
						case "BT-45C":
						case "Debug device":
							return true;
						case "BT-30C":
						case "BT-35E":
							return false;
						default:
							Log.w(controller.logTag, "Unknown product name.");
							return false;
					}
				} else {
					Log.e(controller.logTag, "Not execute DeviceManager#open yet.");
					return false;
				}
			default:
				Log.e(controller.logTag, "Unknown model.");
				return false;
		}
	}
}
