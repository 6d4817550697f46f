/*
 * Finds one recognized USB device, gets permission for it, and then takes one of two paths. A
 * device in DFU mode has interface 0 claimed for raw DFU control transfers. Any other recognized
 * device gets a CDC command session to read its firmware version and request DFU mode. Typical
 * flow: `create` once, then `connectSetting` registers attach and detach handling, then `open` or
 * an attach event. A missing permission suspends the flow until `usbPermissionReceiver` resumes
 * it. Results go to the `OpenCallback`, and device name and firmware text go to the static
 * `DeviceListener`. The shared fields (`devID`, `pmFlg`, `usbDevice` and the connection) are
 * rewritten by each of these steps.
 */
package com.epson.moverio.updatetool.dfu;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.epson.moverio.updatetool.BuildConfig;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.command.CommandExecuteManager;
import com.epson.moverio.updatetool.utility.ResApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class DFUDevice {
    private static final String TAG = "DFUDevice";
    /**
     * Every log call in this class is gated on this build flag.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Two separate actions let the shared permission receiver tell a DFU-mode device's grant from
     * a normal-mode device's grant.
     */
    private static final String ACTION_USB_PERMISSION = "com.epson.moverio.updatetool.epson.moverio.updatetool.test.USB_PERMISSION";
    private static final String ACTION_DFU_PERMISSION = "com.epson.moverio.updatetool.epson.moverio.updatetool.test.dfu_USB_PERMISSION";
    /**
     * A device matching both this vendor ID and the next product ID is classified as `DEVICE_DFU`.
     */
    private final static int vid_dfu = 0x0483;      // DFU Vendor ID= 1155
    private final static int pid_dfu = 0xDF11;      // DFU Product ID= 57105
    private final static int vid_epson = 0x04b8;    // Vendor ID= 1208
    private final static int pid_30C = 0x0c0c;      // Moverio 30C Product ID= 3084
    private final static int pid_30E35E = 0x5770;   // Moverio 30E/ES/EGNX Product ID= 22352
    private final static int pid_NEMO_EG = 0x0C0F;  // Nemo EG Product ID= 3087
    private final static int pid_NEMO_IF = 0x0d12;  // Nemo IF Product ID= 3346
    private final static int pid_NEMO_IFC = 0x0c0e; // Nemo IF_CERT Product ID = 3086

    /**
     * Non-null only after `setUpConnection` claimed interface 0. Every DFU request method below
     * needs it.
     */
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    /**
     * CDC session created by `cdcOpen`; `close` ends it and clears this field.
     */
    private CommandExecuteManager commandManager;
    /**
     * Both `cdcOpen` and `setUpConnection` set this. A detach event for this exact device resets
     * the class state.
     */
    private UsbDevice usbDevice;

    private Context context;
    private OpenCallback cbMethod;
    // static instance for Singleton
    private static DFUDevice sInstance;
    /**
     * Must be set before `open` or any attach or detach event, since it is called without a null
     * check.
     */
    private static DeviceListener deviceListener;

    /**
     * Expected device ID given to `connectSetting`. `UpdateCheck` rejects other IDs, and the value
     * 0x02 makes `getDeviceFWversion` also require a dot in the reply.
     */
    private int target;
    /**
     * Rewritten by every `findDFUDevice` call, and reset to `DEVICE_XXX`'s ID on detach of the
     * held device.
     */
    private int devID;
    private String deviceName = "";
    private String deviceFW = "";
    /**
     * Firmware version the app carries; a device reporting exactly this string is not updated.
     */
    private String resVer = "";
    /**
     * Set once `usbPermissionReceiver` has been registered, so `unregReceiver` unregisters it only
     * then.
     */
    private boolean recvFlg = false;
    /**
     * Set while a permission request is pending. Further attach events are ignored until a detach
     * or a permission result clears it.
     */
    private boolean pmFlg = false;
    /**
     * Stored by `open` and passed back unchanged as the second argument of `onFinish`.
     */
    private boolean upStart = false;

    /**
     * The ID numbers are what `devID` and the callbacks carry. The names are shared mutable state
     * that `create` replaces from string resources.
     */
    public enum devInfo {
        DEVICE_XXX(0, "Unknown"),
        DEVICE_DFU(1, "Unknown"),
        DEVICE_30C(2, "Unknown"),
        DEVICE_40(3, "Unknown"),
        DEVICE_XX_IFC(4, "Unknown");

        private final int id;
        private String name;

        private devInfo(int num, String str) {
            this.id = num;
            this.name = str;
        }

        private int getId() {
            return id;
        }

        private String getName() {
            return name;
        }

        private void setName(String str) {
            this.name = str;
        }
    }

    // Callback
    public interface OpenCallback {
        /**
         * Receives 0 when no usable device or session was found, and 0x01 when the found device's
         * ID differs from `target`.
         */
        void onNonDevice(int flag);
        void onPermission();
        void onReboot();
        void onModeFailed();
        void onDetach();
        void onNonUpdate();
        void onReConMsg();
        void onFinish(boolean res, boolean up, int id);
    }

    // Listener
    public interface DeviceListener {
        void onDevice(int id, String dev, String fw);
    }

    /**
     * Only the first call has an effect; later calls keep the first context and do not reload the
     * names.
     */
    public static void create(Context context) {
        if (sInstance == null) {
            sInstance = new DFUDevice();
            sInstance.context = context;
            devInfo.DEVICE_XXX.setName(ResApplication.getContext().getString(R.string.device_name_XXX));
            devInfo.DEVICE_DFU.setName(ResApplication.getContext().getString(R.string.device_name_DFU));
            devInfo.DEVICE_30C.setName(ResApplication.getContext().getString(R.string.device_name_30C));
            devInfo.DEVICE_40.setName(ResApplication.getContext().getString(R.string.device_name_40_IF));
            devInfo.DEVICE_XX_IFC.setName(ResApplication.getContext().getString(R.string.device_name_40_IFC));
        }
    }

    /**
     * Returns null until `create` has run.
     */
    public static DFUDevice getInstance() {
        return sInstance;
    }

    public static void setListener(DeviceListener l) {
        deviceListener = l;
    }

    /**
     * Must run before `open`, which calls `cbMethod` without a null check. The receiver registered
     * here stays until `unregReceiver`.
     */
    public void connectSetting(OpenCallback callback, int tgtDev, String appFW) {
        cbMethod = callback;
        target = tgtDev;
        resVer = appFW;
        // Set filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * `findDFUDevice` sets `devID` as a side effect. Without permission the flow stops here and
     * resumes in `usbPermissionReceiver`. With permission, a DFU device is claimed and reported
     * through `onFinish`, and any other device goes through a CDC session, a version read and
     * `UpdateCheck`.
     */
    public void open(boolean up) {
        upStart = up;
        UsbDevice dfuDevice = findDFUDevice();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if ((manager != null) && (dfuDevice != null)) {
            deviceName = sortingDevice(devID);
            if (!manager.hasPermission(dfuDevice)) {
                getPermission(dfuDevice, manager);
            } else {
                if (devID == devInfo.DEVICE_DFU.getId()) {
                    boolean opened = setUpConnection(dfuDevice);
                    outputDeviceInfo(0x03);
                    cbMethod.onFinish(opened, upStart, devID);
                } else if (cdcOpen(dfuDevice)) {
                    try {
                        String firm = getDeviceFWversion();
                        outputDeviceInfo(0x03);
                        UpdateCheck(devID, firm);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        cbMethod.onNonDevice(0);
                    }
                } else {
                    cbMethod.onNonDevice(0);
                }
            }
        } else {
            if (DEBUG) { Log.d(TAG, "USB open : NG"); }
            cbMethod.onNonDevice(0);
        }
    }

    /**
     * Returns true only when an update is due. Example: `target` 3, id 3, `firm` "1.0", `resVer`
     * "1.1" calls `onFinish(true, true, 3)`. The same values with id 2 call `onReConMsg` instead.
     * If `firm` equals `resVer`, only `onNonUpdate` is called.
     */
    private boolean UpdateCheck(int id, String firm) {
        boolean ret = false;
        if (DEBUG) { Log.d(TAG, "device ID = " + id); }
        if (target != id) {
            cbMethod.onNonDevice(0x01);
        } else if (firm.equals(resVer)) {
            if (DEBUG) {
                Log.d(TAG, "do not update. : DeviceFW = " + firm + ", AppFW = " + resVer);
            }
            cbMethod.onNonUpdate();
        } else {
            if (id == devInfo.DEVICE_30C.getId()) {
                if (DEBUG) {
                    Log.d(TAG, "Unplug the device and plug it with holding Vol Up and Down to boot on update mode.");
                }
                cbMethod.onReConMsg();
            } else if (id == devInfo.DEVICE_40.getId() || id == devInfo.DEVICE_XX_IFC.getId()) {
                if (DEBUG) { Log.d(TAG, "go DFU mode..."); }
                cbMethod.onFinish(true, true, devID);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * The action is chosen by `devID`, so the grant comes back to the matching branch of
     * `usbPermissionReceiver`.
     */
    private void getPermission(UsbDevice device, UsbManager manager) {
        if (devID == devInfo.DEVICE_DFU.getId()) {
            // request Permission
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_DFU_PERMISSION), 0);
            manager.requestPermission(device, permissionIntent);
            // Set filter
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DFU_PERMISSION);

            context.registerReceiver(usbPermissionReceiver, filter);
        } else if ((devID == devInfo.DEVICE_30C.getId()) || devID == devInfo.DEVICE_40.getId() || devID == devInfo.DEVICE_XX_IFC.getId()) {
            // request Permission
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), 0);
            manager.requestPermission(device, permissionIntent);
            // Set filter
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            // Set receiver
            context.registerReceiver(usbPermissionReceiver, filter);
        }
        if (DEBUG) { Log.d(TAG, "get permission: devID = " + devID); }
        // `recvFlg` lets `unregReceiver` remove the permission receiver. `pmFlg` makes attach
        // events ignored until the grant is handled.
        recvFlg = true;
        pmFlg = true;
    }

    /**
     * The claimed interface is released before its connection closes. Each part is nulled after
     * closing, so repeated calls do nothing more.
     */
    public void close() {
        if(usbDeviceConnection != null) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
            usbDeviceConnection = null;
            usbDevice = null;
        }

        if (commandManager != null) {
            commandManager.close();
            commandManager = null;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws `IllegalArgumentException`, which is
     * swallowed here.
     */
    public void unregReceiver() {
        try {
            context.unregisterReceiver(broadcastReceiver);
            if (recvFlg) {
                context.unregisterReceiver(usbPermissionReceiver);
            }
        } catch (IllegalArgumentException e) { /* NOP */ }
    }

    /**
     * Maps an ID to its display name; an unrecognized ID gets `DEVICE_XXX`'s name.
     */
    private String sortingDevice(int devID) {
        if (devID == devInfo.DEVICE_DFU.getId()) {
            return devInfo.DEVICE_DFU.getName();
        } else if(devID == devInfo.DEVICE_30C.getId()) {
            return devInfo.DEVICE_30C.getName();
        } else if(devID == devInfo.DEVICE_40.getId()) {
            return devInfo.DEVICE_40.getName();
        } else if(devID == devInfo.DEVICE_XX_IFC.getId()) {
            return devInfo.DEVICE_XX_IFC.getName();
        } else {
            return devInfo.DEVICE_XXX.getName();
        }
    }

    /**
     * `req` is a bitmask: 0x01 adds the name, 0x02 adds the firmware text. The listener is first
     * called with nulls, then with the filled values. Example: `devID` 3, `deviceFW` "1.0",
     * `resVer` "1.1", `req` 0x03 gives `onDevice(3, name, "1.0 -> 1.1")`. A DFU device gets "->
     * 1.1", since no version is read from it.
     */
    private void outputDeviceInfo(int req) {
        String dName = null;
        String fw = null;
        deviceListener.onDevice(devID, null, null);
        if ((req & 0x01) != 0) { dName = deviceName; }
        if ((req & 0x02) != 0) {
            if (devID == devInfo.DEVICE_DFU.getId()) {
                fw = "-> " + resVer;
            } else {
                fw = deviceFW + " -> " + resVer;
            }
        }
        deviceListener.onDevice(devID, dName, fw);
    }

    /**
     * Makes up to 11 reads, each after a 300 ms sleep, so about 3.3 s at most. A reply longer than
     * one character is accepted, and when `target` is 0x02 it must also contain a dot. If none is
     * accepted, the last reply is returned as is without updating `deviceFW`, and a null last
     * reply throws.
     */
    private String getDeviceFWversion() throws NullPointerException {
        String firm = "";
        if(commandManager == null) {
            throw new NullPointerException();
        }
        for (int i = 0; i <= 10; i++) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupt only restores the thread's flag; the loop goes on reading.
                Thread.currentThread().interrupt();
            }
            firm = commandManager.getFWVersion();
            if (target == 0x02) {
                if ((firm != null) && (firm.length() > 1) && (firm.contains("."))) {
                    deviceFW = firm;
                    if (DEBUG) { Log.d(TAG, "fwVer = " + firm + ", i = " + i); }
                    break;
                }
            } else {
                if ((firm != null) && (firm.length() > 1)) {
                    deviceFW = firm;
                    if (DEBUG) { Log.d(TAG, "fwVer = " + firm + ", i = " + i); }
                    break;
                }
            }
        }
        if (firm == null) {
            throw new NullPointerException();
        }

        return firm;
    }

    /**
     * Sends the DFU-mode command up to 101 times with no delay, stopping at the first non-empty
     * reply. Returns null when no session exists.
     */
    private String setDFUmode() {
        String rcv = null;
        if(commandManager == null) {
            return rcv;
        }

        for (int i = 0; i <= 100; i++) {
            rcv = commandManager.goDFUmode();
            if ((rcv != null) && (rcv.length() > 0)) {
                break;
            }
        }

        return rcv;
    }

    /**
     * Only an exact "OK" reply counts. On success, both receivers are unregistered before
     * `onReboot`, so the following detach and attach are not handled here.
     */
    public boolean goUpdate() {
        boolean res = false;
        String rcv = setDFUmode();
        if ("OK".equals(rcv)) {
            unregReceiver();
            res = true;
            cbMethod.onReboot();
        } else {
            cbMethod.onModeFailed();
        }
        if(DEBUG) { Log.d(TAG, "goupdate: rcv = " + rcv); }

        return res;
    }

    /**
     * Handles attach and detach for the whole time between `connectSetting` and `unregReceiver`.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(DEBUG) {
                Log.d(TAG, "1: usb permission = " + action + ", extras = " + intent.getExtras() + ", pmFlg = " + pmFlg);
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // While a permission request is pending, attach events are ignored.
                if (!pmFlg) {
                    // The result is discarded; the call is made only to refresh `devID`, and
                    // `open` searches again.
                    findDFUDevice();
                    deviceName = sortingDevice(devID);
                    if (devID != devInfo.DEVICE_XXX.getId()) {
                        if(devID == devInfo.DEVICE_DFU.getId()){
                            outputDeviceInfo(0x03);
                        } else if(devID != devInfo.DEVICE_XXX.getId()) {
                            outputDeviceInfo(0x01);
                        }
                        // `onPermission` is called after `open` returns, whatever `open` reported.
                        open(true);
                        cbMethod.onPermission();
                    }
                    if(DEBUG) {
                        Log.d(TAG, "usb attached: devID = " + devID);
                    }
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the detach of the device held in `usbDevice` resets state. Other detaches
                // just re-report the current `devID` to the listener.
                if ((usbDevice != null) && usbDevice.equals(device)) {
                    devID = devInfo.DEVICE_XXX.getId();
                    deviceName = devInfo.DEVICE_XXX.getName();
                    deviceFW = "";
                    close();
                    cbMethod.onDetach();
                    pmFlg = false;
                }
                deviceListener.onDevice(devID, null, null);
                if(DEBUG) {
                    Log.d(TAG, "usb detached: devID = " + devID + ", pmFlg = " + pmFlg);
                }
            }
        }
    };

    private BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to denied when the extra is missing.
            boolean res = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            if(DEBUG) {
                Log.d(TAG, "2: usb permission = " + action + ", extras = " + intent.getExtras() + "permission = " + res);
            }

            if (ACTION_USB_PERMISSION.equals(action)) {
                if (!res) {
                    close();
                    if (cbMethod != null) {
                        cbMethod.onFinish(false, upStart, devID);
                    }
                } else {
                    // Uses the device carried in the permission intent, not the one found by the
                    // earlier search.
                    if (cdcOpen(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                        try {
                            String firm = getDeviceFWversion();
                            outputDeviceInfo(0x03);
                            UpdateCheck(devID, firm);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            cbMethod.onNonDevice(0);
                        }
                    } else {
                        cbMethod.onNonDevice(0);
                    }
                }
                // Cleared after the grant or denial is handled, so attach events are processed
                // again.
                pmFlg = false;
            }

            // On grant this claims the DFU device and unregisters the receiver. On denial it stays
            // registered. pmFlg is cleared either way.
            if(ACTION_DFU_PERMISSION.equals(action)) {
                if (!res) {
                    close();
                } else {
                    outputDeviceInfo(0x03);
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    setUpConnection(dev);
                    context.unregisterReceiver(this);
                }
                pmFlg = false;
                // `onFinish` reports the permission result, and is skipped when no callback was
                // set.
                if(cbMethod == null) { return; }
                cbMethod.onFinish(res, upStart, devID);
            }

        }
    };

    /**
     * Claims interface 0 with force set, so a kernel driver bound to it is detached. usbDevice and
     * usbDeviceConnection are set only on success, but usbInterface is set regardless. A connection
     * whose claim fails is closed.
     */
    private boolean setUpConnection(UsbDevice device) {
        boolean result = false;

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(manager == null) {
            return result;
        }

        UsbDeviceConnection connection = manager.openDevice(device);
        usbInterface = device.getInterface(0);
        if (connection != null && connection.claimInterface(usbInterface, true)) {
            usbDevice = device;
            usbDeviceConnection = connection;
            result = true;
        } else if (connection != null) {
            connection.close();
        }

        return result;
    }

    /**
     * Scans attached devices, with `devID` reset to `DEVICE_XXX`'s ID first. A match on the vendor
     * ID of `vid_epson` with any of three product IDs returns at once. A DFU match is remembered,
     * but scanning goes on, so a DFU device and a 30C device attached together yield the 30C
     * device with `devID` 2 in either order. Among several DFU devices, the last one iterated is
     * kept.
     */
    private UsbDevice findDFUDevice() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(manager == null) {
            return null;
        }

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device = null;
        devID = devInfo.DEVICE_XXX.getId();
        while(deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if ((usbDevice.getVendorId() == vid_dfu) && (usbDevice.getProductId() == pid_dfu)) {
                devID = devInfo.DEVICE_DFU.getId();
                device = usbDevice;
            } else if(usbDevice.getVendorId() == vid_epson) {
                if (usbDevice.getProductId() == pid_30C) {
                    devID = devInfo.DEVICE_30C.getId();
                    device = usbDevice;
                    return device;
                } else if (usbDevice.getProductId() == pid_NEMO_IF) {
                    devID = devInfo.DEVICE_40.getId();
                    device = usbDevice;
                    return device;
                } else if (usbDevice.getProductId() == pid_NEMO_IFC) {
                    devID = devInfo.DEVICE_XX_IFC.getId();
                    device = usbDevice;
                    return device;
                }
            }
            if(DEBUG) {
                Log.d(TAG, "device:" + devID +
                        ", VendorID:" + usbDevice.getVendorId() +
                        ", ProductID:" + usbDevice.getProductId());
            }
        }

        return device;
    }

    /**
     * Wraps the current interface and connection. Both come from `setUpConnection`, so call this
     * after a DFU claim.
     */
    public UsbInterfaceTrack getUsbInterfaceSector() {
        return UsbInterfaceTrack.create(usbInterface, usbDeviceConnection);
    }

    /**
     * Any failure is rethrown as `IllegalArgumentException`, including a negative length or a
     * missing connection.
     */
    public DFUStatus getStatus() throws IllegalArgumentException {
        try {
            byte[] b = new byte[6];
            // USB_DIR_IN | USB_TYPE_CLASS | interface equals 0xA1, the same as DFU_REQUEST_TYPE |
            // 0x80. The 6-byte DFU status is bStatus, a 3-byte little-endian bwPollTimeout, bState
            // and iString.
            int len = usbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_IN|UsbConstants.USB_TYPE_CLASS|0x01, DFUConstants.DFU_GETSTATUS, 0, 0, b, 6, 5000);

            if (len < 0) {
                throw new Exception("USB Failed during getStatus");
            }

            DFUStatus dfuStatus = new DFUStatus();
            dfuStatus.status = b[0];
            dfuStatus.state = b[4];
            // `bwPollTimeout` is assembled low byte first from `b[1]` to `b[3]`. Example: 0x10,
            // 0x27, 0x00 gives 0x002710, which is 10000.
            dfuStatus.pollTimeout = 0;
            dfuStatus.pollTimeout |= (0xFF & b[3]) << 16;
            dfuStatus.pollTimeout |= (0xFF & b[2]) << 8;
            dfuStatus.pollTimeout |= (0xFF & b[1]);

            return dfuStatus;
        } catch (Exception e) {
            throw new IllegalArgumentException("USB no connected");
        }
    }

    /**
     * Reads one byte with request type 0xA1. The byte is sign-extended to int, so a value above
     * 0x7F comes back negative.
     */
    public int getState() throws Exception {
        byte[] state;
        int len;

        if (usbDeviceConnection == null) {
            throw new IllegalArgumentException("USB no connected");
        }

        state = new byte[1];
        len = usbDeviceConnection.controlTransfer(
                DFUConstants.DFU_REQUEST_TYPE | 0x80,
                DFUConstants.DFU_GETSTATE,
                0,
                0,
                state,
                1,
                5000);

        if (len < 0) {
            throw new Exception("USB Failed during getState");
        }

        return state[0];
    }

    /**
     * No data stage, and timeout 0, which Android treats as no timeout.
     */
    public void clearStatus() throws Exception {
        int len;

        if (usbDeviceConnection == null) {
            throw new IllegalArgumentException("USB no connected");
        }

        len = usbDeviceConnection.controlTransfer(DFUConstants.DFU_REQUEST_TYPE, DFUConstants.DFU_CLRSTATUS, 0, 0, null, 0, 0);
        if (len < 0) {
            throw new Exception("USB Failed during clearStatus");
        }
    }

    public void abort() throws Exception {
        int len;

        if (usbDeviceConnection == null) {
            throw new IllegalArgumentException("USB no connected");
        }

        len = usbDeviceConnection.controlTransfer(DFUConstants.DFU_REQUEST_TYPE, DFUConstants.DFU_ABORT, 0, 0, null, 0, 0);
        if (len < 0) {
            throw new Exception("USB Failed during abort");
        }
    }

    /**
     * `block` goes in wValue, and all of `data` is sent in one control transfer with no timeout.
     */
    public void download(byte[] data, int block) throws Exception {
        if (usbDeviceConnection == null) {
            throw new IllegalArgumentException("USB no connected");
        }

        int len = usbDeviceConnection.controlTransfer(DFUConstants.DFU_REQUEST_TYPE, DFUConstants.DFU_DNLOAD, block, 0, data, data.length, 0);
        if (len < 0) {
            throw new Exception("USB failed during firmware download");
        }
        if (DEBUG) { Log.d(TAG, "download data = " + data.length + ", block = " + block); }
    }

    /**
     * Fills `data` from the device with request type 0xA1. In debug builds the log reads `data[0]`
     * to `data[5]`, so `data` must hold at least 6 bytes there.
     */
    public void upload(byte[] data, int block) throws Exception {
        if (usbDeviceConnection == null) {
            throw new IllegalArgumentException("USB no connected");
        }

        int len = usbDeviceConnection.controlTransfer(DFUConstants.DFU_REQUEST_TYPE | 0x80, DFUConstants.DFU_UPLOAD, block, 0, data, data.length, 0);
        if (len < 0) {
            throw new Exception("USB failed during firmware upload");
        }
        if (DEBUG) {
            Log.d(TAG, "upload data = " + data[0] + "," + data[1] + "," + data[2] + "," + data[3] + "," + data[4] + "," + data[5] + ", data size = " + data.length);
        }
    }

    /**
     * Any previous session is closed first. The new manager is kept even when open fails; false
     * means an IOException occurred or open refused. The device is held, so its detach is seen.
     */
    private boolean cdcOpen(UsbDevice device) {
        boolean ret = false;
        if(commandManager != null) {
            commandManager.close();
        }
        usbDevice = device;

        commandManager = new CommandExecuteManager();
        try {
            ret = commandManager.open(context, device);
        } catch (IOException e) {
            if (DEBUG) { Log.d(TAG, "USB connect : NG"); }
        }

        return ret;
    }
}
