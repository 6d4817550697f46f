/*
 * Public entry point that forwards sensor work to one SensorHub created per instance, and defines
 * the sensor type and accuracy codes that SensorData fills in. open checks the system model, the
 * released flag and hub availability, then opens the USB HID device for the type and registers the
 * listener. Depending on the product name it may send a start command, and it then lazily starts
 * one of two poll tasks on the thread-pool executor. close only unregisters listeners. release
 * closes the device, drops the hub from the static listener map and marks it released, after which
 * open throws, so a new instance is needed.
 */
package com.epson.moverio.hardware.sensor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.moverio.system.SystemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SensorManager {
    private final String logTag = getClass().getSimpleName();
    private SensorHub       driver = null;

    private Context         context = null;


    /**
     * Apart from the headset tap code, these numbers match the Android platform Sensor type
     * constants.
     */
    public static final int TYPE_ACCELEROMETER = 1;
    public static final int TYPE_MAGNETIC_FIELD= 2;
    public static final int TYPE_GYROSCOPE = 4;
    public static final int TYPE_LIGHT = 5;
    public static final int TYPE_HEADSET_TAP_DETECT = 0x2001;
    public static final int TYPE_GRAVITY = 9;
    public static final int TYPE_LINEAR_ACCELERATION = 10;
    public static final int TYPE_ROTATION_VECTOR = 11;
    public static final int TYPE_MAGNETIC_FIELD_UNCALIBRATED = 14;
    public static final int TYPE_GAME_ROTATION_VECTOR = 15;
    public static final int TYPE_GYROSCOPE_UNCALIBRATED = 16;

    public static final int TYPE_ACCELEROMETER_UNCALIBRATED = 35;

    public static final int TYPE_MOTION_DETECT = 30;
    public static final int TYPE_STATIONARY_DETECT = 29;
    /**
     * Accuracy codes matching the Android SensorManager status values; SensorData uses HIGH when a
     * report has no accuracy byte.
     */
    public static final int SENSOR_DATA_NO_CONTACT = -1;
    public static final int SENSOR_DATA_UNRELIABLE = 0;
    public static final int SENSOR_DATA_ACCURACY_LOW = 1;
    public static final int SENSOR_DATA_ACCURACY_MEDIUM = 2;
    public static final int SENSOR_DATA_ACCURACY_HIGH = 3;


    public SensorManager(Context context) {
        this.context = context;
        this.driver = new SensorHub(this.context);
    }


    /**
     * Removes the listener for one type only; release is what releases the USB device.
     */
    public void close(int sensorType, SensorDataListener listener){
        this.driver.unregisterListenerForType(sensorType, listener);
    }

    /**
     * Removes the listener without naming a type, unlike the overload above.
     */
    public void close(SensorDataListener listener){
        this.driver.unregisterListener(listener);
    }

    /**
     * Returns null rather than an empty list when the device reports no types, so callers must
     * check for null.
     */
    public List<Integer> getSupportedSensorList(){
        int[] sensorTypes = this.driver.usbDevice.getSupportedSensorTypes();
        if (sensorTypes == null) {
            Log.w(this.driver.tag, "Not found supported sensor list.");
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (int sensorType : sensorTypes) {
            list.add(Integer.valueOf(sensorType));
        }
        return list;
    }


    public boolean isSensorManagerSupported() {
        return this.driver.isAvailable();
    }

    /**
     * For the standalone model this returns without opening or registering anything, so the
     * listener gets no data; any model other than the two named ones throws.
     */
    public void open(int sensorType, SensorDataListener listener) throws IOException {
        SensorHub hub = this.driver;
        switch (SystemInfo.getModel()) {
            case "Standalone":
                return;
            case "Interface":
                break;
            default:
                Log.w(hub.tag, "Unknown model.");
                throw new IOException();
        }
        if (hub.released) {
            throw new IOException("Already released. Must create new instance.");
        }
        if (!hub.isAvailable()) {
            throw new IOException("SensorManager unsupported model.");
        }
        // The device is opened before the listener is registered and before any polling starts.
        hub.usbDevice.openUsbHidDevice(hub, sensorType);
        hub.registerListener(sensorType, listener);
        // Matches the requested code against the hub's type enum; a code with no match is opened
        // and registered but starts no poll task.
        for (SensorHub.SensorType type : SensorHub.SensorType.values()) {
            if (type.code != sensorType) {
                continue;
            }
            // some products need the sensor to be started explicitly
            switch (SystemInfo.getProductName()) {
                case "BT-35E":
                case "BT-30C":
                    Log.d(hub.tag, "Do nothing...");
                    break;
                case "BT-40":
                case "BT-45C":
                case "Debug device":
                    // Only these product names get an explicit start command for the type.
                    hub.usbDevice.startSensorHid(type.code);
                    break;
                default:
                    Log.w(hub.tag, "Unknown product name.");
                    break;
            }
            switch (type) {
                case SENSOR_TYPE_ACCELEROMETER:
                case SENSOR_TYPE_MAGNETIC_FIELD:
                case SENSOR_TYPE_GYROSCOPE:
                case SENSOR_TYPE_LIGHT:
                case SENSOR_TYPE_GRAVITY:
                case SENSOR_TYPE_LINEAR_ACCELERATION:
                case SENSOR_TYPE_ROTATION_VECTOR:
                    // Each hub keeps at most one task per group, so later opens in the same group
                    // reuse the running task.
                    if (hub.pollTask == null) {
                        hub.pollTask = hub.new SensorPollTask();
                        hub.pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case SENSOR_TYPE_GAME_ROTATION_VECTOR:
                case SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED:
                case SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                case SENSOR_TYPE_GYROSCOPE_UNCALIBRATED:
                case SENSOR_TYPE_MOTION_DETECT:
                case SENSOR_TYPE_STATIONARY_DETECT:
                case SENSOR_TYPE_HEADSET_TAP_DETECT:
                    // This second group polls through its own task, separate from the first.
                    if (hub.poll2Task == null) {
                        hub.poll2Task = hub.new SensorPoll2Task();
                        hub.poll2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                default:
                    Log.e(hub.tag, "Unknown sensor type.");
                    break;
            }
        }
    }

    public void release(){
        SensorHub hub = this.driver;
        switch (SystemInfo.getModel()) {
            case "Standalone":
                break;
            case "Interface":
            // Unlike open, which throws for it, the Unknown model is released here.
            case "Unknown":
                hub.usbDevice.releaseUsbHidDevice(hub);
                // listenersByOwner is static and keyed by hub, so the entry must be removed here
                // or it outlives this instance.
                SensorHub.listenersByOwner.remove(hub);
                // open checks this flag first and throws once it is set.
                hub.released = true;
                break;
            default:
                Log.w(hub.tag, "Unknown model.");
                break;
        }
    }

}
