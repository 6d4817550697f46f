/*
 * Tracks whether a USB-connected headset is attached, partly attached or detached, and polls its
 * display state, passing changes to registered callbacks. Three device-listener objects share one
 * static last-state value and one static callback map; each USB attach or detach event re-derives
 * the overall state from the display, sensor and camera controllers. The constructor takes the
 * shared controllers from SystemInfo, registers the listeners and creates a main-thread Handler.
 * StateRefreshTask uses that Handler to query the display over the command channel on the main
 * thread. It compares the result with the previous reading and fires displaying or
 * temperature-error callbacks only when the reading changes.
 */
package com.epson.moverio.system;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.hardware.usb.UsbDeviceListener;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.hardware.usb.UvcCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HeadsetStateManager {
    final String logTag = getClass().getSimpleName();
    private final int zeroValue = 0;

    private final int unknownValue = -1;


    private Context context = null;
    private SystemInfo deviceInfo = null;
    static UsbCdcControl displayManager = null;
    static UsbHidControl sensorManager = null;
    static UvcCamera proximityManager = null;

    boolean headsetAttached = false;
    boolean released = false;
    ArrayList<HeadsetStateCallback> stateCallbacks = new ArrayList<>();

    /**
     * Baseline for change detection in StateRefreshTask: the first poll is compared against 0, not
     * against a real earlier reading.
     */
    private int lastDisplayState = zeroValue;

    private Handler mainHandler = null;
    Timer timer = null;
    final int pollIntervalMs = 15000;
    final int pollDelayMs = 15000;

    /**
     * Integer constants for the combined headset state; NONE is only the starting value of
     * lastState and is never returned by getHeadsetState.
     */
    static final class HeadsetState {
        private HeadsetState() {
        }

        public static final int NONE = 1;
        public static final int DETACHED = 2;
        public static final int PARTIAL = 3;
        public static final int ATTACHED = 4;

        private static final int[] stateValues = {
                HeadsetState.NONE,
                HeadsetState.DETACHED,
                HeadsetState.PARTIAL,
                HeadsetState.ATTACHED,
        };

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] getAll() {
            return stateValues.clone();
        }

    }

    /**
     * Every listener notification walks every list in this map regardless of key, so a callback
     * added under any key receives all events.
     */
    static HashMap<Object, ArrayList<HeadsetStateCallback>> callbacks = new HashMap<>();

    /**
     * The six handlers in the three listeners share one logic. Each recomputes the whole state
     * rather than trusting which device fired, then stores it in the shared lastState. Listeners
     * are called only when the state changes to ATTACHED or DETACHED. Example: the display
     * connects first, giving PARTIAL; lastState updates, but no callback runs. When the sensor
     * connects, giving ATTACHED, each callback gets onHeadsetAttached once.
     */
    private static UsbDeviceListener displayCallback = new UsbDeviceListener() {
        @Override
        public final void onAttached() {
            int currentState = getHeadsetState();

            // Repeated events that leave the state unchanged are dropped, so callbacks do not see
            // duplicate attach or detach calls.
            if (currentState != lastState) {
                lastState = currentState;

                if (lastState == HeadsetState.ATTACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetAttached();
                        }
                    }
                } else if (lastState == HeadsetState.DETACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetDetached();
                        }
                    }
                }
            }
        }

        @Override
        public final void onDetached() {
            int currentState = getHeadsetState();

            if (currentState != lastState) {
                lastState = currentState;

                if (lastState == HeadsetState.ATTACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetAttached();
                        }
                    }
                } else if (lastState == HeadsetState.DETACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetDetached();
                        }
                    }
                }
            }

        }
    };

    private static UsbDeviceListener sensorCallback = new UsbDeviceListener() {
        @Override
        public final void onAttached() {
            int currentState = getHeadsetState();

            if (currentState != lastState) {
                lastState = currentState;

                if (lastState == HeadsetState.ATTACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetAttached();
                        }
                    }
                } else if (lastState == HeadsetState.DETACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetDetached();
                        }
                    }
                }
            }
        }

        @Override
        public final void onDetached() {
            int currentState = getHeadsetState();

            if (currentState != lastState) {
                lastState = currentState;

                if (lastState == HeadsetState.ATTACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetAttached();
                        }
                    }
                } else if (lastState == HeadsetState.DETACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetDetached();
                        }
                    }
                }
            }
        }
    };

    private static UsbDeviceListener proximityCallback = new UsbDeviceListener() {
        @Override
        public final void onAttached() {
            int currentState = getHeadsetState();

            if (currentState != lastState) {
                lastState = currentState;

                if (lastState == HeadsetState.ATTACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetAttached();
                        }
                    }
                } else if (lastState == HeadsetState.DETACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetDetached();
                        }
                    }
                }
            }
        }

        @Override
        public final void onDetached() {
            int currentState = getHeadsetState();

            if (currentState != lastState) {
                lastState = currentState;

                if (lastState == HeadsetState.ATTACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetAttached();
                        }
                    }
                } else if (lastState == HeadsetState.DETACHED) {
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            entry.getValue().get(i).onHeadsetDetached();
                        }
                    }
                }
            }
        }
    };

    /**
     * Creating SystemInfo ensures the shared controllers exist before they are fetched; without
     * it, the getters below would return null on first use.
     */
    HeadsetStateManager(Context context) {
        this.context = context;

        deviceInfo = new SystemInfo(this.context);

        displayManager = SystemInfo.getDisplayManager();
        sensorManager = SystemInfo.getSensorManager();
        proximityManager = SystemInfo.getProximityManager();

        // The display listener is added directly to the controller's static listener list, with a
        // containment check so a second manager instance does not add it twice.
        if (displayCallback == null) {
            Log.w(displayManager.tag, "Cannot register UsbDeviceStateCallback. This is null.");
        } else if (!UsbCdcControl.listeners.contains(displayCallback)) {
            UsbCdcControl.listeners.add(displayCallback);
        } else {
            Log.w(displayManager.tag, "Already register UsbDeviceStateCallback.");
        }
        sensorManager.registerUsbDeviceStateCallback(sensorCallback);
        proximityManager.registerDeviceStateCallback(proximityCallback);

        displayManager.registerReceiver(this);
        sensorManager.registerUsbReceiver(this);
        proximityManager.registerSession(this);

        // StateRefreshTask posts to this Handler, so it must exist before any task runs; a task
        // started earlier would fail on a null handler.
        this.mainHandler = new Handler(this.context.getMainLooper());

    }

    /**
     * Recomputes the state from the controllers on each call rather than reading lastState, so it
     * is current even if no listener event has fired.
     */
    public static boolean isHeadsetAttached() {
        return getHeadsetState() == HeadsetState.ATTACHED;
    }


    private static int lastState = HeadsetState.NONE;

    /**
     * The product names in the first group are judged by the display and sensor alone; any other
     * name, including an unknown one, also needs the camera. The result is ATTACHED when all
     * required devices are present, DETACHED when none are, and PARTIAL for any mix. For example,
     * display present but sensor missing gives PARTIAL.
     */
    private static int getHeadsetState() {
        boolean isBt35e = false;
        boolean isBt45c = false;
        boolean isBt30c = false;
        boolean isBt40 = false;
        boolean isDebug = false;

        switch (SystemInfo.getProductName()) {
            case "BT-35E":
                isBt35e = true;
                break;
            case "BT-45C":
                isBt45c = true;
                break;
            case "BT-30C":
                isBt30c = true;
                break;
            case "BT-40":
                isBt40 = true;
                break;
            case "Debug device":
                isDebug = true;
                break;
            default:
                break;
        }

        if (isBt30c || isBt40 || isDebug) {
            // These products are judged by display and sensor only.
            if (displayManager.hasDevice() && sensorManager.isDevicePresent()) {
                return HeadsetState.ATTACHED;
            } else if (!displayManager.hasDevice() && !sensorManager.isDevicePresent()) {
                return HeadsetState.DETACHED;
            } else {
                return HeadsetState.PARTIAL;
            }
        } else {
            if (displayManager.hasDevice() && sensorManager.isDevicePresent() && proximityManager.isUsbDevicePresent()) {
                return HeadsetState.ATTACHED;
            } else if (!displayManager.hasDevice() && !sensorManager.isDevicePresent() && !proximityManager.isUsbDevicePresent()) {
                return HeadsetState.DETACHED;
            } else {
                return HeadsetState.PARTIAL;
            }
        }
    }

    /**
     * Returns -1 for a standalone or unknown model, for the two products not handled here, and for
     * unknown product names. Otherwise it sends "getsystemstat" and parses a whole-string integer
     * from the reply. Values outside 0 to 6, null replies and "NG 0" to "NG 4" replies also give
     * -1. Example: a reply of "4" becomes HEADSET_STATE_DISPLAYING, "3" is returned as 3, and "9"
     * gives -1.
     */
    final int getDisplayState() {
        boolean isBt35e = false;
        boolean isBt45c = false;
        boolean isBt30c = false;
        boolean isBt40 = false;
        boolean isDebug = false;

        int ret = unknownValue;
        Integer[] validState = {
                zeroValue,
                1,
                2,
                3,
                4,
                5,
                6,
        };

        switch (SystemInfo.getModel()) {
            case "Standalone":
                return ret;
            case "Interface":
                break;
            default:
                Log.e(logTag, "Unknown model.");
                return ret;
        }

        String productName = SystemInfo.getProductName();
        switch (productName) {

            case "BT-35E":
                isBt35e = true;
                break;

            case "BT-45C":
                isBt45c = true;
                break;

            case "BT-30C":
                isBt30c = true;
                break;

            case "BT-40":
                isBt40 = true;
                break;
            case "Debug device":
                isDebug = true;
                break;

            default:
                break;

        }

        if (isBt35e || isBt30c) {
            return ret;
        } else if (!isBt45c && !isBt40 && !isDebug) {
            Log.w(logTag, "Unknown product name.");
            return ret;
        }

        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            case "Interface": {
                // Commands can only be sent after the display controller has been opened for this
                // manager; otherwise the result stays -1.
                if (!UsbCdcControl.isOpened(this)) {
                    Log.e(this.logTag, "Not execute DisplayManager#open yet.");
                    break;
                }

                String cmd = "getsystemstat";
                String line = displayManager.sendCommand(cmd);
                if (line == null || line.contains("NG 0") || line.contains("NG 1") || line.contains("NG 2") || line.contains("NG 3") || line.contains("NG 4")) {
                    Log.w(logTag, "\"" + cmd + "\"is failed. [" + line + "]");
                    break;
                }

                Pattern p = Pattern.compile("^-?[0-9]+$");
                Matcher m = p.matcher(line);
                if (m.find()) {
                    ret = Integer.parseInt(line);
                    if (!Arrays.asList(validState).contains(ret)) {
                        Log.w(logTag, "Unknown brightness value.");
                        ret = unknownValue;
                    }
                } else {
                    Log.w(logTag, "\"" + cmd + "\"is failed. [" + line + "]");
                    ret = unknownValue;
                }
                break;
            }
            default:
                Log.e(logTag, "Unknown model.");
                break;
        }

        // States 0, 1, 2, 4 and 5 are reported as displaying.
        if (zeroValue != ret && 1 != ret && 2 != ret && 4 != ret && 5 != ret) {
            return ret;
        }
        Log.w(logTag, "Display state is #" + ret + ". In the case of " + productName + ", to decide HEADSET_STATE_DISPLAYING.");
        ret = DeviceManager.HEADSET_STATE_DISPLAYING;

        return ret;
    }

    /**
     * Sends a raw command over the display channel and returns its reply. It returns null on a
     * standalone or unknown model, when the channel is not open, or when the reply is null or
     * begins an "NG 0" to "NG 4" error.
     */
    final String executeCommand(String cmd) {
        String ret = null;

        switch (SystemInfo.getModel()) {
            case "Standalone":
                return ret;
            case "Interface":
                break;
            default:
                Log.e(logTag, "Unknown model.");
                return ret;
        }

        if (!UsbCdcControl.isOpened(this)) {
            Log.e(logTag, "Not execute DisplayManager#open yet.");
            return ret;
        }

        String cmd_append = String.format(cmd);
        String line = displayManager.sendCommand(cmd_append);
        if (line == null || line.contains("NG 0") || line.contains("NG 1") || line.contains("NG 2") || line.contains("NG 3") || line.contains("NG 4")) {
            Log.w(logTag, "\"" + cmd_append + "\"is failed. [" + line + "]");
            return ret;
        }
        return line;
    }


    /**
     * True only on the interface model with one of the five recognised product names; a standalone
     * device always gives false.
     */
    final boolean isKnownProduct() {
        boolean ret = false;

        switch (SystemInfo.getModel()) {
            case "Standalone":
                return ret;
            case "Interface":
                break;
            default:
                Log.e(logTag, "Unknown model.");
                return ret;
        }

        switch (SystemInfo.getProductName()) {

            case "BT-35E":
            case "BT-45C":
            case "BT-30C":
            case "BT-40":
            case "Debug device":
                ret = true;
                break;

            default:
                Log.w(logTag, "Unknown product name.");
                break;

        }

        return ret;
    }


    /**
     * Runs on a Timer thread but does its work on the main thread through mainHandler, so display
     * queries and callbacks never run on the timer thread.
     */
    final class StateRefreshTask extends TimerTask {

        StateRefreshTask() {
        }

        @Override
        public final void run() {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int detectState = getDisplayState();

                    // Callbacks fire only on a change. Example: the first poll returns -1; it
                    // differs from the initial 0, so the default branch logs once and
                    // lastDisplayState becomes -1. Later polls that also return -1 log nothing.
                    if (lastDisplayState != detectState) {
                        switch (detectState) {

                            // These raw codes are already mapped to HEADSET_STATE_DISPLAYING by
                            // getDisplayState, so they need no notification here.
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                break;
                            case DeviceManager.HEADSET_STATE_DISPLAYING:
                                for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                                    for (int i = 0; i < entry.getValue().size(); i++) {
                                        entry.getValue().get(i).onHeadsetDisplaying();
                                    }
                                }
                                break;
                            case DeviceManager.HEADSET_STATE_TEMPERATURE_ERROR:
                                for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacks.entrySet()) {
                                    for (int i = 0; i < entry.getValue().size(); i++) {
                                        entry.getValue().get(i).onHeadsetTemperatureError();
                                    }
                                }
                                break;
                            case DeviceManager.HEADSET_STATE_UNKNOWN:
                            default:
                                Log.w(logTag, "Unknown headset state. #" + detectState);
                                break;

                        }
                    }
                    // Updated on every poll, even when no callback fired, so the next comparison
                    // uses the latest reading.
                    lastDisplayState = detectState;
                }
            });
        }
    }
}
