package com.epson.moverio.library.usb;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Encoder lookup and frame conversion for UsbMediaRecorder's MediaCodec path.
 */
public final class CodecHelper {
    /** Pixel formats a video source delivers. */
    public enum PixelFormat {
        RGB565,
        YUY2
    }

    /** The conversions convertFrame makes for the encoder's input. */
    public enum ColorConversion {
        RGB565_TO_YUV420P,
        RGB565_TO_YUV420SP
    }

    private CodecHelper() {
    }

    /**
     * Whether recording goes through the native recorder. No native recorder is here, so
     * recording always takes the MediaCodec and MediaMuxer path.
     */
    public static boolean useNativeHandle() {
        return false;
    }

    /**
     * The first encoder that takes mimeType, or null.
     */
    public static MediaCodecInfo findCodecInfo(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Converts an RGB565 frame (little-endian, srcStride bytes a row) into YUV 4:2:0 with BT.601
     * coefficients: planar (Y, U, V) or semi-planar (Y, then interleaved U and V). dst holds
     * dstStride * height * 3 / 2 bytes.
     */
    public static void convertFrame(ColorConversion conversion, int width, int height, int srcStride,
                                    byte[] src, int dstStride, byte[] dst) {
        int ySize = dstStride * height;
        int chromaStride = dstStride / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * srcStride + x * 2;
                int pixel = (src[i] & 0xff) | ((src[i + 1] & 0xff) << 8);
                int r = ((pixel >> 11) & 0x1f) * 255 / 31;
                int g = ((pixel >> 5) & 0x3f) * 255 / 63;
                int b = (pixel & 0x1f) * 255 / 31;
                dst[y * dstStride + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int c = (y / 2) * chromaStride + x / 2;
                    if (conversion == ColorConversion.RGB565_TO_YUV420P) {
                        dst[ySize + c] = (byte) u;
                        dst[ySize + ySize / 4 + c] = (byte) v;
                    } else {
                        dst[ySize + 2 * c] = (byte) u;
                        dst[ySize + 2 * c + 1] = (byte) v;
                    }
                }
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
