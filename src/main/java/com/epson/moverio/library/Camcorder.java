package com.epson.moverio.library;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.epson.moverio.library.usb.PcmAudioSource;

/**
 * Captures the microphone with AudioRecord on its own thread and hands each buffer to the audio
 * source that a Recorder records from.
 */
public final class Camcorder {
    private static final String TAG = "Camcorder";
    private static final int SAMPLE_RATE = 44100;

    /** Called when capturing or feeding the recorder fails on the capture thread. */
    public interface ErrorCallback {
        void onError(Throwable t);
    }

    /** The capture thread's switches. */
    public static final class Engine {
        /** Whether the captured audio is handed to the audio source. */
        public volatile boolean audioEnabled;
        /** Set once the capture has ended; a stopped camcorder is not reused. */
        public volatile boolean stopped = true;
    }

    public final Engine engine = new Engine();
    public PcmAudioSource audioSource;
    private int audioInput;
    private int channelConfig;
    private AudioRecord audioRecord;
    private Thread thread;

    /**
     * Chooses the input: the camcorder microphone in stereo, or with fallback the plain
     * microphone in mono.
     */
    public void setup(boolean fallback) {
        release();
        audioInput = fallback ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER;
        channelConfig = fallback ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        audioSource = new PcmAudioSource(SAMPLE_RATE, fallback ? 1 : 2);
    }

    /**
     * Opens the microphone and starts the capture thread.
     *
     * @throws LibraryException when the microphone cannot be opened.
     */
    public void start(final ErrorCallback errorCallback) throws LibraryException {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) {
            throw new LibraryException(ErrorCode.DEVICE_ERROR, "Unsupported audio format.");
        }
        try {
            audioRecord = new AudioRecord(audioInput, SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT, size * 2);
            if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
                throw new IllegalStateException("AudioRecord is not initialized.");
            }
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            release();
            throw new LibraryException(ErrorCode.DEVICE_ERROR, e);
        }
        audioSource.inputSize = size;
        engine.stopped = false;
        final AudioRecord record = audioRecord;
        final byte[] buffer = new byte[size];
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!engine.stopped) {
                    int length = record.read(buffer, 0, buffer.length);
                    if (length < 0) {
                        errorCallback.onError(new LibraryException(ErrorCode.DEVICE_ERROR, "AudioRecord read " + length));
                        break;
                    }
                    if (engine.audioEnabled && length > 0) {
                        try {
                            audioSource.write(buffer, length);
                        } catch (IllegalStateException e) {
                            // the encoder refused the buffer
                            errorCallback.onError(new LibraryException(ErrorCode.CANNOT_USE_CODEC, e));
                        }
                    }
                }
                engine.stopped = true;
            }
        }, TAG);
        thread.start();
    }

    /** Stops the capture thread and frees the microphone. */
    public void release() {
        engine.stopped = true;
        if (null != thread) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (null != audioRecord) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "AudioRecord was not recording.");
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
