/*
 * Checks the headset volume through AudioManager for three plugged-in models. BT-35E keeps the
 * volume within 0 to 15, rejects values outside that range without sending them, and reads -1 once
 * closed. BT-30C starts with a maximum of 33, and limit mode lowers it to 20. BT-40 reports no
 * support, and open throws.
 */
package com.epson.moverio.hardware.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.epson.moverio.HostProcess;
import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.standin.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** S2: the headset's volume. */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the statics left by earlier tests so each test starts like a freshly launched
        // app.
        HostProcess.newProcess();
    }

    private Headset headset;

    private AudioManager open(Headset.Model model) throws IOException {
        headset = new Headset(model, "1.0.0").plug();
        AudioManager audio = new AudioManager(context);
        audio.open();
        // The range comes back from the headset through the main looper, so the helper waits until
        // the maximum is positive before any test reads it.
        HostProcess.runUntil(() -> audio.getVolumeMax() > 0, 10000);
        return audio;
    }

    @Test
    public void setsAndReadsTheVolumeWithinItsRange() throws IOException {
        AudioManager audio = open(Headset.Model.BT35E);
        assertEquals(0, audio.getVolumeMin());
        assertEquals(15, audio.getVolumeMax());
        assertEquals(0, audio.setVolume(12));
        assertEquals(12, audio.getVolume());
        assertEquals(-1, audio.setVolume(16));
        assertEquals(-1, audio.setVolume(-1));
        // An out-of-range value is refused before a command is sent, so the headset never receives
        // "setvol 16" and the volume stays at 12.
        assertFalse(headset.received.contains("setvol 16"));
        assertEquals(12, audio.getVolume());
        audio.close();
        // After close, reads fail with -1 even though the headset still holds 12.
        assertEquals(-1, audio.getVolume());
        audio.release();
    }

    @Test
    public void bt30cLimitModeLowersTheMaximum() throws IOException {
        AudioManager audio = open(Headset.Model.BT30C);
        assertEquals(33, audio.getVolumeMax());
        // Sets 30 while the maximum is 33; turning limit mode on then drops the maximum to 20, so
        // 25 is refused and 20 is accepted.
        assertEquals(0, audio.setVolume(30));
        assertEquals(0, audio.setVolumeLimitMode(AudioManager.VOLUME_LIMIT_MODE_ON));
        assertEquals(20, audio.getVolumeMax());
        assertEquals(-1, audio.setVolume(25));
        assertEquals(0, audio.setVolume(20));
    }

    @Test
    public void bt40HasNoVolumeControl() {
        new Headset(Headset.Model.BT40, "1.0.0").plug();
        AudioManager audio = new AudioManager(context);
        // BT-40 has no volume control, so open must throw IOException rather than return.
        assertFalse(audio.isAudioManagerSupported());
        try {
            audio.open();
            throw new AssertionError("opened");
        } catch (IOException expected) {
        }
    }
}
