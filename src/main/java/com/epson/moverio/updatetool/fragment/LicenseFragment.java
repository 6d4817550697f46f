/*
 * Displays one of four bundled asset pages in a WebView, chosen by an integer type kept in the
 * fragment arguments under "type", and sets the activity title to match. onActivityCreated reads
 * the type, enables JavaScript, exposes JSResInterface to the page and then loads it. loadContents
 * lets the host switch pages later and skips a reload when the requested page is already shown.
 * Pressing back only resets the title to the app name.
 */
package com.epson.moverio.updatetool.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.activity.BackKeyPressedListener;
import com.epson.moverio.updatetool.utility.JSResInterface;

import java.util.Locale;

public class LicenseFragment extends Fragment implements BackKeyPressedListener {

    private WebView webView;
    /**
     * Type codes accepted by newInstance and loadContents; any other value loads nothing and
     * leaves the title unchanged.
     */
    public static final int TYPE_OPEN_SOURCE = 1;
    public static final int TYPE_SOFTWARE_LICENSE = 2;
    public static final int TYPE_PRIVACY_STATEMENT = 3;
    public static final int TYPE_APP_VERSION = 4;

    public LicenseFragment() {
    }

    public static LicenseFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        LicenseFragment fragment = new LicenseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_license, container, false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Used only when there are no arguments; a bundle without the key makes getInt return 0,
        // which matches no type, so nothing loads.
        int type = TYPE_OPEN_SOURCE;
        if (null != getArguments()) {
            type = getArguments().getInt("type");
        }
        webView = getView().findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);	//JavaScript使用可にする
        // Pages reach this bridge as the JavaScript object named android, to fetch string
        // resources by name and the current language.
        webView.addJavascriptInterface(new JSResInterface(getActivity(), getResources()), "android");
        loadContentsInternal(type);
    }

    /**
     * Returns early when the stored type already equals the request, so calling it again does not
     * reload the page. The new type is written back into the arguments, so onActivityCreated
     * reloads that same page if the view is rebuilt. Without arguments it always loads.
     */
    public void loadContents(int type) {
        if (null != getArguments()) {
            int currentType = getArguments().getInt("type");
            if (currentType == type) {
                return;
            }
            getArguments().putInt("type", type);
        }
        loadContentsInternal(type);
    }

    private void loadContentsInternal(int type) {
        // webView is assigned only in onActivityCreated, so before the view exists this returns; a
        // type stored by loadContents is picked up there later.
        if (null == getView()) {
            return;
        }
        if (type == TYPE_OPEN_SOURCE) {
            getActivity().setTitle(R.string.text_oss_license);
            webView.loadUrl("file:///android_asset/licenses.html");
        } else if (type == TYPE_SOFTWARE_LICENSE) {
            getActivity().setTitle(R.string.text_agree_header);
            // Chinese and the fallback load the same file, so only Japanese gets a separate
            // license page; this match ignores case.
            if ("zh".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                webView.loadUrl("file:///android_asset/application/software_license.html");
            } else if ("ja".equalsIgnoreCase(Locale.getDefault().getLanguage())){
                webView.loadUrl("file:///android_asset/application/software_license_ja.html");
            } else {
                webView.loadUrl("file:///android_asset/application/software_license.html");
            }
        } else if (type == TYPE_PRIVACY_STATEMENT) {
            getActivity().setTitle(R.string.text_privacy_header);
            // Case-sensitive check; every other language, Chinese included, gets the English text.
            if ("ja".equals(Locale.getDefault().getLanguage())) {
                webView.loadUrl("file:///android_asset/application/ja/privacy.txt");
            } else {
                webView.loadUrl("file:///android_asset/application/en/privacy.txt");
            }
        } else if (type == TYPE_APP_VERSION) {
            getActivity().setTitle(R.string.versionInfo);
            webView.loadUrl("file:///android_asset/appversion.html");
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().setTitle(R.string.app_name);
    }
}
