/*
 * Lets the user pick which device screen to open: each of two buttons starts a different main
 * activity and then finishes this one. The options menu sends four items to a single
 * LicenseFragment kept under the tag "license". If that fragment is already shown it is reused;
 * otherwise a new one is created and placed in the container on the back stack. Back presses go
 * first to that fragment when it implements BackKeyPressedListener.
 */
package com.epson.moverio.updatetool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.epson.moverio.updatetool.BuildConfig;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.fragment.LicenseFragment;

/**
 * device select activity
 */
public class DeviceSelectActivity extends FragmentActivity implements BackKeyPressedListener {

	private static final String TAG = "DeviceSelectActivity";
	private static final boolean DEBUG = BuildConfig.DEBUG;

	private Button btnBT30C = null;
	private Button btnBTXXX = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_devicesel);

		if(DEBUG) Log.d(TAG, "onCreate");

		btnBT30C = findViewById(R.id.button_30c);
		btnBT30C.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentGuidanceActivity = new Intent(DeviceSelectActivity.this, MainActivity.class);
					startActivity(intentGuidanceActivity);

					// finish() takes this selection screen out of the task, so pressing back from
					// the started activity does not come back here.
					finish();
				}
			}
		);

		btnBTXXX = findViewById(R.id.button_xxx);
		btnBTXXX.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentGuidanceActivity = new Intent(DeviceSelectActivity.this, MainActivity_xxx.class);
						startActivity(intentGuidanceActivity);

						finish();
					}
				}
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Menu resource to be displayed on the app bar
		getMenuInflater().inflate(R.menu.menu, menu);

		MenuItem item = menu.findItem(R.id.menu_app_version);
		// The version item's title is set from the versionInfo string resource.
		item.setTitle(getString(R.string.versionInfo));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Fragment fragment;
		String fragmentTag = null;

		if(DEBUG) Log.d(TAG, "clicked menu = " + item.getTitle());

		switch(item.getItemId()) {
			/* Open Source License menu pressed */
			case R.id.menu_open_source_license:
				/* Software License menu pressed */
			case R.id.menu_software_license:
				/* Privacy Statement menu pressed */
			case R.id.menu_privacy_statement:
				/* App Version pressed */
			case R.id.menu_app_version: {
				// The inner switch always overwrites this, since only these four ids reach here.
				int contentsType = LicenseFragment.TYPE_SOFTWARE_LICENSE;

				switch(item.getItemId()) {
					case R.id.menu_open_source_license: {
						contentsType = LicenseFragment.TYPE_OPEN_SOURCE;
						break;
					}

					case R.id.menu_software_license: {
						contentsType = LicenseFragment.TYPE_SOFTWARE_LICENSE;
						break;
					}

					case R.id.menu_privacy_statement: {
						contentsType = LicenseFragment.TYPE_PRIVACY_STATEMENT;
						break;
					}

					case R.id.menu_app_version: {
						contentsType = LicenseFragment.TYPE_APP_VERSION;
						break;
					}
				}

				// All four menu items share one tag, so there is at most one LicenseFragment found
				// by it; onBackPressed looks up the same tag.
				fragmentTag = "license";

				FragmentManager fm = getSupportFragmentManager();

				fragment = fm.findFragmentByTag(fragmentTag);

				// An existing fragment only reloads its contents, so switching between menu items
				// adds no new back-stack entries.
				if (null != fragment) {
					((LicenseFragment) fragment).loadContents(contentsType);
				} else {
					fragment = LicenseFragment.newInstance(contentsType);
					// Adding to the back stack lets the back key undo this replace.
					replaceFragment(fragment, fragmentTag, true);
				}

				return true;
			}

			default: {
				break;
			}

		}

		// Items not handled above fall through to the framework's default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		String fragmentTag = "license";

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

		// instanceof is false for null, so nothing is forwarded when no license fragment is
		// present.
		if (fragment instanceof BackKeyPressedListener) {
			((BackKeyPressedListener) fragment).onBackPressed();
		}

		// The fragment is told first; then super pops the back stack or, if it is empty, finishes
		// the activity.
		super.onBackPressed();
	}

	private void replaceFragment(Fragment fragment, String tag, boolean addBackStack) {
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, fragment, tag);

		if (addBackStack) {
			// The tag also names the back-stack entry.
			ft.addToBackStack(tag);
		}

		ft.commit();

	}
}
