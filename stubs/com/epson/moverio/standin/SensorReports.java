/*
 * Stand-in for the headset's sensors: computes the HID data reports the headset sends, in the
 * layouts SensorData reads (report id, two header bytes, little-endian values). The readings
 * follow a slow head movement that changes with the report count.
 */
package com.epson.moverio.standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class SensorReports {
    private SensorReports() {
    }

    /** A report for the data report id (the sensor's feature id + 1). */
    static byte[] report(int reportId, long count) {
        double phase = count / 50.0;
        double sin = Math.sin(phase), cos = Math.cos(phase);
        switch (reportId) {
            case 0x02:  // accelerometer, g x 10^8, sign inverted by the reader
            case 0x0E:  // gravity, g x 10^8
                int sign = reportId == 0x02 ? -1 : 1;
                return ints(reportId, 0, sign * (int) (0.1e8 * sin), sign * (int) (0.1e8 * cos), sign * 100000000);
            case 0x0C:  // linear acceleration, g x 10^8
                return ints(reportId, 0, (int) (0.02e8 * sin), 0, (int) (0.02e8 * cos));
            case 0x04:  // gyroscope, degrees/s x 10^6
                return ints(reportId, 0, (int) (5e6 * cos), (int) (-3e6 * sin), 0);
            case 0x06:  // magnetic field, 10 x uT x 10^4, then accuracy
                return withAccuracy(ints(reportId, 0, (int) (250e4 * cos), (int) (250e4 * sin), -400 * 10000), 3);
            case 0x08:  // rotation vector x 10^8, then accuracy
                return withAccuracy(ints(reportId, 0, 0, (int) (Math.sin(phase / 2) * 1e8), 0, (int) (Math.cos(phase / 2) * 1e8)), 3);
            case 0x0A:  // light, lux
                return ints(reportId, 0, 300 + (int) (count % 100));
            case 0x10:  // game rotation vector x 10^8
                return ints(reportId, 0, 0, (int) (Math.sin(phase / 2) * 1e8), 0, (int) (Math.cos(phase / 2) * 1e8));
            case 0x12:  // uncalibrated accelerometer and its bias
                return ints(reportId, 1, (int) (-0.1e8 * sin), (int) (-0.1e8 * cos), -100000000, 0, 0, 0);
            case 0x14:  // uncalibrated gyroscope and its drift
                return ints(reportId, 1, (int) (5e6 * cos), (int) (-3e6 * sin), 0, 10000, 10000, 10000);
            case 0x16:  // uncalibrated magnetic field and its bias
                return ints(reportId, 1, (int) (250e4 * cos), (int) (250e4 * sin), -400 * 10000, 0, 0, 0);
            case 0x18:  // 0 motion, 1 stationary
                return new byte[]{(byte) reportId, 0, 0, 0, (byte) (count / 100 % 2)};
            case 0x1A:  // a head tap
                return new byte[]{(byte) reportId, 0, 0, 0, 1};
            default:
                return null;
        }
    }

    private static byte[] ints(int reportId, int extra, int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(3 + extra + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) reportId).put((byte) 0).put((byte) 0);
        for (int i = 0; i < extra; i++) {
            buffer.put((byte) 0);
        }
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] withAccuracy(byte[] report, int accuracy) {
        byte[] out = new byte[report.length + 1];
        System.arraycopy(report, 0, out, 0, report.length);
        out[report.length] = (byte) accuracy;
        return out;
    }
}
