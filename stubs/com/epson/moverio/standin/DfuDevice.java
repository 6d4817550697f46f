/*
 * Stand-in for the headset in update (DFU) mode, 0x0483:0xDF11: one DFU interface named with its
 * flash map, the DFU functional descriptor, the DFU state machine behind GETSTATUS, GETSTATE,
 * CLRSTATUS and ABORT, the DfuSe erase and set-address commands, data blocks written into its
 * flash and read back by UPLOAD. It can be told to fail a download or an upload, or to read
 * back other bytes than it holds.
 */
package com.epson.moverio.standin;

import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

/**
 * Imitates a DFU device on the control endpoint only, with the DFU state and status codes and the
 * DfuSe set-address and erase commands acting on an in-memory flash.
 */
public final class DfuDevice extends FakeUsbDevice {
    public static final int FLASH_START = 0x08000000;
    public static final String FLASH_MAP = "@Internal Flash  /0x08000000/04*016Kg,01*064Kg,07*128Kg";
    private static final int[][] SECTORS = {{4, 16 * 1024}, {1, 64 * 1024}, {7, 128 * 1024}};
    static final int TRANSFER_SIZE = 2048;

    private static final int DNLOAD = 1, UPLOAD = 2, GETSTATUS = 3, CLRSTATUS = 4, GETSTATE = 5, ABORT = 6;
    private static final int IDLE = 2, DNLOAD_SYNC = 3, DNBUSY = 4, DNLOAD_IDLE = 5, UPLOAD_IDLE = 9, ERROR = 10;
    private static final int OK = 0, ERR_TARGET = 1, ERR_ADDRESS = 8;

    /** The flash, FLASH_START onwards; erased flash reads 0xFF. */
    public final byte[] flash = new byte[1024 * 1024];
    public volatile boolean failDownload;
    public volatile boolean failUpload;
    public volatile boolean corruptUpload;

    private int state = IDLE;
    private int status = OK;
    private int address = FLASH_START;
    private byte[] pending;
    private int pendingBlock;

    public DfuDevice() {
        super(0x0483, 0xDF11, "DFU in FS Mode", "DFU0001", usbInterface(0, FLASH_MAP, 0xFE, 1, 2));
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** The flash bytes at address, as the device holds them. */
    public byte[] read(int address, int length) {
        return Arrays.copyOfRange(flash, address - FLASH_START, address - FLASH_START + length);
    }

    @Override
    public byte[] rawDescriptors() {
        return new byte[]{
                18, 1, 0x00, 0x02, 0, 0, 0, 64, (byte) 0x83, 0x04, 0x11, (byte) 0xDF, 0x00, 0x22, 1, 2, 3, 1,
                9, 2, 27, 0, 1, 1, 0, (byte) 0xC0, 50,
                9, 4, 0, 0, 0, (byte) 0xFE, 1, 2, 4,
                9, 0x21, 0x0B, (byte) 0xFF, 0, (byte) (TRANSFER_SIZE & 0xFF), (byte) (TRANSFER_SIZE >> 8), 0x1A, 0x01};
    }

    @Override
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        switch (request) {
            case DNLOAD:
                if (state != IDLE && state != DNLOAD_IDLE) {
                    return stall();
                }
                if (failDownload && value >= 2) {
                    return -1;
                }
                // In USB DFU a zero-length DNLOAD ends the download and starts manifestation; here
                // it is taken as an empty block that writes nothing and leaves the device in
                // DNLOAD_IDLE.
                pending = null == buffer ? new byte[0] : Arrays.copyOfRange(buffer, offset, offset + length);
                pendingBlock = value;
                state = DNLOAD_SYNC;
                return length;
            case UPLOAD:
                if ((state != IDLE && state != UPLOAD_IDLE) || value < 2) {
                    return stall();
                }
                if (failUpload) {
                    return -1;
                }
                int start = address - FLASH_START + (value - 2) * length;
                if (start < 0 || start + length > flash.length) {
                    return stall();
                }
                System.arraycopy(flash, start, buffer, offset, length);
                if (corruptUpload) {
                    buffer[offset] ^= 0x5A;
                }
                state = UPLOAD_IDLE;
                return length;
            case GETSTATUS: {
                int reported = state;
                if (state == DNLOAD_SYNC) {
                    // the command runs while the host is told the device is busy
                    execute();
                    reported = state == ERROR ? ERROR : DNBUSY;
                }
                // The three poll-timeout bytes are always zero, where a real DFU device reports
                // how long the host should wait before the next GETSTATUS.
                byte[] answer = {(byte) status, 0, 0, 0, (byte) reported, 0};
                System.arraycopy(answer, 0, buffer, offset, Math.min(6, length));
                return Math.min(6, length);
            }
            case GETSTATE:
                buffer[offset] = (byte) state;
                return 1;
            case CLRSTATUS:
            // The DFU standard accepts CLRSTATUS only in the error state and does not accept ABORT
            // there; this stub takes both in any state and always returns to IDLE.
            case ABORT:
                status = OK;
                state = IDLE;
                return 0;
            default:
                return -1;
        }
    }

    private int stall() {
        status = ERR_TARGET;
        state = ERROR;
        return -1;
    }

    private void execute() {
        state = DNLOAD_IDLE;
        if (pendingBlock >= 2) {
            int start = address - FLASH_START + (pendingBlock - 2) * TRANSFER_SIZE;
            if (start < 0 || start + pending.length > flash.length) {
                status = ERR_ADDRESS;
                state = ERROR;
                return;
            }
            for (int i = 0; i < pending.length; i++) {
                // flash bits only go from 1 to 0 until the sector is erased
                flash[start + i] &= pending[i];
            }
        } else if (pendingBlock == 0 && pending.length == 5) {
            int target = (pending[1] & 0xFF) | (pending[2] & 0xFF) << 8 | (pending[3] & 0xFF) << 16 | (pending[4] & 0xFF) << 24;
            if (pending[0] == 0x21) {
                address = target;
            } else if (pending[0] == 0x41) {
                erase(target);
            }
        } else if (pendingBlock == 0 && pending.length == 1 && pending[0] == 0x41) {
            Arrays.fill(flash, (byte) 0xFF);
        }
    }

    private void erase(int target) {
        int start = FLASH_START;
        for (int[] group : SECTORS) {
            for (int i = 0; i < group[0]; i++) {
                if (target >= start && target < start + group[1]) {
                    Arrays.fill(flash, start - FLASH_START, start - FLASH_START + group[1], (byte) 0xFF);
                    return;
                }
                start += group[1];
            }
        }
        status = ERR_ADDRESS;
        state = ERROR;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return -1;
    }
}
