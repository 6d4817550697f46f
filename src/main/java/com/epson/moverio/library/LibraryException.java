/*
 * An IOException that also carries an ErrorCode naming the kind of failure; the RecorderException
 * constructor reports a recorder's refusal as RECORDER_ERROR and keeps that refusal as the cause.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.RecorderException;

import java.io.IOException;

/**
 * A failure of the camera library. errorCode tells its kind.
 */
public class LibraryException extends IOException {
    public final ErrorCode errorCode;

    public LibraryException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public LibraryException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public LibraryException(RecorderException e) {
        this(ErrorCode.RECORDER_ERROR, e);
    }
}
