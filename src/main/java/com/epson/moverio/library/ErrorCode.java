package com.epson.moverio.library;

/**
 * The kind of failure a LibraryException reports.
 */
public enum ErrorCode {
    /** The encoder needed for recording cannot be used. */
    CANNOT_USE_CODEC,
    /** The recorder refused the call (see RecorderError). */
    RECORDER_ERROR,
    /** The camera device or its connection failed. */
    DEVICE_ERROR
}
