package com.epson.moverio.library;

import com.epson.moverio.library.usb.RecorderException;
import com.epson.moverio.library.usb.UsbMediaRecorder;

/**
 * One recording: a UsbMediaRecorder fed by the camera's video source and, when a camcorder is
 * given, by its microphone audio.
 */
public final class Recorder {
    public final UsbMediaRecorder mediaRecorder;

    public Recorder(UvcDevice device, Camcorder camcorder) throws LibraryException {
        try {
            mediaRecorder = new UsbMediaRecorder(device.videoSource, null == camcorder ? null : camcorder.audioSource);
        } catch (RecorderException e) {
            throw new LibraryException(e);
        }
    }
}
