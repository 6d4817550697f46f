package com.epson.moverio.updatetool.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.epson.moverio.standin.DfuDevice;
import com.epson.moverio.standin.Headset;
import com.epson.moverio.standin.UsbHost;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.dfu.DFUFile;
import com.epson.moverio.updatetool.dfu.DFUTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Bt40UpdateTest {
    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void updatesAnOlderFirmwareThroughDfuMode() throws Exception {
        Headset headset = new Headset(Headset.Model.BT40, "1.0.0").plug();
        // setup() runs the activity through create, start and resume, so it sees a headset that is
        // already plugged in.
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        AlertDialog confirm = AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No003_title), 10000);
        TextView version = activity.findViewById(R.id.dFW);
        // The firmware field reads as the current version, an arrow and the bundled version.
        assertEquals("1.0.0 -> " + activity.getString(R.string.FwVer_40C), version.getText().toString());
        assertEquals(activity.getString(R.string.device_name_40_IF), ((TextView) activity.findViewById(R.id.dName)).getText().toString());
        // ok clicks the positive button and idles the main looper, so the update starts before the
        // next wait.
        AppHost.ok(confirm);

        // The wait covers the mode switch and the whole flash, so it is longer than the others.
        AlertDialog done = AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No004_title), 30000);
        assertTrue(AppHost.message(done).endsWith(activity.getString(R.string.FwVer_40C)));
        // Opens the bundled DFU image again and checks that each element of its first target was
        // written at its start address on the update-mode device.
        DFUFile file = new DFUFile();
        file.open(R.raw.data_40);
        DfuDevice flashed = headset.updateMode;
        for (DFUTarget.DFUImageElement element : file.targets.get(0).elements) {
            assertArrayEquals(element.bytes, flashed.read(element.startAddress, element.bytes.length));
        }
    }

    @Test
    public void equalVersionNeedsNoUpdate() {
        new Headset(Headset.Model.BT40, "1.2.0").plug();
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        // A headset already at the bundled version gets the info dialog and not the confirm
        // dialog.
        AlertDialog info = AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No001_title), 10000);
        assertTrue(AppHost.message(info).endsWith(activity.getString(R.string.FwVer_40C)));
        AppHost.ok(info);
        assertTrue(activity.isFinishing());
    }

    /** A8: the headset is plugged in while the screen is open. */
    @Test
    public void pluggingInStartsTheFlow() {
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        // A zero timeout with a condition that is already true only runs the pending work, which
        // shows that no dialog appears before a headset is plugged.
        AppHost.runUntil(() -> true, 0);
        assertEquals(null, AppHost.dialog());
        new Headset(Headset.Model.BT40, "1.0.0").plug();
        AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No003_title), 10000);
        assertEquals("1.0.0 -> " + activity.getString(R.string.FwVer_40C), ((TextView) activity.findViewById(R.id.dFW)).getText().toString());
    }

    /** A8: a headset allowed before is handled at once; its removal is seen. */
    @Test
    public void anAllowedHeadsetIsHandledUntilItIsRemoved() {
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        // allowed marks the permission as already held, so the attach is handled without a grant
        // round.
        Headset headset = AppHost.allowed(new Headset(Headset.Model.BT40, "1.0.0").plug());
        AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No003_title), 10000);
        View spinner = activity.findViewById(R.id.spinner);
        // The spinner stays visible while the headset is being handled and is hidden once its
        // removal is seen.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        headset.unplug();
        AppHost.runUntil(() -> View.GONE == spinner.getVisibility(), 5000);
    }

    /** A8: neither a handled allowed headset nor a refused update-mode device blocks the next screen's attach. */
    @Test
    public void anEndedAttachDoesNotBlockTheNextScreen() {
        ActivityController<MainActivity_BT40> first = Robolectric.buildActivity(MainActivity_BT40.class).setup();
        // A headset at the bundled version ends in the info dialog, so this attach is handled and
        // finished before the screen is destroyed.
        Headset current = AppHost.allowed(new Headset(Headset.Model.BT40, "1.2.0").plug());
        AppHost.ok(AppHost.awaitDialog(first.get().getString(R.string.MsgDlg_No001_title), 10000));
        first.pause().stop().destroy();
        current.unplug();
        assertTheNextScreenSeesAnAttach();

        // With grants turned off, the update-mode device is refused and the screen finishes
        // itself.
        UsbHost.grantPermissions = false;
        ActivityController<MainActivity_BT40> refused = Robolectric.buildActivity(MainActivity_BT40.class).setup();
        DfuDevice dfu = new DfuDevice();
        UsbHost.plug(dfu);
        AppHost.runUntil(() -> refused.get().isFinishing(), 10000);
        refused.pause().stop().destroy();
        UsbHost.unplug(dfu);
        // Grants are turned back on before the check, because the next screen's headset must get
        // its permission.
        UsbHost.grantPermissions = true;
        assertTheNextScreenSeesAnAttach();
    }

    private static void assertTheNextScreenSeesAnAttach() {
        ActivityController<MainActivity_BT40> next = Robolectric.buildActivity(MainActivity_BT40.class).setup();
        Headset headset = new Headset(Headset.Model.BT40, "1.0.0").plug();
        // dismiss is used instead of OK, so no update starts before the screen is torn down.
        AppHost.awaitDialog(next.get().getString(R.string.MsgDlg_No003_title), 10000).dismiss();
        next.pause().stop().destroy();
        headset.unplug();
    }

    // A7: the error paths

    @Test
    public void lowBatteryRefusesTheUpdate() {
        // A battery level of 20 is reported to the app, and it refuses the update with the
        // ErrDlg_092 dialog.
        UsbHost.setBattery(20);
        new Headset(Headset.Model.BT40, "1.0.0").plug();
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        AppHost.ok(AppHost.awaitDialog(activity.getString(R.string.ErrDlg_092_title), 5000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherModelIsRefused() {
        new Headset(Headset.Model.BT30C, "1.0.0").plug();
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        AppHost.ok(AppHost.awaitDialog(activity.getString(R.string.ErrDlg_002_title), 10000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedModeSwitchIsReported() {
        Headset headset = new Headset(Headset.Model.BT40, "1.0.0").plug();
        // The headset fails to enter update mode, so the ErrDlg_101 dialog follows the confirm
        // dialog.
        headset.failModeSwitch = true;
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        AppHost.ok(AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No003_title), 10000));
        AppHost.ok(AppHost.awaitDialog(activity.getString(R.string.ErrDlg_101_title), 10000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removingTheHeadsetClearsTheScreen() {
        Headset headset = new Headset(Headset.Model.BT40, "1.0.0").plug();
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        AppHost.awaitDialog(activity.getString(R.string.MsgDlg_No003_title), 10000);
        headset.unplug();
        // Unplugging the headset empties both the name field and the firmware field.
        AppHost.runUntil(() -> ((TextView) activity.findViewById(R.id.dName)).getText().length() == 0, 5000);
        assertEquals("", ((TextView) activity.findViewById(R.id.dFW)).getText().toString());
    }

    /** Flashes a headset already in update mode, with a fault, and returns the result dialog's title. */
    private static String flashWith(java.util.function.Consumer<DfuDevice> fault) {
        DfuDevice dfu = new DfuDevice();
        fault.accept(dfu);
        UsbHost.plug(dfu);
        ActivityController<MainActivity_BT40> screen = Robolectric.buildActivity(MainActivity_BT40.class).setup();
        String confirm = screen.get().getString(R.string.MsgDlg_No003_title);
        AppHost.ok(AppHost.awaitDialog(confirm, 10000));
        // The result is the first showing dialog whose title differs from the confirm title.
        AppHost.runUntil(() -> null != AppHost.dialog() && !confirm.contentEquals(shadowOf(AppHost.dialog()).getTitle()), 20000);
        String title = shadowOf(AppHost.dialog()).getTitle().toString();
        screen.pause().stop().destroy();
        return title;
    }

    @Test
    public void transferFailuresAreReported() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.ErrDlg_012_title), flashWith(d -> d.failDownload = true));
        // A new process between runs, so each faulty device starts against a fresh host.
        AppHost.newProcess();
        assertEquals(context.getString(R.string.ErrDlg_013_title), flashWith(d -> d.failUpload = true));
        AppHost.newProcess();
        assertEquals(context.getString(R.string.ErrDlg_014_title), flashWith(d -> d.corruptUpload = true));
    }
}
