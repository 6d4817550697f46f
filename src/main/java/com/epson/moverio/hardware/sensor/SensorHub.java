/*
 * Keeps a per-hub table of sensor-data listeners for each sensor type and delivers packets read
 * from the USB HID device to them. registerListener adds a listener, raises the type's shared
 * count and publishes the hub's table in a static map keyed by the hub. Two background tasks read
 * the device's two interrupt endpoints and dispatch each packet across every published table. The
 * unregister methods and the detach callback remove listeners, lower the counts and cancel a task
 * once its group of types has no listeners. When both tasks are gone, they close the CDC device.
 */
package com.epson.moverio.hardware.sensor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.hardware.usb.UsbDeviceListener;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.system.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;

final class SensorHub {
    /**
     * Maps each hub to its own listener table. The values are the same map objects as each hub's
     * listeners field, so the poll tasks and the detach callback see and edit every hub's lists
     * directly.
     */
    static HashMap<Object, HashMap<SensorType, ArrayList<SensorDataListener>>> listenersByOwner = null;
    final String tag = getClass().getSimpleName();
    private Context context = null;
    /**
     * Holds one list for every sensor type, created in the constructor, so get never returns null
     * for a published table.
     */
    private HashMap<SensorType, ArrayList<SensorDataListener>> listeners = null;
    private SystemInfo systemInfo = null;
    boolean released;
    private UsbCdcControl usbConnection = null;
    UsbHidControl usbDevice = null;
    SensorPollTask pollTask = null;
    SensorPoll2Task poll2Task = null;
    boolean polling = false;

    static
    {
        listenersByOwner = new HashMap();
    }

    /**
     * The code is matched against SensorData.type when dispatching and against the int passed to
     * the register and unregister methods. Enum constants are single shared instances, so count is
     * one total across all hubs.
     */
    protected static enum SensorType
    {
        SENSOR_TYPE_ACCELEROMETER(1, "accelerometer"),
        SENSOR_TYPE_MAGNETIC_FIELD(2, "magnetic_field"),
        SENSOR_TYPE_GYROSCOPE(4, "gyroscope"),
        SENSOR_TYPE_LIGHT(5, "light"),
        SENSOR_TYPE_GRAVITY(9, "gravity"),
        SENSOR_TYPE_LINEAR_ACCELERATION(10, "linear_acceleration"),
        SENSOR_TYPE_ROTATION_VECTOR(11, "rotaion_vector"),
        SENSOR_TYPE_GAME_ROTATION_VECTOR(15, "game_rotaion_vector"),
        SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED(35, "accelerometer_uncalibrated"),
        SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED(14, "magnetic_field_uncalibrated"),
        SENSOR_TYPE_GYROSCOPE_UNCALIBRATED(16, "gyroscope_uncalibrated"),
        SENSOR_TYPE_MOTION_DETECT(30, "motion_detect"),
        SENSOR_TYPE_STATIONARY_DETECT(29, "stationary_detect"),
        SENSOR_TYPE_HEADSET_TAP_DETECT(8193, "headset_tap_detect");

        int code = 0;
        /**
         * Counts registrations of this type across all hubs. countActiveTypes sums these counts to
         * decide whether a poll task is still needed.
         */
        int count = 0;
        private String label = null;

        private SensorType(int code, String label)
        {
            this.code = code;
            this.count = 0;
            this.label = label;
        }

        /**
         * Clamps at zero, so an extra unregister or a detach never makes the count negative.
         */
        protected final void decrementCount() {
            if (this.count > 0) {
                this.count -= 1;
            } else {
                this.count = 0;
            }
        }
    }

    /**
     * Reads packets from the device's first interrupt endpoint until cancelled and hands each one
     * to the matching listeners of every hub.
     */
    final class SensorPollTask  extends AsyncTask  {
        SensorPollTask() {
        }

