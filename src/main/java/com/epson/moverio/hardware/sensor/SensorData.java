/*
 * Parses one raw USB HID sensor report into a sensor type, an array of float readings and an
 * accuracy. The constructor reads the first byte as the report type. That byte selects the byte
 * width of each reading, whether one byte is skipped before the readings, whether a trailing
 * accuracy byte follows, and a power-of-ten scale. It then walks the payload after a three-byte
 * header, reverses each little-endian reading so ByteBuffer can read it as signed big-endian, and
 * applies a per-type unit conversion. Results land in the public fields type, timestamp, values
 * and accuracy; a null, empty or unrecognised report leaves values null.
 */
package com.epson.moverio.hardware.sensor;

import android.util.Log;

import java.nio.ByteBuffer;

public class SensorData {
    private final String logTag = getClass().getSimpleName();
    // Report type (first byte of a report)
    private static final int USB_SENSOR_HID_TYPE_ACCEL              = 0x02;
    private static final int USB_SENSOR_HID_TYPE_GYRO               = 0x04;
    private static final int USB_SENSOR_HID_TYPE_MAG                = 0x06;
    private static final int USB_SENSOR_HID_TYPE_ORIENTATION        = 0x08;
    private static final int USB_SENSOR_HID_TYPE_LIGHT              = 0x0A;
    private static final int USB_SENSOR_HID_TYPE_MOTION_ACCEL       = 0x0C;
    private static final int USB_SENSOR_HID_TYPE_GRAVITY            = 0x0E;
    private static final int USB_SENSOR_HID_TYPE_DEVICE_ROTATION    = 0x10;
    private static final int USB_SENSOR_HID_TYPE_ACCEL_UNCALIBRATED = 0x12;
    private static final int USB_SENSOR_HID_TYPE_GYRO_UNCALIBRATED  = 0x14;
    private static final int USB_SENSOR_HID_TYPE_MAG_UNCALIBRATED   = 0x16;
    private static final int USB_SENSOR_HID_TYPE_MOTION_AND_STATIONARY_DETECT = 0x18;
    private static final int USB_SENSOR_HID_TYPE_HEAD_TAP_DETECT    = 0x1A;

    /**
     * Power-of-ten multipliers chosen per report type and reading width; SCALE_10_MINUS_2 is 0.01,
     * so a raw count of 100 becomes 1.0 before unit conversion.
     */
    private static final float SCALE_10_0 = (float)Math.pow(10.0, 0);
    private static final float SCALE_10_1 = (float)Math.pow(10.0, 1);
    private static final float SCALE_10_2 = (float)Math.pow(10.0, 2);
    private static final float SCALE_10_3 = (float)Math.pow(10.0, 3);
    private static final float SCALE_10_4 = (float)Math.pow(10.0, 4);
    private static final float SCALE_10_5 = (float)Math.pow(10.0, 5);
    private static final float SCALE_10_6 = (float)Math.pow(10.0, 6);
    private static final float SCALE_10_7 = (float)Math.pow(10.0, 7);
    private static final float SCALE_10_MINUS_8 = (float)Math.pow(10.0, -8);
    private static final float SCALE_10_MINUS_7 = (float)Math.pow(10.0, -7);
    private static final float SCALE_10_MINUS_6 = (float)Math.pow(10.0, -6);
    private static final float SCALE_10_MINUS_5 = (float)Math.pow(10.0, -5);
    private static final float SCALE_10_MINUS_4 = (float)Math.pow(10.0, -4);
    private static final float SCALE_10_MINUS_3 = (float)Math.pow(10.0, -3);
    private static final float SCALE_10_MINUS_2 = (float)Math.pow(10.0, -2);
    private static final float SCALE_10_MINUS_1 = (float)Math.pow(10.0, -1);

    /**
     * Bytes per reading; only widths 1, 2 and 4 are decoded, and the default 4 holds until a
     * report type sets it.
     */
    private int valueSize = 4;
    /**
     * Trailing bytes after the readings that carry accuracy; when non-zero, the last report byte
     * becomes accuracy and the loop stops before it.
     */
    private int accuracySize = 0;

    private int reserved = 0;
    /**
     * Bytes skipped between the three-byte header and the first reading; set to 1 for the
     * uncalibrated and detection report types.
     */
    private int extraOffset = 0;

    /**
     * Multiplier applied to each raw reading; it stays 1 when the computed width is neither 2 nor
     * 4.
     */
    private float valueScale = SCALE_10_0;

    // value bit size combined with the unit exponent nibble
    private int rawType = 0x20;
    /**
     * Sensor type code from SensorManager, set while decoding readings; it remains 0 for null,
     * empty or unknown reports.
     */
    public int type = 0;

