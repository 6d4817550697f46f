/*
 * Checks that each device button on the device choice screen starts its own update screen. Each
 * case builds a fresh DeviceSelectActivity under Robolectric, clicks one button and reads the next
 * started intent from the activity's shadow.
 */
package com.epson.moverio.updatetool.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.epson.moverio.updatetool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A3: the device choice. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSelectActivityTest {
    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state AppHost.newProcess sets up
        // rather than from what an earlier test left behind.
        AppHost.newProcess();
    }

    @Test
    public void theButtonsOpenTheirUpdateScreens() {
        DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
        select.findViewById(R.id.button_30c).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        // Choosing a device also finishes the chooser after it starts the update screen.
        assertTrue(select.isFinishing());

        // A second activity is built because the first one is already finishing.
        DeviceSelectActivity other = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
        other.findViewById(R.id.button_xxx).performClick();
        assertEquals(MainActivity_xxx.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }
}
