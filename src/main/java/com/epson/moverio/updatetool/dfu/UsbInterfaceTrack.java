/*
 * Builds a sector map from a USB interface name and reads the transfer size from the device's raw
 * descriptors. The name is split into a label, a start address and comma-separated sector groups,
 * and sectors are laid out contiguously from the start address across all groups. The result feeds
 * the erase and write list builders.
 */
package com.epson.moverio.updatetool.dfu;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

public class UsbInterfaceTrack {
    public String                   name;
    public int                      alternateSetting;
    public List<List<Sector>>       sectors;
    public int                      wTransferSize;

    public static UsbInterfaceTrack create(UsbInterface usbInterface, UsbDeviceConnection usbConn) {
        UsbInterfaceTrack track = null;
        try {
            track = new UsbInterfaceTrack();
            track.alternateSetting = usbInterface.getAlternateSetting();
            String[] xDesc = usbInterface.getName().split("\\/");
            if (xDesc.length == 3) {
                track.name = xDesc[0].substring(xDesc[0].indexOf("@") + 1);
                int startAddress = Integer.decode(xDesc[1]);
                track.sectors = new ArrayList<List<Sector>>();

                String[] sectorStrings = xDesc[2].split(",");
                for (String sectorString : sectorStrings) {
                    String[] xSectorDesc = sectorString.split("\\*");
                    int numberOfSectors = Integer.parseInt(xSectorDesc[0]);
                    String sizeString = xSectorDesc[1];
                    // The last two characters are the unit and type letters; only 'K' multiplies
                    // by 1024, and any other unit leaves the number as bytes.
                    int sectorSize = Integer.parseInt(sizeString.substring(0, sizeString.length() - 2));
                    if (sizeString.charAt(sizeString.length() - 2) == 'K') {
                        sectorSize *= 1024;
                    }
                    // Stored as the character code of the final letter.
                    int sectorType = sizeString.charAt(sizeString.length() - 1);


                    List<Sector> sectorList = new ArrayList<Sector>();
                    for (int i = 0; i < numberOfSectors; i++) {
                        Sector sector = new Sector();
                        sector.startAddress = startAddress;
                        sector.endAddress = sector.startAddress + sectorSize;
                        sector.sectorSize = sectorSize;
                        sector.sectorType = sectorType;

                        sectorList.add(sector);
                        startAddress = sector.endAddress;
                    }

                    track.sectors.add(sectorList);
                }
                track.wTransferSize = GetUsbTransferSize(usbConn);
            } else {
                track = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return track;
    }

    /**
     * Walks the descriptors by their length byte and takes the first 9-byte descriptor of type 33;
     * bytes 5 and 6 hold the size little-endian, so 0x00, 0x08 gives 2048. Returns 0 when none is
     * found.
     */
    private static int GetUsbTransferSize(UsbDeviceConnection usbDevCon) {
        int wTransferSize = 0;
        byte[] descriptors = usbDevCon.getRawDescriptors();
        int offset = 0;
        while (offset < descriptors.length) {
            int bLen = descriptors[offset] & 0xff;
            int bDes = descriptors[offset + 1] & 0xff;
            if (bLen == 9 && bDes == 33) {

                wTransferSize = (descriptors[offset + 5] & 0xff) | (descriptors[offset + 6] & 0xff) << 8;
                break;
            }
            offset += bLen;
        }
        return wTransferSize;
    }

    public static class Sector {
        public int startAddress;
        public int endAddress;
        public int sectorSize;
        public int sectorType;
    }
}