        @Override
        protected final Object doInBackground(Object... items)  {
            while (!isCancelled())  {
                // A null read is skipped and the loop reads again. Because cancel(false) only sets
                // the flag, the loop ends at the first isCancelled check after a read returns.
                byte[] raw = usbDevice.readInterruptData(usbDevice.inEndpoint);
                if (raw != null)  {
                    SensorData data = new SensorData(raw);
                    // Every type is paired with every hub's table, but only the type whose code
                    // equals data.type passes the loop test. For example, a packet with type 4
                    // reaches only the gyroscope lists, in registration order. A listener
                    // registered with two hubs gets the packet twice.
                    for (SensorType t : SensorType.values()) {
                        for (HashMap<SensorType, ArrayList<SensorDataListener>> owned : listenersByOwner.values())
                        {
                            ArrayList<SensorDataListener> listeners = owned.get(t);
                            int i = 0;
                            while ((t.code == data.type) &&
                                    (i < listeners.size())) {
                                listeners.get(i).onSensorDataChanged(data);
                                i += 1;
                            }
                        }
                    }
                }
            }
            Log.d(tag, "SensorPoll finished.");
            return null;
        }

        @Override
        protected final void onCancelled() {
            Log.d(tag, "onCancelled()");
        }

        @Override
        protected final void onPostExecute(Object item) {
            super.onPostExecute(item);
            Log.d(tag, "onPostExecute()");
        }
    }

    /**
     * Works like the first poll task but reads from the second interrupt endpoint, inEndpoint2.
     */
    final class SensorPoll2Task extends AsyncTask {
        SensorPoll2Task() {
        }

        @Override
        protected final Object doInBackground(Object... items) {
            while (!isCancelled()) {
                byte[] raw = usbDevice.readInterruptData(usbDevice.inEndpoint2);
                if (raw != null) {
                    SensorData data = new SensorData(raw);
                    for (SensorType t : SensorType.values()) {
                        for (HashMap<SensorType, ArrayList<SensorDataListener>> owned : listenersByOwner.values()) {
                            ArrayList<SensorDataListener> listeners = owned.get(t);
                            int i = 0;
                            while ((t.code == data.type) &&
                                    (i < listeners.size())) {
                                listeners.get(i).onSensorDataChanged(data);
                                i++;
                            }
                        }
                    }
                }
            }
            Log.d(tag, "SensorPoll2 finished.");
            return null;
        }

        @Override
        protected final void onCancelled() {
            Log.d(tag, "onCancelled()");
        }

        @Override
        protected final void onPostExecute(Object item) {
            super.onPostExecute(item);
            Log.d(tag, "onPostExecute()");
        }
    }

