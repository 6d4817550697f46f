/*
 * Request codes of the USB DFU class, sent as bRequest. 0x21 is host-to-device class request to an
 * interface; OR-ing 0x80 makes it device-to-host.
 */
package com.epson.moverio.updatetool.dfu;

public class DFUConstants {

    public static final int DFU_DETACH = 0x0;
    public static final int DFU_DNLOAD = 0x1;
    public static final int DFU_UPLOAD = 0x2;
    public static final int DFU_GETSTATUS = 0x3;
    public static final int DFU_CLRSTATUS = 0x4;
    public static final int DFU_GETSTATE = 0x5;
    public static final int DFU_ABORT = 0x6;

    public static final int DFU_REQUEST_TYPE = 0x21;
}