    /**
     * Host System.nanoTime at parse time, not a time carried in the report.
     */
    public long timestamp = 0;

    /**
     * Decoded readings in report order; null until a report of a known type is parsed.
     */
    public float[] values = null;
    /**
     * Accuracy byte from the report, or SENSOR_DATA_ACCURACY_HIGH when the report carries none.
     */
    public int accuracy = 0;

    /**
     * A non-empty rawData must be at least three bytes long, because the header is copied without
     * a length check.
     */
    public SensorData(byte[] rawData) {
        if((null != rawData)&&(0 < rawData.length)) {
            this.timestamp = System.nanoTime();

            // buff[0] is the report type and drives both switches below.
            byte[] buff = new byte[3];
            System.arraycopy(rawData, 0, buff, 0, 3);

            switch (buff[0]) {
                case USB_SENSOR_HID_TYPE_ACCEL:
                    // Three axes share the payload, so a 9-byte report gives (9 - 3) / 3 = 2-byte
                    // readings and a 15-byte report gives 4-byte readings; any other width keeps
                    // scale 1.
                    this.valueSize = (rawData.length - 3) / 3;

                    if (2 == this.valueSize) {
                        rawType = (8 * 2) | 0x0E;
                        valueScale = SCALE_10_MINUS_2;
                    }
                    else if (4 == this.valueSize) {
                        rawType = (8 * 4) | 0x08;
                        valueScale = SCALE_10_MINUS_8;
                    }
                    break;
                case USB_SENSOR_HID_TYPE_GYRO:
                    this.valueSize = (rawData.length - 3) / 3;

                    if (2 == this.valueSize) {
                        rawType = (8 * 2) | 0x0F;
                        valueScale = SCALE_10_MINUS_1;
                    }
                    else if (4 == this.valueSize) {
                        rawType = (8 * 4) | 0x0A;
                        valueScale = SCALE_10_MINUS_6;
                    }
                    break;

                // with accuracy status
                case USB_SENSOR_HID_TYPE_MAG:
                    this.extraOffset = 0;
                    // Whatever is left after splitting the payload into three readings counts as
                    // accuracy bytes: a 10-byte report gives 7 % 3 = 1 accuracy byte and (10 - 3 -
                    // 1) / 3 = 2-byte readings.
                    this.accuracySize = (rawData.length - 3) % 3;
                    if ((0 != this.accuracySize) && (1 != this.accuracySize)) {
                        Log.w(logTag, "Accuracy data size is unknown.");
                    }
                    this.valueSize = (rawData.length - 3 - this.extraOffset - this.accuracySize) / 3;

                    if (2 == this.valueSize) {
                        rawType = (8 * 2) | 0x00;
                        // HID scling = 0;
                        valueScale = SCALE_10_0;
                    }
                    else if (4 == this.valueSize) {
                        rawType = (8 * 4) | 0x0C;
                        valueScale = SCALE_10_MINUS_4;
                    }
                    break;

                // with accuracy status
                case USB_SENSOR_HID_TYPE_ORIENTATION:
                    this.extraOffset = 0;
                    // Four components here: a 20-byte report gives 17 % 4 = 1 accuracy byte and
                    // (20 - 3 - 1) / 4 = 4-byte readings.
                    this.accuracySize = (rawData.length - 3) % 4;
                    if ((0 != this.accuracySize) && (1 != this.accuracySize)) {
                        Log.w(logTag, "Accuracy data size is unknown.");
                    }
                    this.valueSize = (rawData.length - 3 - this.extraOffset - this.accuracySize) / 4;

                    if (2 == this.valueSize) {
                        rawType = (8 * 2) | 0x0E;
                        valueScale = SCALE_10_MINUS_2;
                    }
                    else if (4 == this.valueSize) {
                        rawType = (8 * 4) | 0x08;
                        valueScale = SCALE_10_MINUS_8;
                    }
                    break;

                case USB_SENSOR_HID_TYPE_LIGHT:
                    // A single reading, so its width is the whole payload after the header.
                    this.valueSize = (rawData.length - 3) / 1;

                    if (2 == this.valueSize) {
                        rawType = (8 * 2);
                        valueScale = SCALE_10_0;
                    }
                    else if (4 == this.valueSize) {
                        rawType = (8 * 4);
                        valueScale = SCALE_10_0;
                    }
                    break;

                case USB_SENSOR_HID_TYPE_MOTION_ACCEL:
                    this.valueSize = (rawData.length - 3) / 3;

                    if (2 == this.valueSize) {
                        rawType = (8 * 2) | 0x0E;
                        valueScale = SCALE_10_MINUS_2;
                    }
                    else if (4 == this.valueSize) {
                        rawType = (8 * 4) | 0x08;
                        valueScale = SCALE_10_MINUS_8;
                    }
                    break;

                case USB_SENSOR_HID_TYPE_GRAVITY:
                    this.valueSize = (rawData.length - 3) / 3;

                    if (2 == this.valueSize) {
                        rawType = (8 * 2) | 0x0E;
                        valueScale = SCALE_10_MINUS_2;
                    }
                    else if (4 == this.valueSize) {
                        rawType = (8 * 4) | 0x08;
                        valueScale = SCALE_10_MINUS_8;
                    }
                    break;

                // Fixed 4-byte readings with no accuracy byte; the number of readings comes from
                // the report length alone.
                case USB_SENSOR_HID_TYPE_DEVICE_ROTATION:
                    this.extraOffset = 0;
                    this.accuracySize = 0;
                    this.valueSize = 4;
                    rawType = (8 * 4) | 0x08;
                    valueScale = SCALE_10_MINUS_8;
                    break;

                case USB_SENSOR_HID_TYPE_ACCEL_UNCALIBRATED:
                    // One byte after the header is skipped, so readings start at index 4; a
                    // 28-byte report gives (28 - 3 - 1) / 4 = 6 readings.
                    this.extraOffset = 1;
                    this.accuracySize = 0;
                    this.valueSize = 4;
                    rawType = (8 * 4) | 0x08;
                    valueScale = SCALE_10_MINUS_8;
                    break;

                case USB_SENSOR_HID_TYPE_GYRO_UNCALIBRATED:
                    this.extraOffset = 1;
                    this.accuracySize = 0;
                    this.valueSize = 4;
                    rawType = (8 * 4) | 0x0A;
                    valueScale = SCALE_10_MINUS_6;
                    break;

                case USB_SENSOR_HID_TYPE_MAG_UNCALIBRATED:
                    this.extraOffset = 1;
                    this.accuracySize = 0;
                    this.valueSize = 4;
                    rawType = (8 * 4) | 0x0C;
                    valueScale = SCALE_10_MINUS_4;
                    break;

                // Single-byte readings that follow one skipped byte.
                case USB_SENSOR_HID_TYPE_MOTION_AND_STATIONARY_DETECT:
                    this.extraOffset = 1;
                    this.accuracySize = 0;
                    this.valueSize = 1;
                    rawType = (8 * 1);
                    valueScale = SCALE_10_0;
                    break;

                case USB_SENSOR_HID_TYPE_HEAD_TAP_DETECT:
                    this.extraOffset = 1;
                    this.accuracySize = 0;
                    this.valueSize = 1;
                    rawType = (8 * 1);
                    valueScale = SCALE_10_0;
                    break;

                default:
                    Log.w(logTag, "Unknown usb sensor hid type. (#" + buff[0] + ")");
                    return;
            }

            // The length uses the same payload span the loop walks, so each index computed below
            // falls inside the array.
            values = new float[(rawData.length - 3 - this.extraOffset - this.accuracySize) / this.valueSize];
            // Steps one reading at a time from the first reading up to, but not including, any
            // accuracy byte.
            for(int i = (3 + this.extraOffset); i < (rawData.length - this.accuracySize); i += this.valueSize) {
                // values are little endian
                byte[] value = new byte[this.valueSize];
                for (int j = 0; j < this.valueSize; j++) {
                    // The bytes are reversed because ByteBuffer reads big-endian by default: bytes
                    // 0x64 0x00 become 0x00 0x64, which reads as 100.
                    value[j] = rawData[i + this.valueSize - j - 1];
                }

                int converted = 0;

                switch (this.valueSize) {
                    case 1:
                        // Widening a byte sign-extends it, so 0xFF yields -1.
                        converted = value[0];
                        break;
                    case 2:
                        // getShort sign-extends into the int, so 2-byte readings are signed.
                        converted = ByteBuffer.wrap(value).getShort();

                        break;
                    case 4:
                        converted = ByteBuffer.wrap(value).getInt();

                        break;
                    default:
                        // converted stays 0 for other widths, so those readings become 0.
                        Log.w(logTag, "Unknown report size.");
                        break;
                }

                switch (buff[0]) {
                    case USB_SENSOR_HID_TYPE_ACCEL:
                        type = SensorManager.TYPE_ACCELEROMETER;
                        // Acceleration is negated and converted from g using standard gravity: a
                        // 2-byte reading of 100 at scale 0.01 gives -100 * 9.80665 * 0.01 =
                        // -9.80665.
                        values[(i - 3) / this.valueSize] = -converted * 9.80665f * this.valueScale;
                        break;
                    case USB_SENSOR_HID_TYPE_GYRO:
                        type = SensorManager.TYPE_GYROSCOPE;
                        // Degrees become radians: a 2-byte reading of 900 at scale 0.1 is 90
                        // degrees, about 1.5708.
                        values[(i - 3) / this.valueSize] = converted * 3.14159265359f / 180.0f * this.valueScale;
                        break;
                    case USB_SENSOR_HID_TYPE_MAG:
                        type = SensorManager.TYPE_MAGNETIC_FIELD;
                        // The reading is divided by ten on top of the scale, so a 2-byte reading
                        // of 500 at scale 1 gives 50.
                        values[(i - 3) / this.valueSize] = converted / 10.0f * this.valueScale;
                        break;
                    case USB_SENSOR_HID_TYPE_ORIENTATION:
                        type = SensorManager.TYPE_ROTATION_VECTOR;
                        // Components are stored after scaling only; 4-byte readings use 10^-8, so
                        // 100000000 maps to 1.0.
                        values[(i - 3) / this.valueSize] = converted * this.valueScale;
                        break;
                    case USB_SENSOR_HID_TYPE_LIGHT:
                        type = SensorManager.TYPE_LIGHT;
                        // Light is stored unscaled, whatever valueScale holds.
                        values[(i - 3) / this.valueSize] = converted;
                        break;
                    case USB_SENSOR_HID_TYPE_MOTION_ACCEL:
                        type = SensorManager.TYPE_LINEAR_ACCELERATION;
                        // Unlike the accelerometer, linear acceleration and gravity keep the sign
                        // as reported.
                        values[(i - 3) / this.valueSize] = converted * 9.80665f * this.valueScale;
                        break;
                    case USB_SENSOR_HID_TYPE_GRAVITY:
                        type = SensorManager.TYPE_GRAVITY;
                        values[(i - 3) / this.valueSize] = converted * 9.80665f * this.valueScale;
                        break;
                    case USB_SENSOR_HID_TYPE_DEVICE_ROTATION:
                        type = SensorManager.TYPE_GAME_ROTATION_VECTOR;
                        // The index also subtracts the skipped bytes, so the first reading lands
                        // at values[0].
                        values[(i - (3 + this.extraOffset)) / this.valueSize] = converted * this.valueScale;
                        break;
                    case (USB_SENSOR_HID_TYPE_ACCEL_UNCALIBRATED):
                        type = SensorManager.TYPE_ACCELEROMETER_UNCALIBRATED;
                        values[(i - (3 + this.extraOffset)) / this.valueSize] = converted * 9.80665f * this.valueScale;
                        break;
                    case (USB_SENSOR_HID_TYPE_GYRO_UNCALIBRATED):
                        type = SensorManager.TYPE_GYROSCOPE_UNCALIBRATED;
                        values[(i - (3 + this.extraOffset)) / this.valueSize] = converted * 3.14159265359f / 180.0f * this.valueScale;
                        break;
                    case (USB_SENSOR_HID_TYPE_MAG_UNCALIBRATED):
                        type = SensorManager.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                        values[(i - (3 + this.extraOffset)) / this.valueSize] = converted / 10.0f * this.valueScale;
                        break;
                    case (USB_SENSOR_HID_TYPE_MOTION_AND_STATIONARY_DETECT):
                        // 0 maps to TYPE_MOTION_DETECT and 1 to TYPE_STATIONARY_DETECT. Any other
                        // value leaves type as it was.
                        if (0 == converted) {
                            type = SensorManager.TYPE_MOTION_DETECT;
                        }
                        else if (1 == converted) {
                            type = SensorManager.TYPE_STATIONARY_DETECT;
                        }
                        else {
                            Log.w(logTag, "Unknown sensor type. " + "USB_SENSOR_HID_TYPE_MOTION_AND_STATIONARY_DETECT");
                        }
                        // The reading is stored as well, so values[0] repeats the 0 or 1 that
                        // chose the type.
                        values[(i - (3 + this.extraOffset)) / this.valueSize] = converted * this.valueScale;
                        break;
                    case (USB_SENSOR_HID_TYPE_HEAD_TAP_DETECT):
                        type = SensorManager.TYPE_HEADSET_TAP_DETECT;
                        values[(i - (3 + this.extraOffset)) / this.valueSize] = converted * this.valueScale;
                        break;
                    default:
                        Log.w(logTag, "Unknown usb sensor hid type.");
                        return;
                }

            }

            if(0 < this.accuracySize) {
                // The accuracy comes from the last byte, read as a signed byte.
                this.accuracy = rawData[rawData.length - 1];
            }
            else {
                this.accuracy = SensorManager.SENSOR_DATA_ACCURACY_HIGH;
            }
        }
    }
}
