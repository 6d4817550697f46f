package com.epson.moverio.hardware.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.moverio.HostProcess;
import com.epson.moverio.standin.Headset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S1: the headset's display. */
@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Gives each test a new host process, so no headset or open link carries over from an
        // earlier test.
        HostProcess.newProcess();
    }

    /**
     * Plugs a headset of this model with firmware "1.0.0" and returns a display manager that is
     * ready for the setters.
     */
    private DisplayManager open(Headset.Model model) throws Exception {
        new Headset(model, "1.0.0").plug();
        DisplayManager display = new DisplayManager(context);
        display.open();
        // open() alone does not make the controls usable, so the tests call setters only after
        // brightness mode control reports supported; the host runs until then, for at most 10000
        // ms.
        HostProcess.runUntil(display::isBrightnessModeControlSupported, 10000);
        return display;
    }

    @Test
    public void controlsTheBt40Display() throws Exception {
        DisplayManager display = open(Headset.Model.BT40);
        assertTrue(display.isDisplayManagerSupported());
        assertEquals(0, display.setBrightness(15));
        assertEquals(15, display.getBrightness());
        // 15 was accepted and 21 is refused, so the top of the accepted brightness range lies
        // somewhere from 15 to 20.
        assertEquals(-1, display.setBrightness(21));

        assertEquals(0, display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC));
        assertEquals(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC, display.getBrightnessMode());
        // While the mode is automatic, a manual brightness write returns -1; the next line
        // switches back to manual so the later steps start from that mode.
        assertEquals(-1, display.setBrightness(10));
        assertEquals(0, display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_MANUAL));

        assertEquals(0, display.setDisplayMode(DisplayManager.DISPLAY_MODE_3D));
        assertEquals(DisplayManager.DISPLAY_MODE_3D, display.getDisplayMode());
        assertEquals(0, display.setDisplayState(DisplayManager.DISPLAY_STATE_OFF));
        assertEquals(DisplayManager.DISPLAY_STATE_OFF, display.getDisplayState());
        assertEquals(0, display.setDisplayState(DisplayManager.DISPLAY_STATE_ON));
        assertEquals(DisplayManager.DISPLAY_STATE_ON, display.getDisplayState());

        assertEquals(0, display.setDisplayAutoSleepEnabled(DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE));
        assertEquals(DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE, display.getDisplayAutoSleepEnabled());
        assertEquals(0, display.setDisplayUserSleepEnabled(DisplayManager.DISPLAY_USER_SLEEP_DISABLE));
        assertEquals(DisplayManager.DISPLAY_USER_SLEEP_DISABLE, display.getDisplayUserSleepEnabled());

        // The shift limit comes from the device rather than a constant, so the test sets exactly
        // that maximum and then one step past it.
        int max = display.getScreenHorizontalShiftStepMax();
        assertEquals(0, display.setScreenHorizontalShiftStep(max));
        assertEquals(max, display.getScreenHorizontalShiftStep());
        assertEquals(-1, display.setScreenHorizontalShiftStep(max + 1));

        // After close the getters report -1 instead of a value; release is called only after
        // close.
        display.close();
        assertEquals(-1, display.getBrightness());
        display.release();
    }

    @Test
    public void bt35eSwitchesBrightnessModeThroughTheBrightnessValue() throws Exception {
        DisplayManager display = open(Headset.Model.BT35E);
        assertEquals(0, display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC));
        assertEquals(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC, display.getBrightnessMode());
        // On this model, automatic mode shows up as a brightness of -1, and switching back to
        // manual brings back a brightness of 12.
        assertEquals(-1, display.getBrightness());
        assertEquals(0, display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_MANUAL));
        assertEquals(12, display.getBrightness());
        // This model refuses horizontal shift even at step 0.
        assertEquals(-1, display.setScreenHorizontalShiftStep(0));
    }
}
