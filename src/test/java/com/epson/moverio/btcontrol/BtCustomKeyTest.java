/*
 * Checks BtCustomKey against key settings registered for the application context. Keys start
 * disabled and refuse a remap; ALLKEY then enables them, after which a single key can be turned
 * off on its own. HOME takes a function-key assignment but refuses a letter key, and
 * resetToDefault brings BACK back to enabled and clears HOME's assignment. Every set call is read
 * back only after the main looper has idled.
 */
package com.epson.moverio.btcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import com.epson.moverio.standin.KeySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S7: key settings, applied by the standalone headset's system. */
@RunWith(RobolectricTestRunner.class)
public class BtCustomKeyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Set calls take effect only once the main looper has run, so each one is followed by this
     * before its value is read.
     */
    private static void applied() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disablesRemapsAndResetsKeys() {
        KeySettings.register(context);
        BtCustomKey keys = new BtCustomKey(context);
        assertEquals(0, keys.getKeyEnable(BtCustomKey.BACK));
        // Before any key is enabled, BACK reads 0 and a remap is refused.
        assertFalse(keys.setKeyAssign(BtCustomKey.BACK, KeyEvent.KEYCODE_F1));

        assertTrue(keys.setKeyEnable(BtCustomKey.ALLKEY, true));
        applied();
        assertEquals(1, keys.getKeyEnable(BtCustomKey.BACK));
        assertEquals(1, keys.getKeyEnable(BtCustomKey.POWER));
        assertTrue(keys.setKeyEnable(BtCustomKey.BACK, false));
        applied();
        assertEquals(0, keys.getKeyEnable(BtCustomKey.BACK));
        assertEquals(1, keys.getKeyEnable(BtCustomKey.HOME));

        assertTrue(keys.setKeyAssign(BtCustomKey.HOME, KeyEvent.KEYCODE_F2));
        applied();
        assertEquals(KeyEvent.KEYCODE_F2, keys.getKeyAssign(BtCustomKey.HOME));
        // KEYCODE_A is refused where KEYCODE_F2 was accepted, while POWER's assignment and the
        // enable state of a plain key code both read -1.
        assertFalse(keys.setKeyAssign(BtCustomKey.HOME, KeyEvent.KEYCODE_A));
        assertEquals(-1, keys.getKeyAssign(BtCustomKey.POWER));
        assertEquals(-1, keys.getKeyEnable(KeyEvent.KEYCODE_A));

        keys.resetToDefault();
        applied();
        assertEquals(1, keys.getKeyEnable(BtCustomKey.BACK));
        // Reset leaves HOME's assignment at 0, not the F2 set earlier.
        assertEquals(0, keys.getKeyAssign(BtCustomKey.HOME));
    }
}
