package com.epson.moverio.library.usb;

/**
 * Where a recording's audio comes from.
 */
public abstract class AudioSource {
    /** The recorder this source feeds while it records; set by UsbMediaRecorder. */
    public UsbMediaRecorder recorder;
}
