package com.epson.moverio.library.usb;

/**
 * 16-bit PCM audio, such as a microphone's, handed to the recorder buffer by buffer.
 */
public final class PcmAudioSource extends AudioSource {
    public final int sampleRate;
    public final int channelCount;
    /** The largest buffer write() is given; -1 until the audio has started. */
    public int inputSize = -1;

    public PcmAudioSource(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    /**
     * Hands one buffer to the recorder while one records. Returns false when nothing records.
     */
    public final boolean write(byte[] buffer, int length) {
        UsbMediaRecorder target = recorder;
        if (target == null || !target.writeAudioFrame(buffer, length)) {
            return false;
        }
        return target.signalAudioFrame();
    }
}
