/*
 * Turns the parsed file targets and one interface's sector map into the ordered command lists the
 * sequence thread sends: one erase command per touched sector, and for writes an address command
 * followed by numbered data blocks for each element and sector overlap. Only targets whose
 * alternate setting matches the interface are used. Both builders walk their loops from the end
 * and reverse the result, so the final lists run in ascending element and sector order with each
 * address command ahead of its data.
 */
package com.epson.moverio.updatetool.dfu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * bytes is the payload of one download or upload; numberOfBlock is the block number sent with it,
 * 0 for erase and address commands and 2 upward for data.
 */
public class DFUTransferData {
    public byte[]	bytes;
    public int		numberOfBlock;


    /**
     * A sector is erased when any element overlaps it, using half-open ranges; the break stops
     * after the first overlapping element, so each sector gets one command per matching target.
     */
    public static List<DFUTransferData> createEraseDataList(List<DFUTarget> dfuTargets, UsbInterfaceTrack interfaceTrack) {
        List<DFUTransferData> eraseDataList = new ArrayList<DFUTransferData>();

        for (DFUTarget dfuTarget: dfuTargets) {
            if (dfuTarget.alternateSetting != interfaceTrack.alternateSetting) {
                continue;
            }
            List<List<UsbInterfaceTrack.Sector>> targetArea = interfaceTrack.sectors;
            for (int i=targetArea.size()-1; i>=0; i--) {
                List<UsbInterfaceTrack.Sector> targetSector = targetArea.get(i);
                //# for each sector
                for (int j=targetSector.size()-1; j>=0; j--) {
                    UsbInterfaceTrack.Sector sector = targetSector.get(j);
                    //# for each elements
                    List<DFUTarget.DFUImageElement> elements = dfuTarget.elements;
                    for (int k=elements.size()-1; k >= 0; k--) {
                        DFUTarget.DFUImageElement element = elements.get(k);
                        //# Check waether image element is in sector displacement
                        if (element.startAddress < sector.endAddress &&
                                element.endAddress > sector.startAddress) {
                            //# add erase command to the list
                            DFUTransferData transData = new DFUTransferData();
                            // Lead byte 65 followed by the sector start address little-endian:
                            // start 0x08004000 gives {65, 0x00, 0x40, 0x00, 0x08}.
                            transData.bytes = new byte[]{ 65, (byte)(sector.startAddress & 0x0ff), (byte)((sector.startAddress & 0x0ff00)>>8), (byte)((sector.startAddress & 0x0ff0000)>>16), (byte)((sector.startAddress & 0x0ff000000)>>24)};
                            transData.numberOfBlock = 0;
                            eraseDataList.add(transData);
                            break;
                        }
                    }
                }
            }
        }
        // The loops add the highest sector first, so reversing yields ascending sector order.
        Collections.reverse(eraseDataList);
        return eraseDataList;
    }

