/*
 * Checks the options-menu items that open information pages in a LicenseFragment tagged "license".
 * For each item it checks which asset URL loads, what title is set, how Back restores the screen,
 * and which files a Japanese locale picks. On the BT-40 screen all four items are checked; on the
 * device chooser, MainActivity and MainActivity_xxx only the privacy statement is. The last test
 * also opens every page's asset, so a page file missing from the bundle fails the test.
 */
package com.epson.moverio.updatetool.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.fragment.LicenseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** A2: the info pages of every screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Unlike the LaunchActivity helper, this one runs pending transactions itself, so a test can
     * click a menu item and call it straight away.
     */
    private static String shownUrl(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        LicenseFragment page = (LicenseFragment) activity.getSupportFragmentManager().findFragmentByTag("license");
        WebView webView = page.getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void eachItemShowsItsPageAndBackRestoresTheTitle() {
        MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
        // Items are clicked one after another with no Back in between, and each assertion reads
        // whatever page the "license" tag finds after the latest click.
        shadowOf(activity).clickMenuItem(R.id.menu_open_source_license);
        assertEquals("file:///android_asset/licenses.html", shownUrl(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_software_license);
        assertEquals("file:///android_asset/application/software_license.html", shownUrl(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_statement);
        assertEquals("file:///android_asset/application/en/privacy.txt", shownUrl(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_app_version);
        assertEquals("file:///android_asset/appversion.html", shownUrl(activity));
        // The title follows the latest page, here the version info.
        assertEquals(activity.getString(R.string.versionInfo), activity.getTitle());

        // A single Back after four menu clicks leaves no "license" fragment, so the pages do not
        // pile up behind one another.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("license"));
    }

    @Test
    public void theOtherScreensOpenTheirPages() {
        // A raw Class array is used, so each element is an unchecked conversion; every screen is
        // built and started the same way.
        for (Class<? extends FragmentActivity> screen : new Class[]{DeviceSelectActivity.class, MainActivity.class, MainActivity_xxx.class}) {
            FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
            // The cast selects the Activity overload of shadowOf, whose shadow offers
            // clickMenuItem.
            shadowOf((Activity) activity).clickMenuItem(R.id.menu_privacy_statement);
            // The simple class name is the failure message, so a failure names the screen it
            // happened on.
            assertEquals(screen.getSimpleName(), "file:///android_asset/application/en/privacy.txt", shownUrl(activity));
            assertEquals(activity.getString(R.string.text_privacy_header), activity.getTitle());
        }
    }

    @Test
    public void japaneseGetsItsOwnPagesAndEveryPageIsBundled() throws Exception {
        // The default locale is shared by the whole process, so it is saved here and restored in
        // finally to keep later tests on the English pages.
        Locale saved = Locale.getDefault();
        // Set before the activity is built, so the screen runs under Japanese from the start.
        Locale.setDefault(Locale.JAPANESE);
        try {
            MainActivity_BT40 activity = Robolectric.buildActivity(MainActivity_BT40.class).setup().get();
            shadowOf(activity).clickMenuItem(R.id.menu_software_license);
            assertEquals("file:///android_asset/application/software_license_ja.html", shownUrl(activity));
            assertEquals(activity.getString(R.string.text_agree_header), activity.getTitle());
            shadowOf(activity).clickMenuItem(R.id.menu_privacy_statement);
            assertEquals("file:///android_asset/application/ja/privacy.txt", shownUrl(activity));
            for (String page : new String[]{"licenses.html", "appversion.html", "application/software_license.html",
                    "application/software_license_ja.html", "application/en/privacy.txt", "application/ja/privacy.txt"}) {
                // Opening and closing is enough: AssetManager.open throws an IOException when the
                // file is not bundled, which fails the test.
                activity.getAssets().open(page).close();
            }
        } finally {
            Locale.setDefault(saved);
        }
    }
}