    /**
     * Gives each sensor type an empty list before anything can register. It then takes the USB
     * control object from SystemInfo and hooks the detach callback and the USB receiver to it.
     */
    SensorHub(Context context) {
        listeners = new HashMap<SensorType, ArrayList<SensorDataListener>>();
        for (SensorType target : SensorType.values()) {
            listeners.put(target, new ArrayList<SensorDataListener>());
        }
        systemInfo = null;
        usbDevice = null;
        usbConnection = null;
        released = false;
        pollTask = null;
        poll2Task = null;
        polling = false;
        this.context = context;
        systemInfo = new SystemInfo(this.context);
        this.usbDevice = SystemInfo.getSensorManager();
        this.usbDevice.registerUsbDeviceStateCallback(new UsbDeviceListener() {
            @Override
            public final void onAttached() {
            }

            @Override
            public final void onDetached() {
                // Returns early if neither poll task is running, so a detach with no active
                // polling leaves all listeners registered.
                if (((pollTask == null) || (pollTask.isCancelled())) &&
                        ((poll2Task == null) || (poll2Task.isCancelled()))) {
                    return;
                }
                Log.w(tag, "Detached usb device. Force close all SensorDataListener.");
                String model = SystemInfo.getModel();
                // Empties the list for every type in every hub's table, lowering the type's shared
                // count once per removed listener.
                for (SensorType t : SensorType.values()) {
                    for (HashMap<SensorType, ArrayList<SensorDataListener>> owned : listenersByOwner.values()) {
                        ArrayList<SensorDataListener> listeners = owned.get(t);
                        int j = 0;
                        // j stays 0, so each pass removes the current first element until the list
                        // is empty.
                        while (j < listeners.size()) {
                            t.decrementCount();
                            listeners.remove(j);
                        }
                        listeners.clear();
                    }
                }
                // Only the Interface and Unknown models cancel tasks and close the device.
                // Standalone does nothing, and any other model only logs a warning.
                switch (model) {
                    case "Interface":
                    case "Unknown":
                        // Here the cancel uses false, so the task thread is not interrupted; it
                        // stops at its next isCancelled check.
                        if (SensorHub.this.countActiveTypes(0) == 0) {
                            if (pollTask != null) {
                                pollTask.cancel(false);
                            }
                            pollTask = null;
                        }
                        if (SensorHub.this.countActiveTypes(1) == 0) {
                            if (poll2Task != null) {
                                poll2Task.cancel(false);
                            }
                            poll2Task = null;
                        }
                        // Closes the CDC device only once neither task is left, so a task still
                        // serving the other group keeps the device open.
                        if ((pollTask == null) && (poll2Task == null)) {
                            usbDevice.closeUsbCdcDevice(SensorHub.this);
                        }
                        break;
                    case "Standalone":
                        break;
                    default:
                        Log.w(tag, "Unknown model.");
                }
            }
        });
        // Registers this hub with the USB receiver after the detach callback is in place.
        this.usbDevice.registerUsbReceiver(this);
    }

    // Sums the listener counts of the sensor types polled by task 0 or task 1.
    private int countActiveTypes(int task) {
        // For example, with accelerometer at 2 and headset tap at 1, task 0 gives 2 and task 1
        // gives 1. With only headset tap at 1, task 0 gives 0 and its poll task can be cancelled.
        int total = 0;
        for (SensorType t : SensorType.values()) {
            switch (t)
            {
                case SENSOR_TYPE_ACCELEROMETER:
                case SENSOR_TYPE_MAGNETIC_FIELD:
                case SENSOR_TYPE_GYROSCOPE:
                case SENSOR_TYPE_LIGHT:
                case SENSOR_TYPE_GRAVITY:
                case SENSOR_TYPE_LINEAR_ACCELERATION:
                case SENSOR_TYPE_ROTATION_VECTOR:
                    // Task 0 sums the first seven types and task 1 sums the rest. Any other task
                    // returns 0.
                    if (task == 0) {
                        total += t.count;
                    }
                    break;
                case SENSOR_TYPE_GAME_ROTATION_VECTOR:
                case SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED:
                case SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                case SENSOR_TYPE_GYROSCOPE_UNCALIBRATED:
                case SENSOR_TYPE_MOTION_DETECT:
                case SENSOR_TYPE_STATIONARY_DETECT:
                case SENSOR_TYPE_HEADSET_TAP_DETECT:
                    if (1 == task) {
                        total += t.count;
                    }
                    break;
                default:
                    Log.e(tag, "Unknown sensor type.");
            }
        }
        return total;
    }

