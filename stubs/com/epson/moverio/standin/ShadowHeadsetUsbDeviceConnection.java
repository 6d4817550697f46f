/*
 * Stand-in for the USB wire: hands the transfers and descriptor reads of a connection to the
 * fake device it was opened on (UsbHost), where Robolectric's own shadow only pipes bytes. As the
 * phone's kernel does, one connection at a time holds a claimed interface, until it releases it,
 * closes or the device is pulled out; the other connections' transfers on it fail.
 */
package com.epson.moverio.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowHeadsetUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    /** The connection holding each claimed interface, by device name and interface id. */
    static final Map<String, UsbDeviceConnection> claims = new ConcurrentHashMap<>();

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    private FakeUsbDevice fake() {
        return UsbHost.find(device());
    }

    private String claimKey(UsbInterface usbInterface) {
        return device().getDeviceName() + "/" + usbInterface.getId();
    }

    /** Whether another connection holds the interface of the endpoint. */
    private boolean heldElsewhere(UsbEndpoint endpoint) {
        UsbDevice device = device();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                if (usbInterface.getEndpoint(j).getAddress() == endpoint.getAddress()) {
                    UsbDeviceConnection holder = claims.get(claimKey(usbInterface));
                    return null != holder && holder != realConnection;
                }
            }
        }
        return false;
    }

    /** Forcing takes an interface from a kernel driver, not from another connection. */
    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        UsbDeviceConnection holder = claims.putIfAbsent(claimKey(usbInterface), realConnection);
        return (null == holder || holder == realConnection) && super.claimInterface(usbInterface, force);
    }

    @Override
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return claims.remove(claimKey(usbInterface), realConnection);
    }

    @Implementation
    protected void close() {
        claims.values().removeIf(holder -> holder == realConnection);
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
        return null == fake || heldElsewhere(endpoint) ? -1 : fake.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        FakeUsbDevice fake = fake();
        return null == fake ? null : fake.rawDescriptors();
    }
}
