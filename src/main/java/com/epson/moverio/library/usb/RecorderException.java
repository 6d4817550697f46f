package com.epson.moverio.library.usb;

/**
 * A call the recorder or the video source refused. error is null when only a message is given.
 */
public class RecorderException extends Exception {
    public final RecorderError error;

    public RecorderException(RecorderError error) {
        super(error.name());
        this.error = error;
    }

    public RecorderException(String message) {
        super(message);
        this.error = null;
    }

    public RecorderException(String message, Throwable cause) {
        super(message, cause);
        this.error = null;
    }
}
