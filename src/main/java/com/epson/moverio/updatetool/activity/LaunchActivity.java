/*
 * Gate for the terms of use. If PreferenceAccessor reports them as already agreed, it starts
 * MainActivity_BT40 and finishes. Otherwise it shows ApplicationLicenseFragment, whose callbacks
 * drive the rest: agreeing saves the flag and moves on the same way, and disagreeing just
 * finishes. The two request callbacks put a LicenseFragment with content type 2 or 3 onto the back
 * stack. All fragments share one tag, so onBackPressed can find whichever one is showing.
 */
package com.epson.moverio.updatetool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.epson.moverio.updatetool.BuildConfig;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.fragment.ApplicationLicenseFragment;
import com.epson.moverio.updatetool.fragment.LicenseFragment;
import com.epson.moverio.updatetool.gateway.PreferenceAccessor;

/**
 * LaunchActivity
 */
public class LaunchActivity extends FragmentActivity implements ApplicationLicenseFragment.Callback {

	private static final String TAG = "LaunchActivity";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_launch);

		if(DEBUG) Log.d(TAG, "onCreate");
		
		setTitle(R.string.text_term_of_use);
		
		// A recreated activity keeps the fragments the system restored.
		if (savedInstanceState == null) {
			handleDisplay();
		}

	}

	private void handleDisplay(){
		if (PreferenceAccessor.isTermOfUseAgreed(this)){
			if(DEBUG) Log.d(TAG, "all license agreed");
			
			Intent intentGuidanceActivity = new Intent(this, MainActivity_BT40.class);
			startActivity(intentGuidanceActivity);

			finish();
		}else{
			if(DEBUG) Log.d(TAG, "show application license fragment");
			ApplicationLicenseFragment fragment = ApplicationLicenseFragment.newInstance();
			// No back-stack entry is added, so back from this first fragment leaves the activity
			// rather than leaving an empty container.
			replaceFragment(fragment, false);
		}
	}
	
	private void replaceFragment(Fragment fragment, boolean addBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Every fragment placed here gets this same tag, which onBackPressed relies on to find the
		// one currently shown.
		String tag = "handlingBackPressed";
		ft.replace(R.id.container, fragment, tag);
		if (addBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
	
	@Override
	public void requestSoftwareLicenseAgreement() {
		LicenseFragment fragment = LicenseFragment.newInstance(2);
		replaceFragment(fragment, true);
	}
	
	@Override
	public void requestShowPrivacyStatement() {
		LicenseFragment fragment = LicenseFragment.newInstance(3);
		replaceFragment(fragment, true);
	}
	
	@Override
	public void onAgree() {
		// The flag is saved before leaving, so on the next launch handleDisplay takes its first
		// branch and skips the license screen.
		PreferenceAccessor.setTermOfUseAgreed(this, true);
		
		Intent intentGuidanceActivity = new Intent(this, MainActivity_BT40.class);
		startActivity(intentGuidanceActivity);
		
		finish();
		
	}
	
	/**
	 * onDisagree
	 */
	@Override
	public void onDisagree() {
		// finish application.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		String tag = "handlingBackPressed";
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		
		if(fragment instanceof BackKeyPressedListener){
			((BackKeyPressedListener)fragment).onBackPressed();
			// The title is reset only when the found fragment implements BackKeyPressedListener.
			setTitle(R.string.text_term_of_use);
		}
		
		
		super.onBackPressed();
	}
	
}