    /**
     * Sends a disable command to the device when a type's last listener goes away. It returns
     * false on every path.
     */
    private boolean releaseSensorType(SensorType target) {
        String product = SystemInfo.getProductName();
        int productNameInt = -1;
        switch(product){
            case "BT-40":{
                productNameInt = 2;
                break;
            }
            case "Debug device":{
                productNameInt = 4;
                break;
            }
            case "BT-30C":{
                productNameInt = 1;
                break;
            }
            case "BT-35E":{
                productNameInt = 0;
                break;
            }
            case "BT-45C":{
                productNameInt = 3;
                break;
            }
            default:{
                productNameInt = -1;
            }
        }
        // Checks the product name from SystemInfo first. BT-35E and BT-30C only log; BT-40, BT-45C
        // and Debug device go on to check the attached device's own product name.
        if ((productNameInt == 0) || (productNameInt == 1)) {
            Log.d(this.tag, "Do nothing...");
        } else if ((productNameInt == 2) || (productNameInt == 3) ||(productNameInt == 4)) {
            int code = target.code;
            int deviceProductInt = -1;
            switch(usbDevice.getProductName()){
                case "BT-40":{
                    deviceProductInt = 2;
                    break;
                }
                case "Debug device":{
                    deviceProductInt = 4;
                    break;
                }
                case "BT-30C":{
                    deviceProductInt = 1;
                    break;
                }
                case "BT-35E":{
                    deviceProductInt = 0;
                    break;
                }
                case "BT-45C":{
                    deviceProductInt = 3;
                    break;
                }
                default:{
                    break;
                }
            }
            // Checks the product name reported by the USB device itself. The commands below are
            // sent only when it is also one of BT-40, BT-45C or Debug device.
            if ((deviceProductInt == 0) || (deviceProductInt == 1)) {
                return false;
            }
            if ((deviceProductInt == 2) || (deviceProductInt == 3) || (deviceProductInt == 4)) {
                // The 15-byte response buffer is reused for both reads. getSensorCommand is called
                // with false for the type's code.
                byte[] response = new byte[15];
                byte[] command = usbDevice.getSensorCommand(code, false);
                // Reads first, sends the command only if that read returned a non-negative result,
                // and reads again only if the send did too. The value field is 768 OR'd with the
                // command's first byte; a first byte of 5 gives 773.
                if (usbDevice.controlTransfer(161, 1, 768 | command[0], response) >= 0) {
                    if (usbDevice.controlTransfer(33, 9, 768 | command[0], command) >= 0) {
                        usbDevice.controlTransfer(161, 1, 768 | command[0], response);
                    }
                }
                return false;
            }
            Log.w(usbDevice.logTag, "Unknown product name.");
        } else
            Log.w(this.tag, "Unknown product name.");
        return false;
    }

    /**
     * Removes the given listener from the list of the type whose code equals x. If that type's
     * count drops to zero, it releases the type and then cancels any poll task whose group has no
     * listeners left.
     */
    protected final void unregisterListenerForType(int x, SensorDataListener listener) {
        String model = SystemInfo.getModel();

        for (SensorType t : SensorType.values()) {
            if (t.code == x) {

                ArrayList<SensorDataListener> items = this.listeners.get(t);
                for (int k = 0; k < items.size();k++) {
                    SensorDataListener l = items.get(k);
                    if (l.equals(listener)) {
                        t.decrementCount();
                        items.remove(k);
                        if (t.count <= 0) {
                            releaseSensorType(t);
                        }
                        // Setting k to the size ends the loop after the first match, so only one
                        // copy is removed.
                        k = items.size();
                    }
                }
            }
        }
        // Republishes this hub's table. It is the same map object as before, so the static map
        // already showed the removal.
        this.listenersByOwner.put(SensorHub.this, this.listeners);

        // The Interface and Unknown block has no break, so it falls through into Standalone's
        // break and the warning in default is not logged.
        switch(model){
            case "Interface":
            case "Unknown":{
                if (countActiveTypes(0) == 0) {
                    if (pollTask != null) {
                        // cancel(true) may interrupt the task's thread, unlike the detach path,
                        // which only sets the cancel flag.
                        pollTask.cancel(true);
                    }
                    pollTask = null;
                }
                if (countActiveTypes(1) == 0) {
                    if (poll2Task != null) {
                        poll2Task.cancel(true);
                    }
                    poll2Task = null;
                }
                if ((pollTask == null) && (poll2Task == null)) {
                    usbDevice.closeUsbCdcDevice(this);
                }
            }
            case "Standalone":{
                break;
            }
            default:{
                Log.w(tag, "Unknown model.");
            }
        }
    }

