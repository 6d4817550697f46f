package com.epson.moverio.library.usb;

import java.util.List;

/**
 * Audio that the camera device itself sends compressed. Its configurations are read from the
 * device through UsbJNI.e into a ByteReader.
 */
public final class CompressedAudioSource extends AudioSource {
    public boolean enabled;
    public int sampleRate;
    public long deviceHandle;
    public List<AudioConfigEntry> configEntries;
    public List<AudioConfigEntry> secondaryEntries;

    /**
     * One configuration: sample rate (4 bytes) and channel count (1 byte), little-endian.
     */
    public static final class AudioConfigEntry {
        public final int sampleRate;
        public final int channelCount;

        AudioConfigEntry(ByteReader reader) {
            sampleRate = reader.buffer.getInt();
            channelCount = reader.buffer.get();
        }
    }
}
