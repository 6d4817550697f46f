/*
 * Stand-in for the native USB library's connection to the camera, which is not in this tree.
 * It finds the camera among the attached USB devices; the native calls do nothing here.
 */
package com.epson.moverio.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.epson.moverio.hardware.usb.UvcCamera;

public final class UsbConnection {
    public final NativeHandle nativeHandle = new NativeHandle();
    private final UsbDevice device;

    private UsbConnection(UsbDevice device) {
        this.device = device;
    }

    /**
     * @throws LibraryException when no camera is attached or it may not be used.
     */
    public static UsbConnection open(Context context) throws LibraryException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (UvcCamera.UvcCameraModel model : UvcCamera.UvcCameraModel.values()) {
                if (model.vendorId == device.getVendorId() && model.productId == device.getProductId()) {
                    if (!manager.hasPermission(device)) {
                        throw new LibraryException(ErrorCode.DEVICE_ERROR, "No permission for the camera.");
                    }
                    return new UsbConnection(device);
                }
            }
        }
        throw new LibraryException(ErrorCode.DEVICE_ERROR, "No camera attached.");
    }

    public UvcHandle openUvcHandle(ContextWrapper context) throws LibraryException {
        return new UvcHandle(new UvcDevice());
    }

    public void close() {
    }
}
