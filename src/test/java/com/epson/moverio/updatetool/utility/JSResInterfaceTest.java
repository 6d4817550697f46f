/*
 * Tests JSResInterface. get returns the string resource with a given name, fills app_version with
 * "1.0.1", and throws Resources.NotFoundException for an unknown name. getLang maps the default
 * locale to "ja", "zh" or "en".
 */
package com.epson.moverio.updatetool.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.epson.moverio.updatetool.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class JSResInterfaceTest {
    /**
     * Captured when the test object is built, before any test changes it, and restored after each
     * test because Locale.setDefault affects the whole process.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void getReadsStringsByNameAndFillsTheVersion() {
        Context context = RuntimeEnvironment.getApplication();
        JSResInterface js = new JSResInterface(context, context.getResources());
        assertEquals(context.getString(R.string.app_name), js.get("app_name"));
        // app_version is a format string, and get fills in the version "1.0.1".
        assertEquals(context.getString(R.string.app_version, "1.0.1"), js.get("app_version"));
    }

    @Test(expected = Resources.NotFoundException.class)
    public void getOfAnUnknownNameThrows() {
        Context context = RuntimeEnvironment.getApplication();
        new JSResInterface(context, context.getResources()).get("no_such_string");
    }

    @Test
    public void getLangPassesJapaneseAndChineseOnly() {
        Context context = RuntimeEnvironment.getApplication();
        JSResInterface js = new JSResInterface(context, context.getResources());
        Locale.setDefault(Locale.JAPANESE);
        assertEquals("ja", js.getLang());
        Locale.setDefault(Locale.CHINESE);
        assertEquals("zh", js.getLang());
        Locale.setDefault(Locale.GERMAN);
        // Any language other than Japanese or Chinese falls back to "en"; German is the example
        // here.
        assertEquals("en", js.getLang());
    }
}
