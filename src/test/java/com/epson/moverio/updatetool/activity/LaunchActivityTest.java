/*
 * Drives the terms-of-use screen shown at launch: its title, the license fragment it shows first,
 * the agree and disagree buttons, and the two pages reachable from it. Agreeing is saved through
 * PreferenceAccessor. A second LaunchActivity built in the same test reads that flag and goes
 * straight on to MainActivity_BT40. The page on show is found through the fragment tagged
 * "handlingBackPressed", and the URL it loaded is read from its WebView's Robolectric shadow.
 */
package com.epson.moverio.updatetool.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.fragment.ApplicationLicenseFragment;
import com.epson.moverio.updatetool.fragment.LicenseFragment;
import com.epson.moverio.updatetool.gateway.PreferenceAccessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A1: the terms of use. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void setUp() {
        // The agree test stores a preference that the disagree test expects to be unset, so every
        // test starts from AppHost.newProcess.
        AppHost.newProcess();
    }

    @Test
    public void agreeStoresTheFlagOpensTheUpdateScreenAndLaterStartsSkipTheTerms() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(launch.getString(R.string.text_term_of_use), launch.getTitle());
        // Before any click, the ApplicationLicenseFragment sits under the same tag that shownUrl
        // later looks up.
        assertTrue(launch.getSupportFragmentManager().findFragmentByTag("handlingBackPressed") instanceof ApplicationLicenseFragment);

        // Agreeing saves the flag, finishes this screen and starts MainActivity_BT40 rather than
        // the device chooser.
        launch.findViewById(R.id.button_agree).performClick();
        assertTrue(PreferenceAccessor.isTermOfUseAgreed(launch));
        assertTrue(launch.isFinishing());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity_BT40.class.getName(), next.getComponent().getClassName());

        // A second launch sees the saved agreement and forwards at once, with no click needed.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity_BT40.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeClosesTheApp() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.button_disagree).performClick();
        assertTrue(launch.isFinishing());
        assertFalse(PreferenceAccessor.isTermOfUseAgreed(launch));
        // Disagreeing finishes the screen without starting any activity, so the shadow has no next
        // intent.
        assertEquals(null, shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void theTwoButtonsOpenTheirPagesAndBackReturns() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        launch.findViewById(R.id.button_software_license_agreement).performClick();
        // The click only queues the fragment transaction; running it now lets shownUrl find the
        // new page.
        launch.getSupportFragmentManager().executePendingTransactions();
        assertEquals("file:///android_asset/application/software_license.html", shownUrl(launch));
        assertEquals(launch.getString(R.string.text_agree_header), launch.getTitle());

        // Back pops the license page, which restores the terms title and puts the
        // ApplicationLicenseFragment back under the shared tag.
        launch.onBackPressed();
        launch.getSupportFragmentManager().executePendingTransactions();
        assertEquals(launch.getString(R.string.text_term_of_use), launch.getTitle());
        assertTrue(launch.getSupportFragmentManager().findFragmentByTag("handlingBackPressed") instanceof ApplicationLicenseFragment);

        launch.findViewById(R.id.button_privacy_statement).performClick();
        launch.getSupportFragmentManager().executePendingTransactions();
        assertEquals("file:///android_asset/application/en/privacy.txt", shownUrl(launch));
        // Opening a page leaves the launch screen running.
        assertFalse(launch.isFinishing());
    }

    /**
     * Callers must run pending transactions first, or the lookup may still return the previous
     * fragment.
     */
    private static String shownUrl(LaunchActivity launch) {
        LicenseFragment page = (LicenseFragment) launch.getSupportFragmentManager().findFragmentByTag("handlingBackPressed");
        WebView webView = page.getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
