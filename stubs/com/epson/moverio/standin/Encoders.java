/*
 * Stand-in for a phone's media encoders, which Robolectric does not have: registers an H.264
 * ("video/avc") and an AAC ("audio/mp4a-latm") encoder with Robolectric's MediaCodec shadows, as
 * a phone provides them. Their "encoding" deflates each input buffer.
 */
package com.epson.moverio.standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public final class Encoders {
    // Robolectric finds a codec's buffers and work by the name it is created with
    private static final String VIDEO = "standin.avc.encoder";
    private static final String AUDIO = "standin.aac.encoder";
    private static final int VIDEO_INPUT = 1920 * 1080 * 3 / 2;
    private static final int AUDIO_INPUT = 64 * 1024;

    private Encoders() {
    }

    public static void register() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(VIDEO).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(AUDIO).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
                        .setIsEncoder(true)
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(VIDEO, new ShadowMediaCodec.CodecConfig(VIDEO_INPUT, VIDEO_INPUT + 1024, Encoders::deflate));
        ShadowMediaCodec.addEncoder(AUDIO, new ShadowMediaCodec.CodecConfig(AUDIO_INPUT, AUDIO_INPUT + 1024, Encoders::deflate));
    }

    private static void deflate(ByteBuffer in, ByteBuffer out) {
        byte[] input = new byte[in.remaining()];
        in.get(input);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(input);
        deflater.finish();
        byte[] output = new byte[out.remaining()];
        int length = deflater.deflate(output);
        deflater.end();
        out.put(output, 0, length);
    }
}
