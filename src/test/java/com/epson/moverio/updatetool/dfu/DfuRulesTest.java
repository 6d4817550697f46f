/*
 * Tests the parsing and command-building rules of the DFU code without any device. target builds
 * the bytes of one DfuSe target by hand. track wraps an interface name and raw descriptors in a
 * UsbInterfaceTrack, using a Connection that returns fixed bytes, and functional builds those
 * descriptors with a chosen transfer size. The tests then check DFUTarget.parse, the flash map and
 * transfer size that UsbInterfaceTrack reads, and the erase and upgrade command lists that
 * DFUTransferData builds from them.
 */
package com.epson.moverio.updatetool.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/** The rules of DFUTarget.parse, DFUTransferData and UsbInterfaceTrack. */
@RunWith(RobolectricTestRunner.class)
public class DfuRulesTest {
    /**
     * Flash map used by most tests: base 0x08000000, then 4 sectors of 16 KB, 1 of 64 KB and 7 of
     * 128 KB, all of type g. The map therefore ends at 0x08100000.
     */
    private static final String FLASH = "@Internal Flash  /0x08000000/04*016Kg,01*064Kg,07*128Kg";

    /** A connection whose raw descriptors are given. */
    static class Connection extends UsbDeviceConnection {
        private final byte[] raw;

        Connection(byte[] raw) {
            // No device is behind this connection; only getRawDescriptors is overridden.
            super((UsbDevice) null);
            this.raw = raw;
        }

        @Override
        public byte[] getRawDescriptors() {
            return raw;
        }
    }

    /**
     * Layout: 11 zero bytes, the 6-byte "Target" signature, one alternate-setting byte, then a
     * 267-byte header. Each element follows as a little-endian address and size, then its data.
     * With this layout the first element's size field sits at offset 11 + 274 + 4 = 289.
     */
    static byte[] target(int alt, int[][] elements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[11], 0, 11);
        out.write("Target".getBytes(), 0, 6);
        // Only the low eight bits of alt are written, so 0xFF is stored as one byte.
        out.write(alt);
        byte[] header = new byte[4 + 255 + 4 + 4];
        // Inside the header, offset 259 gets a zero int and offset 263 the element count, both
        // little-endian.
        ByteBuffer.wrap(header, 259, 8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(elements.length);
        out.write(header, 0, header.length);
        for (int[] e : elements) {
            byte[] head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(e[0]).putInt(e[1]).array();
            out.write(head, 0, 8);
            // The data is 0, 1, 2, ... cut to a byte, so tests can predict any slice.
            for (int i = 0; i < e[1]; i++) out.write(i);
        }
        return out.toByteArray();
    }

    static UsbInterfaceTrack track(String name, int alt, byte[] raw) {
        // The arguments are id, alternate setting, name, then class 0xFE, subclass 1 and protocol
        // 2, the USB DFU-mode interface codes.
        UsbInterface usbInterface = new UsbInterface(0, alt, name, 0xFE, 1, 2);
        return UsbInterfaceTrack.create(usbInterface, new Connection(raw));
    }

    /**
     * Returns a 9-byte configuration descriptor followed by a 9-byte DFU functional descriptor
     * (type 0x21). The transfer size sits little-endian at bytes 5 and 6 of the second descriptor;
     * for example, 2048 is stored as 0x00, 0x08.
     */
    static byte[] functional(int transferSize) {
        // a configuration descriptor, then the DFU functional descriptor
        return new byte[]{9, 2, 27, 0, 1, 1, 0, (byte) 0x80, 50,
                9, 0x21, 0x0B, (byte) 0xFF, 0, (byte) transferSize, (byte) (transferSize >> 8), 0x1A, 0x01};
    }

