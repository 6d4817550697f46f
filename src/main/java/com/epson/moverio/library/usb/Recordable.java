package com.epson.moverio.library.usb;

/**
 * Something that records.
 */
public interface Recordable {
    boolean isRecording();
}
