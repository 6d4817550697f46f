/*
 * Decodes hand-built sensor reports with SensorData and checks the type, scaled values and
 * accuracy it gives for each report id. Report ids 0x02 and 0x06 carry plain axis values, 0x14
 * through 0x1A carry one extra leading byte, and an unknown id leaves the object empty.
 */
package com.epson.moverio.hardware.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The report layouts SensorData reads. */
@RunWith(RobolectricTestRunner.class)
public class SensorDataTest {
    /**
     * Builds a report: the id at index 0, indexes 1 and 2 left zero, and the given payload bytes
     * from index 3 onward.
     */
    private static byte[] report(int id, int... bytes) {
        byte[] out = new byte[3 + bytes.length];
        out[0] = (byte) id;
        for (int i = 0; i < bytes.length; i++) {
            out[3 + i] = (byte) bytes[i];
        }
        return out;
    }

    @Test
    public void accelerometerIsScaledByItsValueSizeAndInverted() {
        // With six payload bytes each axis is two little-endian bytes: 0x1234 = 4660 and 0xFFFF =
        // -1. The expected values are -4660·g·0.01, 0 and +g·0.01, so each value is scaled by 0.01
        // g and its sign is inverted.
        SensorData two = new SensorData(report(0x02, 0x34, 0x12, 0, 0, 0xFF, 0xFF));
        assertEquals(SensorManager.TYPE_ACCELEROMETER, two.type);
        assertArrayEquals(new float[]{-4660 * 9.80665f * 0.01f, 0, 9.80665f * 0.01f}, two.values, 0.001f);
        assertEquals(SensorManager.SENSOR_DATA_ACCURACY_HIGH, two.accuracy);

        // With twelve payload bytes each axis is four bytes: 0x05F5E100 = 100,000,000, and the
        // expected -9.80665 means a scale of 1e-8 g with the sign inverted.
        SensorData four = new SensorData(report(0x02, 0, 0xE1, 0xF5, 0x05, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(-9.80665f, four.values[0], 0.0001f);
    }

    @Test
    public void magneticFieldCarriesItsAccuracyByte() {
        // Six value bytes and then an accuracy byte: 100 reads as 10.0, a scale of 0.1, and an
        // accuracy byte of 2 maps to MEDIUM.
        SensorData data = new SensorData(report(0x06, 100, 0, 0, 0, 0, 0, 2));
        assertEquals(SensorManager.TYPE_MAGNETIC_FIELD, data.type);
        assertArrayEquals(new float[]{10f, 0, 0}, data.values, 0.0001f);
        assertEquals(SensorManager.SENSOR_DATA_ACCURACY_MEDIUM, data.accuracy);
    }

    @Test
    public void extendedReportsSkipTheirExtraByte() {
        // The leading 0xFF is the skipped extra byte. The next four bytes, 0x000F4240 = 1,000,000,
        // give one degree, expected in radians, and the twelve value bytes give exactly three
        // values.
        SensorData gyro = new SensorData(report(0x14, 0xFF, 0x40, 0x42, 0x0F, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(SensorManager.TYPE_GYROSCOPE_UNCALIBRATED, gyro.type);
        assertEquals(3, gyro.values.length);
        assertEquals((float) Math.toRadians(1), gyro.values[0], 0.0001f);

        // For ids 0x18 and 0x1A, the byte after the extra byte chooses the type: 0 or 1 on 0x18
        // gives motion or stationary, and 1 on 0x1A gives a tap.
        assertEquals(SensorManager.TYPE_MOTION_DETECT, new SensorData(report(0x18, 0, 0)).type);
        assertEquals(SensorManager.TYPE_STATIONARY_DETECT, new SensorData(report(0x18, 0, 1)).type);
        assertEquals(SensorManager.TYPE_HEADSET_TAP_DETECT, new SensorData(report(0x1A, 0, 1)).type);
    }

    @Test
    public void unknownReportsAreLeftEmpty() {
        // An id with no layout leaves type at 0 and values null instead of throwing.
        SensorData data = new SensorData(report(0x30, 1, 2, 3));
        assertEquals(0, data.type);
        assertEquals(null, data.values);
    }
}