    @Test
    public void parseReadsTargetsAndRefusesOversizedElements() {
        // The second element starts at 0x08004000 and has 3 bytes, so it ends at 0x08004003 and
        // holds 0, 1, 2.
        List<DFUTarget> targets = DFUTarget.parse(target(0, new int[][]{{0x08000000, 16}, {0x08004000, 3}}), 1);
        assertEquals(2, targets.get(0).elements.size());
        assertEquals(0x08004003, targets.get(0).elements.get(1).endAddress);
        assertArrayEquals(new byte[]{0, 1, 2}, targets.get(0).elements.get(1).bytes);

        byte[] broken = target(0, new int[][]{{0x08000000, 16}});
        // Sets the first element's size to 17 while only 16 data bytes follow, so parse would have
        // to read past the end.
        ByteBuffer.wrap(broken, 11 + 274 + 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(17);
        try {
            DFUTarget.parse(broken, 1);
            throw new AssertionError("an element past the end was read");
        } catch (IndexOutOfBoundsException expected) {
        }
        // read as a signed byte
        assertEquals(-1, DFUTarget.parse(target(0xFF, new int[0][]), 1).get(0).alternateSetting);
    }

    @Test
    public void trackParsesTheFlashMapAndTransferSize() {
        UsbInterfaceTrack t = track(FLASH, 0, functional(2048));
        // The name is the text between '@' and the first '/', with trailing spaces kept.
        assertEquals("Internal Flash  ", t.name);
        assertEquals(3, t.sectors.size());
        assertEquals(4, t.sectors.get(0).size());
        assertEquals(16 * 1024, t.sectors.get(0).get(0).sectorSize);
        assertEquals('g', t.sectors.get(0).get(0).sectorType);
        // Start addresses add up: 0x08000000 + 4 × 16 KB = 0x08010000, + 64 KB = 0x08020000, and
        // the seventh 128 KB sector ends at 0x08100000.
        assertEquals(0x08010000, t.sectors.get(1).get(0).startAddress);
        assertEquals(0x08020000, t.sectors.get(2).get(0).startAddress);
        assertEquals(0x08100000, t.sectors.get(2).get(6).endAddress);
        assertEquals(2048, t.wTransferSize);

        // A size with no K is counted in bytes, giving 512.
        assertEquals(512, track("@Flash/0x08000000/02*512 a", 0, new byte[]{9, 0x21, 0, 0, 0, 0, 2, 0, 0}).sectors.get(0).get(0).sectorSize);
        // These raw bytes hold no 0x21 descriptor, so wTransferSize stays 0.
        assertEquals(0, track(FLASH, 0, new byte[]{9, 2, 0, 0, 0, 0, 0, 0, 0}).wTransferSize);
        // A name with no '/'-separated address part makes create return null.
        assertNull(track("@Internal Flash", 0, functional(2048)));
    }

    @Test
    public void eraseListHasOneCommandPerTouchedSectorInOrder() {
        UsbInterfaceTrack t = track(FLASH, 0, functional(2048));
        List<DFUTarget> targets = DFUTarget.parse(target(0, new int[][]{{0x08000000, 0x4001}, {0x08010000, 8}}), 1);
        List<DFUTransferData> erase = DFUTransferData.createEraseDataList(targets, t);
        // The first element runs from 0x08000000 to 0x08004001 and so touches the first two 16 KB
        // sectors; the second lies in the 64 KB sector. That gives three sectors and three
        // commands.
        assertEquals(3, erase.size());
        // Each erase command is 0x41 followed by the sector start, little-endian; for example,
        // 0x08004000 becomes 0, 0x40, 0, 8.
        assertArrayEquals(new byte[]{0x41, 0, 0, 0, 8}, erase.get(0).bytes);
        assertArrayEquals(new byte[]{0x41, 0, 0x40, 0, 8}, erase.get(1).bytes);
        assertArrayEquals(new byte[]{0x41, 0, 0, 1, 8}, erase.get(2).bytes);
        assertEquals(0, erase.get(0).numberOfBlock);
        // another alternate setting is not erased
        assertTrue(DFUTransferData.createEraseDataList(DFUTarget.parse(target(1, new int[][]{{0x08000000, 4}}), 1), t).isEmpty());
    }

    @Test
    public void upgradeListSetsTheAddressThenNumbersChunksFromTwo() {
        UsbInterfaceTrack t = track(FLASH, 0, functional(2048));
        List<DFUTarget> targets = DFUTarget.parse(target(0, new int[][]{{0x08000000, 5000}, {0x08010000, 8}}), 1);
        List<DFUTransferData> list = DFUTransferData.createUpgradeDataList(targets, t);
        // With a transfer size of 2048, the 5000 bytes split into 2048, 2048 and 904. Each
        // element's run starts with a set-address command (0x21 plus the address) at block 0, and
        // its data blocks are numbered from 2. Two runs give 1 + 3 + 1 + 1 = 6 entries.
        assertEquals(6, list.size());
        assertArrayEquals(new byte[]{0x21, 0, 0, 0, 8}, list.get(0).bytes);
        assertEquals(0, list.get(0).numberOfBlock);
        assertEquals(2, list.get(1).numberOfBlock);
        assertEquals(2048, list.get(1).bytes.length);
        assertEquals(3, list.get(2).numberOfBlock);
        assertEquals(4, list.get(3).numberOfBlock);
        assertEquals(5000 - 4096, list.get(3).bytes.length);
        // The third chunk starts at data index 4096, whose byte is 4096 & 0xff = 0.
        assertEquals((byte) (4096 & 0xff), list.get(3).bytes[0]);
        assertArrayEquals(new byte[]{0x21, 0, 0, 1, 8}, list.get(4).bytes);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, list.get(5).bytes);

        // an exact multiple of the transfer size has no empty last block
        List<DFUTransferData> exact = DFUTransferData.createUpgradeDataList(
                DFUTarget.parse(target(0, new int[][]{{0x08000000, 4096}}), 1), t);
        // 4096 bytes make exactly two full chunks, plus the address command, for 3 entries.
        assertEquals(3, exact.size());
        assertFalse(exact.get(2).bytes.length == 0);

        // an element crossing a sector border is split at the border, with its own address
        List<DFUTransferData> split = DFUTransferData.createUpgradeDataList(
                DFUTarget.parse(target(0, new int[][]{{0x08003FF0, 32}}), 1), t);
        // 32 bytes at 0x08003FF0 cross the 16 KB border at 0x08004000 after 16 bytes. The list is
        // therefore an address command, 16 bytes, an address command for 0x08004000, then the last
        // 16 bytes.
        assertEquals(4, split.size());
        assertArrayEquals(new byte[]{0x21, (byte) 0xF0, 0x3F, 0, 8}, split.get(0).bytes);
        assertEquals(16, split.get(1).bytes.length);
        assertArrayEquals(new byte[]{0x21, 0, 0x40, 0, 8}, split.get(2).bytes);
        // The expected tail is bytes 16 to 31 of the same generated pattern, taken from a second
        // parse.
        assertArrayEquals(Arrays.copyOfRange(DFUTarget.parse(target(0, new int[][]{{0, 32}}), 1).get(0).elements.get(0).bytes, 16, 32), split.get(3).bytes);

        // an element inside a sector is written from its own start address
        List<DFUTransferData> inside = DFUTransferData.createUpgradeDataList(
                DFUTarget.parse(target(0, new int[][]{{0x08004100, 8}}), 1), t);
        // 0x08004100 lies inside the second 16 KB sector, and the address command uses it rather
        // than the sector start 0x08004000.
        assertArrayEquals(new byte[]{0x21, 0, 0x41, 0, 8}, inside.get(0).bytes);
    }
}