    /**
     * Builds write commands for each element and sector overlap; the overlap is cut to the part
     * inside the sector, with the offset into the element data, the device address and the length
     * chosen by the cases below.
     */
    public static List<DFUTransferData> createUpgradeDataList(List<DFUTarget> dfuTargets, UsbInterfaceTrack interfaceTrack) {
        List<DFUTransferData> dwnDataList = new ArrayList<DFUTransferData>();

        for (DFUTarget dfuTarget : dfuTargets) {
            if (dfuTarget.alternateSetting != interfaceTrack.alternateSetting) {
                continue;
            }
            List<DFUTarget.DFUImageElement> elements = dfuTarget.elements;
            for (int i = elements.size() - 1; i >= 0; i--) {
                DFUTarget.DFUImageElement element = elements.get(i);
                //# for each sector
                List<List<UsbInterfaceTrack.Sector>> targetArea = interfaceTrack.sectors;
                for (int j = targetArea.size() - 1; j >= 0; j--) {
                    List<UsbInterfaceTrack.Sector> targetSector = targetArea.get(j);
                    for (int k = targetSector.size() - 1; k >= 0; k--) {
                        UsbInterfaceTrack.Sector sector = targetSector.get(k);
                        if ((element.startAddress < sector.endAddress) &&
                                (element.endAddress > sector.startAddress)) {
                            //# 有効なsectorだった場合
                            int addressStart = -1;
                            int addressStartEx = sector.startAddress;
                            int length = -1;

                            // Element covers the whole sector: write the full sector from the
                            // matching element offset.
                            if ((element.startAddress <= sector.startAddress) &&
                                    (element.endAddress >= sector.endAddress)) {
                                addressStart = sector.startAddress - element.startAddress;
                                length = sector.endAddress - sector.startAddress;
                            } else if ((element.startAddress >= sector.startAddress) &&
                                    (element.endAddress >= sector.endAddress)) {
                                // Element starts inside the sector and runs past it: write from
                                // the element start to the sector end. Example: sector
                                // 0x4000–0x8000, element 0x6000–0xA000 gives offset 0, address
                                // 0x6000, length 0x2000.
                                addressStart = 0;
                                addressStartEx = sector.startAddress + (element.startAddress - sector.startAddress);
                                length = sector.endAddress - element.startAddress;
                            } else if ((element.startAddress >= sector.startAddress) &&
                                    (element.endAddress <= sector.endAddress)) {
                                // The element lies inside the sector and is written from its own
                                // start address.
                                addressStart = 0;
                                addressStartEx = element.startAddress;
                                length = element.endAddress - element.startAddress;
                            } else if ((element.startAddress <= sector.startAddress) &&
                                    (element.endAddress <= sector.endAddress)) {
                                // Element starts before the sector and ends inside it: write from
                                // the sector start to the element end, offset by how far the
                                // element began before the sector.
                                addressStart = sector.startAddress - element.startAddress;
                                length = element.endAddress - sector.startAddress;
                            }
                            if ((addressStart != -1) && (length != -1)) {
                                List<DFUTransferData> transDataList =
                                        createSectorUpgradeDataList(element, addressStartEx, addressStart, length, interfaceTrack.wTransferSize);
                                dwnDataList.addAll(transDataList);
                            }
                        }
                    }
                }
            }
        }

        // Each sector list ends with its address command; reversing the whole list puts that
        // command first, followed by blocks 2, 3, and so on in ascending order.
        Collections.reverse(dwnDataList);
        return dwnDataList;
    }

    /**
     * Splits one overlap into wSize chunks, built from the last chunk down, then appends the
     * address command, so the caller's reversal restores ascending order. Example: length 5000
     * with wSize 2048 gives 904 bytes at block 4, then 2048 at blocks 3 and 2, then the address; a
     * length of 4096 skips the empty tail chunk.
     */
    private static List<DFUTransferData> createSectorUpgradeDataList(
            DFUTarget.DFUImageElement element, int sectorStartAddress, int offset, int length, int wSize) {
        List<DFUTransferData> dataList = new ArrayList<DFUTransferData>();

        // A length below wSize fits one block, numbered 2.
        if (length < wSize) {
            DFUTransferData writeData = new DFUTransferData();
            writeData.bytes = Arrays.copyOfRange(element.bytes, offset, offset + length);
            writeData.numberOfBlock = 2;

            dataList.add(writeData);
        } else {
            int numberOfBlocks = length / wSize;
            for (int block = numberOfBlocks; block >= 0; block--) {
                int startIndex = wSize * block + offset;
                int dataSize = wSize;
                if (block == numberOfBlocks) {
                    dataSize = length - wSize * numberOfBlocks;
                }

                if (dataSize > 0) {
                    DFUTransferData writeData = new DFUTransferData();
                    writeData.bytes = Arrays.copyOfRange(element.bytes, startIndex, startIndex + dataSize);
                    writeData.numberOfBlock = block + 2;
                    dataList.add(writeData);
                }
            }
        }

        DFUTransferData writeData = new DFUTransferData();
        // Lead byte 33 with the write address little-endian; runUpload and runVerify recognise it
        // by that byte and block 0.
        writeData.bytes = new byte[]{ 33,
                (byte)(sectorStartAddress & 0x0ff),
                (byte)((sectorStartAddress & 0x0ff00)>>8),
                (byte)((sectorStartAddress & 0x0ff0000)>>16),
                (byte)((sectorStartAddress & 0x0ff000000)>>24)};
        writeData.numberOfBlock = 0;

        dataList.add(writeData);
        return dataList;
    }
}
