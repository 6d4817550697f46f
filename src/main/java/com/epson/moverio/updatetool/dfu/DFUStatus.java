/*
 * Holds the DFU state numbers and one GetStatus reply; values 0x00 to 0x0A follow the USB DFU
 * state numbering, and the sequence thread compares the state field with them.
 */
package com.epson.moverio.updatetool.dfu;

public class DFUStatus {
    public static final int STATE_IDLE                              = 0x00;
    public static final int STATE_DETACH                            = 0x01;
    public static final int STATE_DFU_IDLE                          = 0x02;
    public static final int STATE_DFU_DOWNLOAD_SYNC                 = 0x03;
    public static final int STATE_DFU_DOWNLOAD_BUSY                 = 0x04;
    public static final int STATE_DFU_DOWNLOAD_IDLE                 = 0x05;
    public static final int STATE_DFU_MANIFEST_SYNC                 = 0x06;
    public static final int STATE_DFU_MANIFEST                      = 0x07;
    public static final int STATE_DFU_MANIFEST_WAIT_RESET           = 0x08;
    public static final int STATE_DFU_UPLOAD_IDLE                   = 0x09;
    public static final int STATE_DFU_ERROR                         = 0x0A;
    public static final int STATE_DFU_UPLOAD_SYNC                   = 0x91;
    public static final int STATE_DFU_UPLOAD_BUSY                   = 0x92;

    /**
     * Package-private reply fields; of these the sequence thread reads only state.
     */
    byte     status;
    int     pollTimeout;
    byte     state;
}
