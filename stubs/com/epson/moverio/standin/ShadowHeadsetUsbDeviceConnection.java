/*
 * Stand-in for the USB wire: hands the transfers and descriptor reads of a connection to the
 * fake device it was opened on (UsbHost), where Robolectric's own shadow only pipes bytes.
 */
package com.epson.moverio.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowHeadsetUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private FakeUsbDevice fake() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbHost.find(device);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        FakeUsbDevice fake = fake();
        return null == fake ? -1 : fake.controlTransfer(requestType, request, value, index, buffer, offset, length);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        FakeUsbDevice fake = fake();
        return null == fake ? -1 : fake.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        FakeUsbDevice fake = fake();
        return null == fake ? null : fake.rawDescriptors();
    }
}
