/*
 * Stand-in for the native UVC library's device handle, which is not in this tree.
 */
package com.epson.moverio.library;

public final class UvcHandle {
    public final NativeHandle nativeHandle = new NativeHandle();
    public final UvcDevice device;

    UvcHandle(UvcDevice device) {
        this.device = device;
    }
}
