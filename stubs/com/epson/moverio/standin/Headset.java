/*
 * Stand-in for the headset, a device: the composite USB device with its CDC serial port and its
 * HID sensors, ids per model, and, for the models that have one, its camera's USB entry. The CDC
 * side echoes each command line and answers it from the state kept here (OK for a set it
 * applies, NG for an unknown or out-of-range one); "goupdate" answers OK, then the headset leaves
 * and comes back as the DFU device. The HID side starts and stops sensors through feature
 * reports and sends computed data reports in SensorData's layouts while a sensor runs.
 */
package com.epson.moverio.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Headset extends FakeUsbDevice {
    public enum Model {
        BT35E("BT-35E", 0x0483, 0x5750, 0x1BCF, 0x2CAC),
        BT30C("BT-30C", 0x04B8, 0x0C0C, 0, 0),
        BT40("BT-40", 0x04B8, 0x0D12, 0, 0),
        BT45C("BT-45C", 0x04B8, 0x0C0E, 0x04B8, 0x0F04),
        DEBUG("Debug device", 0x04B8, 0x0C0F, 0x04B8, 0x2CAC);

        public final String productName;
        final int vendorId, productId, cameraVendorId, cameraProductId;

        Model(String productName, int vendorId, int productId, int cameraVendorId, int cameraProductId) {
            this.productName = productName;
            this.vendorId = vendorId;
            this.productId = productId;
            this.cameraVendorId = cameraVendorId;
            this.cameraProductId = cameraProductId;
        }

        boolean isBt40Group() {
            return this == BT40 || this == BT45C || this == DEBUG;
        }
    }

    /** The camera's USB entry: the UVC stand-in in library/ does its work. */
    public static final class Camera extends FakeUsbDevice {
        Camera(Model model) {
            super(model.cameraVendorId, model.cameraProductId, "Camera", "CAM0001",
                    usbInterface(0, "Video Control", UsbConstants.USB_CLASS_VIDEO, 1, 0),
                    usbInterface(1, "Video Streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0,
                            new UsbEndpoint(0x85, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)));
        }
    }

    private static final long REBOOT_MS = 1000;
    private static final int CDC_OUT = 0x01, CDC_IN = 0x81, SENSOR_IN = 0x82, SENSOR_IN2 = 0x84;

    public final Model model;
    public final Camera camera;
    /** The device this headset turns into after "goupdate". */
    public final DfuDevice updateMode = new DfuDevice();

    public volatile String firmware;
    public volatile boolean failModeSwitch;
    /** How long the headset takes to answer a command after echoing it. */
    public volatile long answerDelayMs;
    public volatile int systemState = 3;
    public volatile String displayTemperatures = "31.5,33.0";
    public volatile String systemTemperature = "40.5";
    public final String serial = "HS0123456789";
    /** Kept values of the get/set commands, by command name. */
    public final Map<String, Integer> values = new TreeMap<>();
    /** Every command line the headset received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** HID feature ids of the running sensors. */
    private final Map<Integer, Integer> runningSensors = new TreeMap<>();

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private long reportCount;

    public Headset(Model model, String firmware) {
        super(model.vendorId, model.productId, model.productName, "HS0123456789",
                usbInterface(0, "CDC Control", UsbConstants.USB_CLASS_COMM, 2, 1,
                        new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)),
                usbInterface(1, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0,
                        new UsbEndpoint(CDC_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        new UsbEndpoint(CDC_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)),
                usbInterface(2, "Sensors", UsbConstants.USB_CLASS_HID, 0, 0,
                        new UsbEndpoint(SENSOR_IN, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10)),
                usbInterface(3, "Extended sensors", UsbConstants.USB_CLASS_HID, 0, 0,
                        new UsbEndpoint(SENSOR_IN2, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10)));
        this.model = model;
        this.firmware = firmware;
        this.camera = 0 == model.cameraVendorId ? null : new Camera(model);
        values.put("bright", 10);
        values.put("autobright", 0);
        values.put("2d3d", 0);
        values.put("mute", 0);
        values.put("autosleep", 1);
        values.put("usersleep", 1);
        values.put("displaydistance", 4);
        values.put("vol", 7);
        values.put("loud", 0);
        if (!model.isBt40Group()) {
            // these models stream their standard sensors without being started
            for (int id : new int[]{0x01, 0x03, 0x05, 0x07, 0x09, 0x0b, 0x0d}) {
                runningSensors.put(id, 2);
            }
        }
    }

    /** Plugs the headset, with its camera, into the host. */
    public Headset plug() {
        UsbHost.plug(this);
        if (null != camera) {
            UsbHost.plug(camera);
        }
        return this;
    }

    public void unplug() {
        if (null != camera) {
            UsbHost.unplug(camera);
        }
        UsbHost.unplug(this);
    }

    /** What the user does with Volume Up and Down held: the headset comes back in update mode. */
    public DfuDevice replugInUpdateMode() {
        unplug();
        UsbHost.plug(updateMode);
        return updateMode;
    }

    /** The headset restarts in update mode: it leaves the bus a moment after answering. */
    private void reboot() {
        later(REBOOT_MS, new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        replugInUpdateMode();
                    }
                });
            }
        });
    }

    /** Runs action on a thread of its own after delayMs, as the headset's own clock would. */
    private static void later(final long delayMs, final Runnable action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
                action.run();
            }
        }, "Headset").start();
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (requestType == 0x21 && (request == 0x20 || request == 0x22)) {
            return length;      // CDC line coding and control line state
        }
        int id = value & 0xFF;
        if ((value & 0xFF00) != 0x0300 || null == buffer || length < 4) {
            return -1;
        }
        synchronized (runningSensors) {
            if (requestType == 0xA1 && request == 0x01) {
                // GET_REPORT: the sensor's feature report
                buffer[offset] = (byte) id;
                buffer[offset + 1] = 0x02;
                buffer[offset + 3] = (byte) (runningSensors.containsKey(id) ? 2 : 6);
                return length;
            } else if (requestType == 0x21 && request == 0x09) {
                // SET_REPORT: byte 3 is 2 to start the sensor, 6 to stop it
                if (buffer[offset + 3] == 2) {
                    runningSensors.put(id, 2);
                } else if (buffer[offset + 3] == 6) {
                    runningSensors.remove(id);
                } else {
                    return -1;
                }
                return length;
            }
        }
        return -1;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        switch (endpoint.getAddress()) {
            case CDC_OUT:
                for (int i = 0; i < length; i++) {
                    if (buffer[offset + i] == '\n') {
                        command(new String(line.toByteArray(), StandardCharsets.US_ASCII).trim());
                        line.reset();
                    } else {
                        line.write(buffer[offset + i]);
                    }
                }
                return length;
            case CDC_IN:
                try {
                    byte[] chunk = replies.poll(timeout > 0 ? timeout : 250, TimeUnit.MILLISECONDS);
                    if (null == chunk) {
                        return -1;
                    }
                    int n = Math.min(length, chunk.length);
                    System.arraycopy(chunk, 0, buffer, offset, n);
                    return n;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            case SENSOR_IN:
            case SENSOR_IN2:
                return sensorReport(endpoint.getAddress() == SENSOR_IN2, buffer, offset, length, timeout);
            default:
                return -1;
        }
    }

    private void reply(final String text) {
        final byte[] chunk = (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
        final long delay = answerDelayMs;
        if (delay <= 0) {
            replies.add(chunk);
            return;
        }
        later(delay, new Runnable() {
            @Override
            public void run() {
                replies.add(chunk);
            }
        });
    }

    /** Runs one command line; the headset echoes it, then answers. */
    void command(String cmd) {
        received.add(cmd);
        replies.add((cmd + "\r\n").getBytes(StandardCharsets.US_ASCII));
        String[] parts = cmd.split(" ");
        String name = parts[0];
        String argument = parts.length > 1 ? parts[1] : null;
        switch (name) {
            case "getfirmver":
                reply(firmware);
                return;
            case "goupdate":
                if (failModeSwitch) {
                    reply("NG 1");
                    return;
                }
                reply("OK");
                reboot();
                return;
            case "getdisptemp":
                answer(model.isBt40Group(), displayTemperatures);
                return;
            case "getsystemp":
                answer(model.isBt40Group(), systemTemperature);
                return;
            case "gethserial":
                answer(model.isBt40Group(), serial);
                return;
            case "getsystemstat":
                answer(model.isBt40Group(), Integer.toString(systemState));
                return;
            case "enableLoud":
                if (model == Model.BT30C && ("Stop".equals(argument) || "Go".equals(argument))) {
                    values.put("loud", "Stop".equals(argument) ? 1 : 0);
                    reply("OK");
                } else {
                    reply("NG 1");
                }
                return;
            default:
                break;
        }
        String key = name.replaceFirst("^(get|set|enable)", "");
        int[] range = range(key);
        if (null == range || !values.containsKey(key)) {
            reply("NG 1");
        } else if (name.startsWith("get") && null == argument) {
            reply(Integer.toString(values.get(key)));
        } else if (!name.startsWith("get") && null != argument && argument.matches("-?[0-9]+")) {
            int value = Integer.parseInt(argument);
            // 50 switches a BT-35E to automatic brightness
            boolean auto = "bright".equals(key) && model == Model.BT35E && value == 50;
            if (!auto && (value < range[0] || range[1] < value)) {
                reply("NG 2");
            } else {
                values.put(key, value);
                reply("OK");
            }
        } else {
            reply("NG 1");
        }
    }

    private void answer(boolean supported, String value) {
        reply(supported ? value : "NG 1");
    }

    /** The values a set command takes on this model, or null when the model has no such command. */
    private int[] range(String key) {
        boolean bt40 = model.isBt40Group();
        switch (key) {
            case "bright":
                return new int[]{0, 20};
            case "autobright":
            case "mute":
            case "autosleep":
            case "usersleep":
                return bt40 ? new int[]{0, 1} : null;
            case "2d3d":
                return new int[]{0, 1};
            case "displaydistance":
                return bt40 ? new int[]{0, 8} : null;
            case "vol":
                if (model == Model.BT35E) {
                    return new int[]{0, 15};
                }
                return model == Model.BT30C ? new int[]{0, values.get("loud") == 1 ? 20 : 33} : null;
            default:
                return null;
        }
    }

    /** The next data report of a running sensor on this endpoint, or -1 after the timeout. */
    private int sensorReport(boolean extended, byte[] buffer, int offset, int length, int timeout) {
        byte[] report = null;
        synchronized (runningSensors) {
            int n = 0;
            for (int id : runningSensors.keySet()) {
                if ((id >= 0x0f) == extended) {
                    n++;
                }
            }
            if (n > 0) {
                int pick = (int) (reportCount++ % n);
                for (int id : runningSensors.keySet()) {
                    if ((id >= 0x0f) == extended && pick-- == 0) {
                        report = SensorReports.report(id + 1, reportCount);
                        break;
                    }
                }
            }
        }
        try {
            Thread.sleep(Math.max(1, timeout));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (null == report) {
            return -1;
        }
        int size = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, offset, size);
        return size;
    }
}
