/*
 * Holds one shared instance each of the display, sensor and camera USB controllers, created when
 * the first SystemInfo is constructed, and exposes them through static getters. getModel
 * classifies the platform: a standalone device by its build brand, an interface setup when any
 * controller sees hardware, and unknown otherwise. The product name and firmware version are then
 * taken either from build properties or from the connected display device.
 */
package com.epson.moverio.system;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.hardware.usb.UvcCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SystemInfo {

    public final String logTag = getClass().getSimpleName();

    private Context context = null;

    public final List<String> knownProducts = new ArrayList<>(Arrays.asList(
            "BT-35E",
            "BT-30C",
            "BT-40"
    ));

    public static UsbCdcControl displayManager = null;
    private static UsbHidControl sensorManager = null;
    private static UvcCamera proximityManager = null;

    /**
     * Each controller is created only if it is missing, so later instances reuse the controllers
     * built with the first Context.
     */
    public SystemInfo(Context context) {
        this.context = context;

        if (displayManager == null) {
            displayManager = new UsbCdcControl(this.context);
        }

        if (sensorManager == null) {
            sensorManager = new UsbHidControl(this.context);
        }

        if (proximityManager == null) {
            proximityManager = new UvcCamera(this.context);
        }

    }

    public static UsbCdcControl getDisplayManager() {
        return displayManager;
    }

    public static UsbHidControl getSensorManager() {
        return sensorManager;
    }

    public static UvcCamera getProximityManager() {
        return proximityManager;
    }

    /**
     * Returns "Unknown" when the model is unknown or no display device is found. On the interface
     * model, the display device's vendor and product ids are matched against UsbCdcModel; if
     * several match, the last match wins, and if none match, the result is null.
     */
    public static String getProductName() {

        String ret = "Unknown";
        switch (getModel()) {
            case "Standalone":
                ret = Build.PRODUCT;

                break;

            case "Interface": {
                String productName = null;
                if (displayManager.device == null) {
                    Log.e(displayManager.tag, "Not found USB Device.");
                } else {
                    // Look up the product name by the connected device's vendor and product id.
                    for (UsbCdcControl.UsbCdcModel deviceType : UsbCdcControl.UsbCdcModel.values()) {
                        if (deviceType.vendorId == displayManager.device.getVendorId() && deviceType.productId == displayManager.device.getProductId()) {
                            productName = deviceType.displayName;
                        }
                    }
                    ret = productName;
                }
                break;
            }

            default:
                break;

        }
        return ret;
    }

    /**
     * On the interface model, the reply to "getfirmver" is returned as received, with no error
     * check.
     */
    public static String getFirmwareVersion() {
        String ret = "Unknown";
        switch (getModel()) {
            case "Standalone":
                ret = Build.ID;
                break;

            case "Interface":
                ret = displayManager.sendCommand("getfirmver");
                break;

            default:
                break;

        }
        return ret;
    }

    /**
     * Requires the shared controllers to exist before the call, because the non-standalone branch
     * queries all three. One present device is enough to give "Interface".
     */
    public static String getModel() {
        String ret;


        if (android.os.Build.BRAND.equals("MOVERIO")) {
            ret = "Standalone";

        } else if (!displayManager.hasDevice() && !sensorManager.isDevicePresent() && !proximityManager.isUsbDevicePresent()) {
            ret = "Unknown";

        } else {
            ret = "Interface";
        }
        return ret;
    }

}
