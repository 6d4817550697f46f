/*
 * Finds an attached USB HID device whose vendor and product IDs match a fixed table, gets the
 * user's permission for it, opens it, claims the HID interfaces that hold up to two interrupt
 * endpoints, and starts a sensor with a fixed sequence of HID feature-report control transfers.
 * Callers identify themselves with a signature object, and a static map keeps two flags per
 * signature, {opened, awaiting permission}. The connection is closed only when no signature is
 * still marked opened, and the broadcast receiver is unregistered only when the map is empty. When
 * permission is missing, opening finishes in the receiver that registerUsbReceiver installs, so
 * that method must run before openUsbHidDevice. Data is then read by polling readInterruptData
 * with one of the two stored endpoints.
 */
package com.epson.moverio.hardware.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class UsbHidControl {
    public final String logTag = getClass().getSimpleName();

    // BEGIN FINALS
    private final String permissionAction = "com.android.example.USB_PERMISSION";
    private final int timeout = 1000;
    /**
     * Used as wIndex in controlTransfer, so every control request is addressed to interface 0.
     */
    private final int interfaceIndex = 0;
    private final int unusedMinusOne = -1;
    /**
     * These three keys name the extras put into the permission intent and read back in onReceive.
     */
    private final String sensorTypeKey = "sensor_type";
    private final String requestTypeKey = "request_permission_type";
    private final String usbHidType = "usb_hid";
    // END FINALS

    // BEGIN PRIVATES
    private Context context = null;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    /**
     * Shared by all signatures. A non-null value is what openUsbHidDevice takes to mean the device
     * is already open.
     */
    private UsbDeviceConnection connection = null;
    private UsbDeviceConnection secondConnection = null;
    /**
     * Kept together with receiverRef; registerUsbReceiver checks both before registering again.
     */
    private BroadcastReceiver receiver = null;
    private WeakReference receiverRef = null;
    // END PRIVATE

    static ArrayList<UsbDeviceListener> deviceCallbacks = null;
    /**
     * Static, so it is shared by every instance: signature -> {opened, awaiting permission}.
     * closeUsbCdcDevice keeps the connection while any entry has opened set.
     */
    static HashMap<Object, Boolean[]> openedHandles = new HashMap<Object, Boolean[]>();
    /**
     * The first interrupt endpoint found by initUsbHidDevice; inEndpoint2 holds the second. Both
     * are filled only while null and are cleared when the last handle closes.
     */
    public UsbEndpoint inEndpoint = null;
    public UsbEndpoint inEndpoint2 = null;



    // BEGIN sub2_command definition.
    private final byte[] cmdType1Sub2 = new byte[]{0x01, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType3Sub2 = new byte[]{0x03, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType5Sub2 = new byte[]{0x05, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType7Sub2 = new byte[]{0x07, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType9Sub2 = new byte[]{0x09, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType11Sub2 = new byte[]{0x0b, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType13Sub2 = new byte[]{0x0d, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType15Sub2 = new byte[]{0x0f, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType17Sub2 = new byte[]{0x11, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType19Sub2 = new byte[]{0x13, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType21Sub2 = new byte[]{0x15, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType23Sub2 = new byte[]{0x17, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType23Sub2Alt = new byte[]{0x17, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType25Sub2 = new byte[]{0x19, 0x02, 0x00, 0x02, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // END sub2_commands

    // BEGIN sub6_command definition.
    private final byte[] cmdType1Sub6 = new byte[]{0x01, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType3Sub6 = new byte[]{0x03, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType5Sub6 = new byte[]{0x05, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType7Sub6 = new byte[]{0x07, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType9Sub6 = new byte[]{0x09, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType11Sub6 = new byte[]{0x0b, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType13Sub6 = new byte[]{0x0d, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType15Sub6 = new byte[]{0x0f, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType17Sub6 = new byte[]{0x11, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType19Sub6 = new byte[]{0x13, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType21Sub6 = new byte[]{0x15, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType23Sub6 = new byte[]{0x17, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType23Sub6Alt = new byte[]{0x17, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private final byte[] cmdType25Sub6 = new byte[]{0x19, 0x02, 0x00, 0x06, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // END sub6 commands

    HashMap<Integer, Boolean> pendingPermissions = new HashMap<>();
    private final int stateIdle = 0;
    private final int stateBusy = 1;


    // BEGIN PRIVATE METHODS

    private UsbInterface findInterfaceFor(UsbEndpoint endpoint) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface face = usbDevice.getInterface(i);
            for (int j = 0; j < face.getEndpointCount(); j++) {
                if (face.getEndpoint(j).getAddress() == endpoint.getAddress()) {
                    return face;
                }
            }
        }
        return null;
    }

    /**
     * Returns false only when the device or manager is missing or openDevice fails; other failures
     * throw, and a failed claim closes the connection. A connection opened for an earlier
     * permission result is used again. A failed startSensorHid is only logged and still yields true.
     */
    private boolean initUsbHidDevice(int sensor_type) throws IOException {
        String logStr = null;
        if (usbDevice == null || usbManager == null) {
            logStr = "Not found USB Device or Manager.";
        } else if (connection == null && (connection = usbManager.openDevice(usbDevice)) == null) {
            logStr = "Could not connect UsbHidDevice.";
        }
        if (null != logStr) {
            Log.e(logTag, logStr);
            return false;
        }

        // Interrupt endpoints are gathered across all HID interfaces, in interface order and then
        // endpoint order. Direction is not checked. Because the slots fill only while null,
        // endpoints left from an earlier call without a close stay in place.
        for (int j = 0; j < this.usbDevice.getInterfaceCount(); j++) {
            UsbInterface usbInterface = this.usbDevice.getInterface(j);
            // Interfaces of any class other than HID are skipped.
            if (UsbConstants.USB_CLASS_HID != usbInterface.getInterfaceClass()) {
                continue;
            }
            int k = 0;
            while (k < usbInterface.getEndpointCount()) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                switch (endpoint.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                    case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                    case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        if (inEndpoint == null) {
                            inEndpoint = endpoint;
                            break;
                        } else if (inEndpoint2 == null) {
                            inEndpoint2 = endpoint;
                            break;
                        } else {
                            Log.w(this.logTag, "Unknown usb hid endpoint. Manage up to 2 usb hid endpoint.");
                            break;
                        }
                    default:
                        Log.e(this.logTag, "Unknown.....");
                        break;
                }
                ++k;
            }
        }
        // Each endpoint's own interface is claimed with force set to true, which lets Android
        // detach a kernel driver bound to it.
        UsbInterface inInterface = findInterfaceFor(inEndpoint);
        if (inInterface == null)
            throw new IllegalArgumentException("Device has no HID interface");
        if (inEndpoint == null)
            throw new IllegalArgumentException("Device has no INTERRUPT IN endpoint (type USB_ENDPOINT_XFER_INT, direction USB_DIR_IN");
        if (!connection.claimInterface(inInterface, true)) {
            // Closing and clearing the connection here makes the next open start with a fresh
            // openDevice.
            connection.close();
            connection = null;
            throw new IOException("Failed to claim HID interface");
        }

        // The second endpoint can sit on another interface. If it shares the first one's
        // interface, that interface is claimed a second time.
        if (inEndpoint2 != null) {
            UsbInterface inInterface2 = findInterfaceFor(inEndpoint2);
            if (inInterface2 == null)
                throw new IllegalArgumentException("Device has no HID interface");
            if (inEndpoint2 == null)
                throw new IllegalArgumentException("Device has no INTERRUPT IN endpoint (type USB_ENDPOINT_XFER_INT, direction USB_DIR_IN");
            if (!connection.claimInterface(inInterface2, true)) {
                connection.close();
                connection = null;
                throw new IOException("Failed to claim HID interface");
            }
        }
        // The sensor is started right after the claims. A negative result does not undo the open.
        if ((startSensorHid(sensor_type))<0) {
            Log.w(logTag, "Execution of initUsbHidDevice was successful. But execution of startSensorHid was failure.");
        }
        return true;
    }

    // END PRIVATE


    public UsbHidControl(Context c) {
        super();
        this.context = c;
        usbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        deviceCallbacks = new ArrayList<UsbDeviceListener>();
        findDevice();
    }


    /**
     * Priority comes from the order of the enum constants, not the order of the device list. When
     * nothing matches, usbDevice becomes null, even if a connection is open.
     */
    final void findDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice found = null;
        // Known products are tried in order; the first attached match wins.
        search:
        for (UsbHidProperty property : UsbHidProperty.values()) {
            for (UsbDevice device : deviceList.values()) {
                if (property.vendorId == device.getVendorId() && property.productId == device.getProductId()) {
                    found = device;
                    break search;
                }
            }
        }
        usbDevice = found;
    }


    /**
     * Rescans on every call, so the answer reflects devices attached or removed since the last
     * scan.
     */
    public final boolean isDevicePresent() {
        findDevice();
        return null != usbDevice;
    }

    /**
     * Register callback method of detect moverio device or not.
     *
     * @param callback - implements UsbDeviceListener.
     * @see UsbDeviceListener
     */
    public final boolean registerUsbDeviceStateCallback(UsbDeviceListener callback) {
        boolean ret = false;

        String logStr = null;
        if (callback == null) {
            logStr = "Cannot register UsbDeviceStateCallback. This is null.";
        } else if (!deviceCallbacks.contains(callback)) {
            deviceCallbacks.add(callback);
            ret = true;
        } else {
            logStr = "Already register UsbDeviceStateCallback.";
        }

        if (null != logStr) {
            Log.w(logTag, logStr);
        }
        return ret;
    }


    /**
     * Open usb HID connection.
     */
    public final void openUsbHidDevice(Object signature, int sensorType) throws IOException {
        Log.d(logTag, "openUsbHidDevice2()");
        // The intent names this app's package, so the permission result is delivered only to this
        // app's receiver.
        Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
        intent.putExtra(sensorTypeKey, sensorType);
        intent.putExtra(requestTypeKey, usbHidType);
        // The request code is the sensor type, so each type gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same code, so the extras it carries
        // are the current ones. Mutable, so the system can add the device and the result.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sensorType, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Already open: the caller is recorded as opened unless it already has an entry. Only
        // support for sensorType is checked; no start command is sent on this path.
        if (connection != null) {
            if (null == openedHandles.get(signature)) {
                openedHandles.put(signature, new Boolean[]{true, false});        // {opened, awaiting permission}
            }
            Log.w(logTag, "Already opened.");
            int[] supportTypes = getSupportedSensorTypes();
            boolean found = false;
            // The throw fires only at the last index without a match. Example: with the list {1,
            // 2, 4, 9, 10, 11} and type 5, index 5 is reached unmatched, so an IOException is
            // thrown.
            for (int i = 0; i < supportTypes.length; i++) {
                if (supportTypes[i] == sensorType) {
                    Log.d(logTag, "This type (" + sensorType + ") is supported.");
                    found = true;
                    break;
                } else if (i == supportTypes.length - 1 && !found) {
                    Log.w(logTag, "This type (" + sensorType + ") is not supported.");
                    throw new IOException("This type (" + sensorType + ") is not supported.");
                } else {
                    continue;
                }
            }
            return;
        }

        // Rescans, because the device may have been attached or removed since the constructor ran.
        findDevice();    // filtering wanted usb device.
        if (usbDevice == null) {
            Log.w(logTag, "Moverio not found.");
            throw new IOException("Moverio not found.");
        }


        // find supported sensor.
        int[] supportTypes = getSupportedSensorTypes();
        boolean found = false;
        for (int i = 0; i < supportTypes.length; i++) {
            if (supportTypes[i] == sensorType) {
                Log.d(logTag, "This type (" + sensorType + ") is supported.");
                found = true;
                break;
            } else if (i == supportTypes.length - 1 && !found) {
                Log.w(logTag, "This type (" + sensorType + ") is not supported.");
                throw new IOException("This type (" + sensorType + ") is not supported.");
            } else {
                continue;
            }
        }
        // Without permission, the sensor type is queued and the caller marked as awaiting; the
        // receiver later opens the device and flips the caller to opened. With permission, the
        // device is initialised now, and a false result becomes an IOException.
        if (!usbManager.hasPermission(usbDevice)) {
            pendingPermissions.put(sensorType, true);
            usbManager.requestPermission(usbDevice, pendingIntent);
            openedHandles.put(signature, new Boolean[]{false, true});    // {opened, awaiting permission}
        } else {
            if (!initUsbHidDevice(sensorType)) {
                throw new IOException("Initialize failed.");
            }
            openedHandles.put(signature, new Boolean[]{true, false});    // {opened, awaiting permission}
        }
    }

    /**
     * Close usb HID connection.
     */
    public final void closeUsbCdcDevice(Object signature) {
        Log.d(logTag, "closeUsbCdcDevice2(" + signature.getClass().getName() + ")");
        openedHandles.put(signature, new Boolean[]{false, false});
        for (Map.Entry<Object, Boolean[]> bEntry : openedHandles.entrySet()) {
            Boolean[] bValues = bEntry.getValue();
            if (bValues[0]) {
                Log.d(logTag, "It ended normally. However UsbHidControl is still in use.");
                return;
            }
        }

        inEndpoint = null;
        inEndpoint2 = null;

        usbDevice = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /* Get USB device's product name.
     * @return Enumed string constants of product name.
     * @see UsbHidControl.UsbHidProperty
     */
    public final String getProductName() {
        String ret = null;
        if (usbDevice == null) {
            Log.e(logTag, "Not found USB Device.");
        } else {
            for (UsbHidProperty h : UsbHidProperty.values()) {
                if (h.vendorId == usbDevice.getVendorId() && h.productId == usbDevice.getProductId()) {
                    ret = h.productName;
                }
            }
        }
        return ret;
    }

    /**
     * Builds a 15-byte command from a template. Byte 0 is picked from the sensor type, and byte 3
     * is 0x02 for sub2 or 0x06 otherwise. Example: type 2 with sub2 gives {0x05, 0x02, 0x00, 0x02,
     * 0x02, 0x0a, 0, ...}. An unknown type leaves byte 0 at 0x00 and only logs a warning. Types 29
     * and 30 share 0x17.
     */
    public final byte[] getSensorCommand(int sensorType, boolean sub2) {
        byte[] cmd = {0x00, 0x02, 0x00, 0x00, 0x02, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        switch (sensorType) {
            case 1:
                cmd[0] = 0x01;
                break;
            case 2:
                cmd[0] = 0x05;
                break;
            case 4:
                cmd[0] = 0x03;
                break;
            case 5:
                cmd[0] = 0x09;
                break;
            case 9:
                cmd[0] = 0x0d;
                break;
            case 10:
                cmd[0] = 0x0b;
                break;
            case 11:
                cmd[0] = 0x07;
                break;
            case 14:
                cmd[0] = 0x15;
                break;
            case 15:
                cmd[0] = 0x0f;
                break;
            case 16:
                cmd[0] = 0x13;
                break;
            case 29:
            case 30:
                cmd[0] = 0x17;
                break;
            case 35:
                cmd[0] = 0x11;
                break;
            case 8193:
                cmd[0] = 0x19;
                break;
            default:
                Log.w(logTag, "Unknown sensor type." + "(" + "#" + sensorType + ")");
                break;
        }

        if (sub2) {
            cmd[3] = 0x02;
        } else {
            cmd[3] = 0x06;
        }
        return cmd;
    }

    /**
     * Sensors type control.
     *
     * @param sensorType : sensor type to start.
     * @return result of the last control transfer; negative = failed.
     */
    public final int startSensorHid(int sensorType) {
        int errCode = -1;        // nothing.
        String productName = this.getProductName();
        int deviceId = -1;
        switch (productName) {
            case "BT-35E":
                deviceId = 0;
                break;
            case "BT-30C":
                deviceId = 1;
                break;
            case "BT-40":
                deviceId = 2;
                break;
            case "BT-45C":
                deviceId = 3;
                break;
            case "Debug device":
                deviceId = 4;
                break;
            default:
                Log.w(logTag, "Unknown product name.");
                break;
        }

        switch (deviceId) {
            case 0:        /* BT-35E */
            case 1:        /* BT-30C */
                break;

            case 2:        /* sub2, BT-40 */
            case 3:        /* sub2, BT-45C */
            case 4:        /* debug device */
                byte[] c = new byte[15];
                byte[] cmd = getSensorCommand(sensorType, true);        // sub2.
                // 0x01|0x20|0x80 is 0xA1 (device-to-host, class, interface), and request 0x01 is
                // the HID GET_REPORT. The value 0x300|id selects a feature report with ID cmd[0];
                // for example, type 4 gives 0x303.
                errCode = controlTransfer(0x01 | 0x20 | 0x80, 0x01, 0x300 | cmd[0], c);
                if (errCode >= 0) {
                    // 0x21 with request 0x09 is the HID SET_REPORT, sending the command bytes. The
                    // reply buffer c is reused, so it ends up holding the final read.
                    errCode = controlTransfer(0x01 | 0x20, 0x09, 0x300 | cmd[0], cmd);
                    if (errCode >= 0) {
                        errCode = controlTransfer(0x01 | 0x20 | 0x80, 0x01, 0x300 | cmd[0], c);
                    }
                }
                break;
        }
        return errCode;
    }


    /**
     * Every request goes to interface 0 with a 500 ms timeout, and the length is the full buffer.
     * Without a connection it returns -1 and sends nothing. On success it logs the whole buffer in
     * hex, not only the returned byte count.
     */
    public final int controlTransfer(int requestType, int request, int value, byte[] buffer) {
        int ret = -1;
        if (connection == null) {
            Log.w(logTag, "Usb hid device connection is nothing.");
        } else {
            ret = connection.controlTransfer(requestType, request, value, interfaceIndex, buffer, buffer.length, 500);
            Log.d(logTag, "# CONTROL REQUEST:" + ((requestType & 0x80) > 0 ? "GET" : "SET") + ":ret=" + ret + ", "
                            + String.format("0x%02x, 0x%02x, 0x%04x, 0x%04x", requestType, request, value, interfaceIndex)
            );
            if (ret < 0) {
                Log.w(logTag, "controlTransfer is failure. (" + ret + ")");
            } else {
                StringBuilder sb = new StringBuilder(buffer.length * 2);
                for (byte b : buffer) {
                    sb.append(String.format("%02x ", b & 0xff));
                }
                Log.d(logTag, sb.toString());
            }
        }
        return ret;
    }


    /**
     * read up to 64 bytes interrupt data.
     *
     * @return received data, or null if nothing was read.
     */
    public final byte[] readInterruptData(UsbEndpoint inEndpoint) {
        byte readBuffer[] = new byte[64];
        byte ret[] = null;
        if (connection != null && inEndpoint != null) {
            int retSize = connection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, inEndpoint.getInterval());
            if (retSize > 0) {
                ret = new byte[retSize];
                System.arraycopy(readBuffer, 0, ret, 0, retSize);
            } else {
                Log.w(logTag, "no data::EndPoint:#" + inEndpoint.getEndpointNumber());
            }
        }
        return ret;
    }

    /**
     * Rescans first. The table's own array is returned without a copy, so changing it changes the
     * table. Returns null when no known device is attached.
     */
    public final int[] getSupportedSensorTypes() {
        findDevice();
        int[] ret = null;
        if (usbDevice == null) {
            Log.e(logTag, "Not found USB Device.");
        } else {
            for (UsbHidProperty h : UsbHidProperty.values()) {
                if (h.vendorId == usbDevice.getVendorId() && h.productId == usbDevice.getProductId()) {
                    ret = h.supportedTypes;
                }
            }
        }
        return ret;
    }


    /**
     * The map is static, so this releases every signature, including those registered through
     * other instances.
     */
    @Override
    protected final void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // releaseUsbHidDevice removes the entry, so a copy of the keys is walked.
            for (Object signature : openedHandles.keySet().toArray()) {
                releaseUsbHidDevice(signature);
            }
        }
    }


    /* UsbManager Broadcast receiver implements. */
    public final void registerUsbReceiver(Object signature) {
        openedHandles.put(signature, new Boolean[]{false, false});        // {opened, awaiting permission} initialize.
        if (null != receiver && receiverRef.get() != null) {
            Log.w(logTag, "Already register usb receiver.");
        } else {
            final IntentFilter intentFilter = new IntentFilter(permissionAction);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            receiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    String logStr = null;
                    String action = intent.getAction();
                    boolean isMoverio = false;
                    // Attach and detach broadcasts carry no sensor type, so it defaults to 0
                    // there.
                    int sensor_type = intent.getIntExtra(sensorTypeKey, 0);
                    String request_type = intent.getStringExtra(requestTypeKey);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only broadcasts about a device in the table are handled; any other broadcast
                    // goes straight to the rescan at the end.
                    if (device != null) {
                        for (UsbHidProperty h : UsbHidProperty.values()) {
                            if (h.vendorId == device.getVendorId() && h.productId == device.getProductId()) {
                                isMoverio = true;
                                break;
                            }
                        }
                    }
                    if (isMoverio) {
                        if (permissionAction.equals(action)) {
                            // A mismatched request type is only logged; the device is still
                            // opened.
                            if (!usbHidType.equals(request_type)) {
                                Log.w(logTag, "This device is usb_hid. But request permission type is " + request_type + ".");
                            }
                            try {
                                if (!initUsbHidDevice(sensor_type)) {
                                    Log.e(logTag, "Failure initUsbHidDevice.");
                                } else {
                                    // initUsbHidDevice has already started the granted type. It is
                                    // removed first, so the loop starts only the other queued
                                    // types. Example: opens for types 1 and 4 both waited, and the
                                    // grant names 4. Init starts 4, the loop starts 1, then the
                                    // map is cleared.
                                    pendingPermissions.remove(sensor_type);
                                    for (Map.Entry<Integer, Boolean> pEntry : pendingPermissions.entrySet()) {
                                        int ret = startSensorHid(pEntry.getKey());
                                        if (ret<0) {
                                            Log.w(logTag, "Execution of initUsbHidDevice was successful. But execution of startSensorHid was failure.");
                                        }
                                    }
                                    pendingPermissions.clear();
                                    // Every caller that was waiting on permission becomes opened,
                                    // not just the one whose request produced this broadcast.
                                    for (Map.Entry<Object, Boolean[]> bEntry : openedHandles.entrySet()) {
                                        Boolean[] bValues = bEntry.getValue();
                                        if (bValues[1]) {
                                            bValues[0] = true;    // {opened, awaiting permission}.
                                            bValues[1] = false;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            logStr = "Usb device attached.";
                            Log.d(logTag, logStr);
                            for (int i = 0; i < deviceCallbacks.size(); i++) {
                                deviceCallbacks.get(i).onAttached();
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            logStr = "Usb device detached.";
                            Log.d(logTag, logStr);
                            // Closes every caller's handle. The last one closes the connection.
                            // put on keys that already exist does not change the map's structure
                            // during the iteration. Listeners are told afterwards.
                            for (Map.Entry<Object, Boolean[]> bEntry : openedHandles.entrySet()) {
                                closeUsbCdcDevice(bEntry.getKey());
                            }
                            for (int i = 0; i < deviceCallbacks.size(); i++) {
                                deviceCallbacks.get(i).onDetached();
                            }
                        }
                    }
                    // Runs after every broadcast, so usbDevice follows attach and detach events
                    // even for devices outside the table.
                    findDevice();
                }
            };
            // The permission result comes from this app's own PendingIntent.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
            // Together with receiver, this is what registerUsbReceiver checks to avoid registering
            // twice.
            receiverRef = new WeakReference(receiver);
        }
    }

    /*
     * Close Usb connection, unregister Broadcast receiver.
     */
    public final void releaseUsbHidDevice(Object signature) {
        closeUsbCdcDevice(signature);
        openedHandles.remove(signature);
        if (!openedHandles.isEmpty()) {
            Log.d(logTag, "It ended normally. However UsbHidControl is still in use.");
            return;
        }
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        // Each pass removes the first listener equal to the one at the current last index. The
        // list shrinks by one per pass, so the index stays valid and the list ends empty.
        for (int i = deviceCallbacks.size() - 1; i >= 0; i--) {
            UsbDeviceListener listener = deviceCallbacks.get(i);
            for (int j = 0; j < deviceCallbacks.size(); j++) {
                if (deviceCallbacks.get(j).equals(listener)) {
                    deviceCallbacks.remove(j);
                    break;
                }
            }
        }
    }
    /*
     * BEGIN ENUMS
	 */

    /**
     * Supported Hid product..
     * *
     */
    protected enum UsbHidProperty {
        USB_HID_PROPERTY_BT35E(0, 0x483, 0x5750, "BT-35E", new int[]{
                1, 2, 4, 5, 9, 10, 11
        }),
        USB_HID_PROPERTY_BT30C(1, 0x4B8, 0x0C0C, "BT-30C", new int[]{
                1, 2, 4, 9, 10, 11
        }),
        /**
         * This and the next two constants accept the same sensor types.
         */
        USB_HID_PROPERTY_BT40(2, 0x4B8, 0x0d12, "BT-40", new int[]{
                1, 2, 4, 5, 9, 10, 11, 15, 35, 16, 14, 30, 29, 8193
        }),

        USB_HID_PROPERTY_BT45C(2, 0x4B8, 0x0C0E, "BT-45C", new int[]{
                1, 2, 4, 5, 9, 10, 11, 15, 35, 16, 14, 30, 29, 8193
        }),
        USB_HID_PROPERTY_DEBUG(2, 0x4B8, 0x0C0F, "Debug device", new int[]{
                1, 2, 4, 5, 9, 10, 11, 15, 35, 16, 14, 30, 29, 8193
        });

        String productName;
        private int productType;
        int vendorId;
        int productId;
        int[] supportedTypes;

        /**
         * The types array is stored as given and handed out unchanged by getSupportedSensorTypes.
         */
        UsbHidProperty(int productType, int vid, int pid, String productName, int[] types) {
            this.productType = productType;
            this.vendorId = vid;
            this.productId = pid;
            this.productName = productName;
            this.supportedTypes = types;
        }
    }

	/*
     * END ENUMS
	 */
}