    /**
     * Removes the listener from every type it appears in, not just one. Each affected type has its
     * count lowered and is released at zero, then the task groups are checked as in
     * unregisterListenerForType.
     */
    protected final void unregisterListener(SensorDataListener listener) {
        String model = SystemInfo.getModel();

        for (SensorType t : SensorType.values()) {

            ArrayList<SensorDataListener> items = this.listeners.get(t);
            for (int k = 0; k < items.size();) {
                SensorDataListener l = items.get(k);
                if (l.equals(listener)) {
                    t.decrementCount();
                    items.remove(k);
                    if (t.count <= 0) {
                        releaseSensorType(t);
                    }
                    // Stops at the first match in each type. registerListener refuses duplicates,
                    // so there is at most one copy per type to remove.
                    break;
                }else{
                    k++;
                }
            }
        }
        this.listenersByOwner.put(SensorHub.this, this.listeners);

        switch(model){
            case "Interface":
            case "Unknown":{
                if (countActiveTypes(0) == 0) {
                    if (pollTask != null) {
                        pollTask.cancel(true);
                    }
                    pollTask = null;
                }
                if (countActiveTypes(1) == 0) {
                    if (poll2Task != null) {
                        poll2Task.cancel(true);
                    }
                    poll2Task = null;
                }
                if ((pollTask == null) && (poll2Task == null)) {
                    usbDevice.closeUsbCdcDevice(this);
                }
            }
            case "Standalone":{
                break;
            }
            default:{
                Log.w(tag, "Unknown model.");
            }
        }
    }

    /**
     * Returns true only when the model is Interface and the product name is one of the five known
     * names. Standalone returns false without logging, and Unknown or any other model logs an
     * error.
     */
    public final boolean isAvailable() {
        boolean result = false;
        String modelStr = SystemInfo.getModel();
        int modelInt = -1;
        switch(modelStr){
            case "Standalone":{
                modelInt = 0;
                break;
            }
            case "Interface":{
                modelInt = 1;
                break;
            }
            case "Unknown":{
                modelInt = 2;
                break;
            }
        }
        // An unlisted model string leaves modelInt at -1, and Unknown maps to 2. Both fall to
        // default.
        switch (modelInt) {
            case 0:
                break;
            case 1:{
                int productNameInt = -1;
                switch(SystemInfo.getProductName()) {
                        case "BT-40":
                            productNameInt = 2;
                            break;
                        case "Debug device":
                            productNameInt = 4;
                            break;
                        case "BT-30C":
                            productNameInt = 1;
                            break;
                        case "BT-35E":
                            productNameInt = 0;
                            break;
                        case "BT-45C":
                            productNameInt = 3;
                            break;
                }
                switch (productNameInt) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        result = true;
                        break;
                    default:
                        Log.w(this.tag, "Unknown product name.");
                }
                break;
            }
            default:{
                Log.e(this.tag, "Unknown model.");
            }
        }
        return result;

    }

    /**
     * Finds the type with the given code and adds the listener to it, raising the shared count. It
     * returns false for a duplicate listener or for a code that matches no type.
     */
    final boolean registerListener(int target, SensorDataListener listener) {
        boolean registered = false;
        for (SensorType sensor : SensorType.values()) {
            if (sensor.code == target) {

                // Checks only this hub's list, so the same listener can still be registered
                // through another hub.
                if (this.listeners.get(sensor).contains(listener)) {

                    Log.w(this.tag, "Already register listener.");
                } else {
                    sensor.count += 1;
                    this.listeners.get(sensor).add(listener);

                    registered = true;
                }
                break;
            }

        }
        // Publishes the table even when nothing was added, so a hub appears in the static map
        // after its first register call.
        this.listenersByOwner.put(this, this.listeners);
        return registered;
    }
}
