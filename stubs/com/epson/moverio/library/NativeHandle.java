/*
 * Stand-in: the handle of an object of the native USB/UVC library, which is not in this tree.
 * pointer is only a number that identifies the object here.
 */
package com.epson.moverio.library;

import java.util.concurrent.atomic.AtomicLong;

public final class NativeHandle {
    private static final AtomicLong next = new AtomicLong(1);

    public final long pointer = next.getAndIncrement();
}
