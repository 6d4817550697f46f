/*
 * Stand-in: a USB device plugged into the Android host under Robolectric. The connection shadow
 * hands every transfer on the device's connection to its fake; UsbHost plugs and unplugs it.
 */
package com.epson.moverio.standin;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FakeUsbDevice {
    private static final AtomicInteger address = new AtomicInteger(1);

    public final UsbDevice device;

    protected FakeUsbDevice(int vendorId, int productId, String product, final String serial, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", address.getAndIncrement()),
                vendorId, productId, 0, 0, 0, "EPSON", product, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    protected static UsbInterface usbInterface(int id, String name, int cls, int sub, int proto, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, name, cls, sub, proto);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** A control transfer; returns the bytes moved, or -1 to fail it. */
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        return -1;
    }

    /** A bulk or interrupt transfer; returns the bytes moved, or -1 on a timeout or failure. */
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return -1;
    }

    /** The device's descriptors as the host reads them. */
    public byte[] rawDescriptors() {
        return null;
    }
}
