package com.epson.moverio.updatetool.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.epson.moverio.updatetool.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LicenseFragmentTest {

    /** A bare host with the container the app's screens give the fragment. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.container);
            setContentView(container);
        }
    }

    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    private String show(Host host, LicenseFragment fragment) {
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "license").commit();
        host.getSupportFragmentManager().executePendingTransactions();
        WebView webView = fragment.getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void eachTypeLoadsItsPageAndTitle() {
        Locale.setDefault(Locale.ENGLISH);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LicenseFragment fragment = LicenseFragment.newInstance(LicenseFragment.TYPE_OPEN_SOURCE);
        assertEquals("file:///android_asset/licenses.html", show(host, fragment));
        assertEquals(host.getString(R.string.text_oss_license), host.getTitle());

        WebView webView = fragment.getView().findViewById(R.id.webView);
        fragment.loadContents(LicenseFragment.TYPE_SOFTWARE_LICENSE);
        assertEquals("file:///android_asset/application/software_license.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(host.getString(R.string.text_agree_header), host.getTitle());
        fragment.loadContents(LicenseFragment.TYPE_PRIVACY_STATEMENT);
        assertEquals("file:///android_asset/application/en/privacy.txt", shadowOf(webView).getLastLoadedUrl());
        assertEquals(host.getString(R.string.text_privacy_header), host.getTitle());
        fragment.loadContents(LicenseFragment.TYPE_APP_VERSION);
        assertEquals("file:///android_asset/appversion.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(host.getString(R.string.versionInfo), host.getTitle());

        fragment.onBackPressed();
        assertEquals(host.getString(R.string.app_name), host.getTitle());
    }

    @Test
    public void japaneseGetsItsOwnPages() {
        Locale.setDefault(Locale.JAPANESE);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertEquals("file:///android_asset/application/software_license_ja.html",
                show(host, LicenseFragment.newInstance(LicenseFragment.TYPE_SOFTWARE_LICENSE)));
        Host other = Robolectric.buildActivity(Host.class).setup().get();
        assertEquals("file:///android_asset/application/ja/privacy.txt",
                show(other, LicenseFragment.newInstance(LicenseFragment.TYPE_PRIVACY_STATEMENT)));
    }

    @Test
    public void everyPageIsBundled() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        for (String page : new String[]{"licenses.html", "appversion.html", "application/software_license.html",
                "application/software_license_ja.html", "application/en/privacy.txt", "application/ja/privacy.txt"}) {
            host.getAssets().open(page).close();
        }
    }
}
