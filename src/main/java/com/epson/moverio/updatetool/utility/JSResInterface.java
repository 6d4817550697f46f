/*
 * JavaScript bridge for WebView pages: get returns a string resource looked up by name, and
 * getLang reports the UI language as "ja", "zh" or "en".
 */
package com.epson.moverio.updatetool.utility;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.JavascriptInterface;

import com.epson.moverio.updatetool.BuildConfig;
import com.epson.moverio.updatetool.R;

import java.util.Locale;

public class JSResInterface {
    private Context con;
    private Resources res;

    public JSResInterface(Context con, Resources res) {
        this.con = con;
        this.res = res;
    }

    @JavascriptInterface
    public String get(String keyStr) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException back into the JavaScript call.
        int id = res.getIdentifier(keyStr, "string", con.getPackageName());
        String ret = res.getString(id);
        // app_version is a format string, and its placeholder is filled with the version name.
        if (id == R.string.app_version) {
            ret = String.format(res.getString(id), BuildConfig.VERSION_NAME);
        }
        return ret;
    }

    @JavascriptInterface
    public String getLang() {
        // Exact, case-sensitive matches; any other language falls back to "en".
        if ("ja".equals(Locale.getDefault().getLanguage())) {
            return "ja";
        } else if ("zh".equals(Locale.getDefault().getLanguage())) {
            return "zh";
        }
        return "en";
    }
}
