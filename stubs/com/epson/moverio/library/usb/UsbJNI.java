/*
 * Stand-in for the JNI entry points of the native USB/UVC library, which is not in this tree.
 * The connection and handle calls do nothing; the recorder calls are not reached while
 * CodecHelper.useNativeHandle() is false.
 */
package com.epson.moverio.library.usb;

public final class UsbJNI {
    private UsbJNI() {
    }

    /** Sets a platform property on a UVC handle. */
    public static void a(long handle, String key, String value) {
    }

    /** Starts the event handling of a connection. */
    public static void b(long connection) {
    }

    /** Ends a connection. */
    public static void c(long connection) {
    }

    /** Closes a UVC handle. */
    public static void d(long handle) {
    }

    public static long a(AudioSource audioSource) {
        throw new UnsupportedOperationException("no native recorder");
    }

    public static void a(long[] handle, long deviceHandle, long audioHandle) {
        throw new UnsupportedOperationException("no native recorder");
    }

    public static void a(long recorder, String path) {
        throw new UnsupportedOperationException("no native recorder");
    }

    public static void d(long recorder, int frameRate) {
        throw new UnsupportedOperationException("no native recorder");
    }

    public static void e(long deviceHandle, byte[] buffer) {
        throw new UnsupportedOperationException("no native recorder");
    }

    public static void l(long recorder) {
        throw new UnsupportedOperationException("no native recorder");
    }

    public static void m(long recorder) {
        throw new UnsupportedOperationException("no native recorder");
    }
}
