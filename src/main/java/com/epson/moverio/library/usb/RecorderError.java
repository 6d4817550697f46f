package com.epson.moverio.library.usb;

/**
 * Why the recorder or the video source refused a call.
 */
public enum RecorderError {
    STREAMING_NOT_STARTED,
    CAPTURING_STARTED,
    INVALID_CALLING_SEQUENCE,
    STILL_IMAGE_CAPTURE_NOT_SUPPORTED,
    FILE_ALREADY_OPENED,
    FILE_NOT_OPENED,
    INVALID_VALUE,
    RECORDING_STARTED,
    UNSUPPORTED_OPERATION
}
