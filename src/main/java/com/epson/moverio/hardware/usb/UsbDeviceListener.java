package com.epson.moverio.hardware.usb;

/**
 * Listens for a supported device being attached or detached.
 *
 */
public interface UsbDeviceListener {
  /**
   * Called when a supported model is attached.
   */
  public void onAttached();

  /**
   * Called after closing on a detach.
   */
  public void onDetached();
}
