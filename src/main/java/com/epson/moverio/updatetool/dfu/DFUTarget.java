/*
 * Parses the target records of a firmware file into DFUTarget objects, each holding its alternate
 * setting and a list of image elements with absolute address ranges and copied data. Parsing reads
 * little-endian fields in sequence and advances one cursor through every target and element.
 */
package com.epson.moverio.updatetool.dfu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DFUTarget {

    public String           signature;
    public int              alternateSetting;
    public boolean          hasTargetName;
    public String           targetName;
    public int              targetSize;
    public List<DFUImageElement> elements;

    /**
     * Layout per target: 6-byte signature, 1-byte alternate setting, 4-byte name flag, 255-byte
     * name, 4-byte size, 4-byte element count, then per element a 4-byte start address, 4-byte
     * size and the data. Reads past the array end throw from ByteBuffer or String.
     */
    public static List<DFUTarget> parse(byte[] bytes, int targetCount) {
        List<DFUTarget> dfuTargets = new ArrayList<DFUTarget>();

        // Skips the 11-byte file prefix before the first target record.
        int pos = 11;

        for (int i=0; i<targetCount; i++) {
            DFUTarget dfuTarget = new DFUTarget();
            dfuTarget.signature = new String(bytes, pos, 6);
            pos += 6;
            dfuTarget.alternateSetting = bytes[pos];
            pos += 1;
            dfuTarget.hasTargetName = ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0;
            pos += 4;
            dfuTarget.targetName = new String(bytes, pos, 255);
            // the name field occupies 255 bytes
            pos += 255;
            dfuTarget.targetSize = ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            pos += 4;
            int elementCount = ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            pos += 4;

            dfuTarget.elements = new ArrayList<DFUImageElement>();
            for (int j=0; j<elementCount; j++) {
                DFUImageElement dfuImageElement = new DFUImageElement();
                dfuImageElement.startAddress = ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                pos += 4;
                int elementSize = ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                pos += 4;
                if (elementSize < 0 || elementSize > bytes.length - pos) {
                    throw new IndexOutOfBoundsException("element size " + elementSize + " exceeds remaining data");
                }
                // endAddress is exclusive: start 0x1000 with size 0x200 gives 0x1200, the first
                // byte after the element.
                dfuImageElement.endAddress = dfuImageElement.startAddress + elementSize;
                dfuImageElement.bytes = Arrays.copyOfRange(bytes, pos, pos+elementSize);
                pos += elementSize;

                dfuTarget.elements.add(dfuImageElement);
            }
            dfuTargets.add(dfuTarget);

        }

        return dfuTargets;
    }

    public static class DFUImageElement {
        public int startAddress;
        public int endAddress;
        public byte[] bytes;
    }
}
