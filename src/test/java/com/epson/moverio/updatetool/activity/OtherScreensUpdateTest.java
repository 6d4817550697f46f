/*
 * Runs full firmware updates and then compares the device's flash with the bundled DFU file.
 * MainActivity is driven with a BT30C Headset and MainActivity_xxx with a BT40 Headset, and each
 * dialog is answered through AppHost. For BT30C the order is: a reconnect dialog, a replug in
 * update mode, a confirmation dialog, and a completion dialog whose message ends with the target
 * version. The other model has no reconnect step, and its test ends by checking that Back returns
 * to the device chooser.
 */
package com.epson.moverio.updatetool.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.epson.moverio.standin.DfuDevice;
import com.epson.moverio.standin.Headset;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.dfu.DFUFile;
import com.epson.moverio.updatetool.dfu.DFUTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A5 and A6: the BT-30C screen and the other model's screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensUpdateTest {
    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Parses the same raw resource the app flashes. Every element of the first target only is
     * checked byte for byte against DfuDevice.read at that element's start address.
     */
    private static void assertFlashHolds(int rawId, DfuDevice dfu) throws Exception {
        DFUFile file = new DFUFile();
        file.open(rawId);
        for (DFUTarget.DFUImageElement element : file.targets.get(0).elements) {
            assertArrayEquals(element.bytes, dfu.read(element.startAddress, element.bytes.length));
        }
    }

    @Test
    public void bt30cIsReconnectedInUpdateModeAndFlashed() throws Exception {
        // The headset is plugged in before the activity is built, so the screen can find it from
        // the start.
        Headset headset = new Headset(Headset.Model.BT30C, "1.0.0").plug();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView manual = (TextView) ((TextSwitcher) activity.findViewById(R.id.textSwitcher)).getCurrentView();
        assertEquals(activity.getString(R.string.ConnectManual1), manual.getText().toString());

        AlertDialog reconnect = AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No002_title), 10000);
        // The reconnect message must contain the short BT-30C device name.
        assertTrue(AppHost.message(reconnect).contains(activity.getString(R.string.device_name_30C_short)));
        AppHost.ok(reconnect);
        // The headset is replugged only after OK is pressed; the returned DfuDevice is what the
        // flash is read from afterwards.
        DfuDevice dfu = headset.replugInUpdateMode();

        AppHost.ok(AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No003_title), 10000));
        AlertDialog done = AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No004_title), 20000);
        // The completion message ends with this model's firmware version string.
        assertTrue(AppHost.message(done).endsWith(activity.getString(R.string.FwVer_30C)));
        assertFlashHolds(R.raw.data, dfu);
    }

    @Test
    public void otherModelIsFlashedAndBackReturnsToTheDeviceChoice() throws Exception {
        // This screen is run with a BT40 headset and flashes R.raw.data_40, not R.raw.data.
        Headset headset = new Headset(Headset.Model.BT40, "1.0.0").plug();
        MainActivity_xxx activity = Robolectric.buildActivity(MainActivity_xxx.class).setup().get();
        // There is no reconnect dialog here; the first dialog answered is the confirmation.
        AppHost.ok(AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No003_title), 10000));
        AlertDialog done = AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No004_title), 30000);
        assertTrue(AppHost.message(done).endsWith(activity.getString(R.string.FwVer_XXX)));
        // The test never calls replugInUpdateMode, so the flash is read from headset.updateMode.
        assertFlashHolds(R.raw.data_40, headset.updateMode);

        MainActivity_xxx again = Robolectric.buildActivity(MainActivity_xxx.class).setup().get();
        // On this screen Back starts DeviceSelectActivity and finishes itself.
        again.onBackPressed();
        assertEquals(DeviceSelectActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
