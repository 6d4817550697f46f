package com.epson.moverio.system;

/**
 * Receives headset state changes registered through DeviceManager.
 */
public interface HeadsetStateCallback {
    /**
     * Called when the headset has been attached.
     */
    void onHeadsetAttached();

    /**
     * Called when the headset has been detached.
     */
    void onHeadsetDetached();

    /**
     * Called when the headset starts displaying content.
     */
    void onHeadsetDisplaying();

    /**
     * Called when the headset stops displaying because of a temperature error.
     */
    void onHeadsetTemperatureError();
}
