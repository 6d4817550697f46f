/*
 * Handles USB permission results, attach and detach broadcasts for one UsbCdcControl. Each
 * broadcast is first checked against the supported models' vendor and product ids. A granted
 * permission opens the owner's shared connection and marks every handle waiting for permission as
 * opened; an attach notifies listeners; a detach closes every handle and then notifies listeners.
 * A broadcast about any other device is treated as a detach only when the owner can no longer find
 * a supported device.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Map;

final class UsbCdcControlReceiver extends BroadcastReceiver {
  final UsbCdcControl owner;

  UsbCdcControlReceiver(UsbCdcControl owner) {
    this.owner = owner;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String reqType = intent.getStringExtra("request_permission_type");
    // Refreshes owner.device from the current device list, so the null checks below reflect what
    // is attached now.
    owner.findDevice();
    UsbDevice checkDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    boolean isCdcDevice = false;
    if (checkDevice != null) {
      for (UsbCdcControl.UsbCdcModel n : UsbCdcControl.UsbCdcModel.values()) {
        if (n.vendorId == checkDevice.getVendorId()
            && n.productId == checkDevice.getProductId()) {
          isCdcDevice = true;
          break;
        }
      }
    }

    if (isCdcDevice) {
      if ("com.android.example.USB_PERMISSION".equals(action)) {

        Log.d(owner.tag, "Usb permission check.");

        // A different request type is only logged; the permission is still handled.
        if (!"usb_cdc".equals(reqType)) {
          Log.w(owner.tag, "This device is usb_cdc. But request permission type is " + reqType
              + ".");
        }

        // If permission was denied, waiting handles stay waiting and nothing is opened.
        if (owner.device != null
            && owner.usbManager.hasPermission(owner.device)) {
          if (!owner.openConnection()) {
            Log.e(owner.tag, "Failure initUsbCdcDevice.");
            return;
          }

          // Each value is {opened, waiting for permission}; only handles that asked for permission
          // are promoted.
          for (Map.Entry<Object, Boolean[]> entry : UsbCdcControl.openHandles
              .entrySet()) {
            if (entry.getValue()[1]) {
              entry.getValue()[0] = true;
              entry.getValue()[1] = false;
            }
          }
        }
      } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

        Log.d(owner.tag, "Usb device attached.");

        for (int i = 0; i < owner.listeners.size(); i++) {
          owner.listeners.get(i).onAttached();
        }

      } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

        Log.d(owner.tag, "Usb device detached.");

        // closeDevice only replaces the value of an existing key, which does not change the map's
        // structure, so this iteration can continue; the shared connection is released once no
        // handle is left opened.
        for (Map.Entry<Object, Boolean[]> entry : UsbCdcControl.openHandles
            .entrySet()) {
          owner.closeDevice(entry.getKey());
        }

        for (int i = 0; i < owner.listeners.size(); i++) {
          owner.listeners.get(i).onDetached();
        }

      }
    } else {
      // Covers broadcasts with no device extra or a device of another model, for any of the three
      // actions.
      if (owner.device == null) {
        for (Map.Entry<Object, Boolean[]> entry : UsbCdcControl.openHandles
            .entrySet()) {
          owner.closeDevice(entry.getKey());
        }
        for (int i = 0; i < owner.listeners.size(); i++) {
          owner.listeners.get(i).onDetached();
        }
      }
    }
  }
}
