/*
 * Drives a one-screen firmware update flow for one target device type. The lifecycle opens the
 * device through the shared DFUDevice instance, and the openDev callbacks move the screen through
 * the step indicators, dialogs and an optional reboot-and-reopen. Once the user confirms,
 * runUpdate streams a bundled raw resource to the device on worker threads. Every dialog is built
 * from the dTitle/dMsg pair that setDialogMessage fills just before, and only one dialog is kept
 * open at a time through the dialog field. A menu swaps a license fragment into the container, and
 * back presses are routed to that fragment.
 */
package com.epson.moverio.updatetool.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.moverio.updatetool.BuildConfig;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.dfu.DFUDevice;
import com.epson.moverio.updatetool.dfu.DFUFile;
import com.epson.moverio.updatetool.dfu.DFUSequenceThread;
import com.epson.moverio.updatetool.dfu.UsbInterfaceTrack;
import com.epson.moverio.updatetool.fragment.LicenseFragment;
import com.epson.moverio.updatetool.utility.DurationThread;
import com.epson.moverio.updatetool.utility.RebootDevice;

import java.io.IOException;

/**
 * MainActivity:BT-40専用画面<br>
 */
public class MainActivity_BT40 extends FragmentActivity
		implements Handler.Callback, DFUDevice.DeviceListener, BackKeyPressedListener {
	private static final boolean DEBUG = BuildConfig.DEBUG;
	private static final String TAG = "MainActivity";

	private TextView viewName, viewFW, timeView, phaseView, noticeView, manualText;
	private ImageView stepView1, stepView2, stepView3;
	private ProgressBar progressBar, spinner;
	/**
	 * Same singleton DFUDevice.getInstance returns after DFUDevice.create in onCreate; every
	 * device call in this activity goes through it.
	 */
	private DFUDevice targetDev;
	private DurationThread dThread;
	/**
	 * Written by openDev.onFinish and read by runUpdate, so an update can only start after the
	 * device-open sequence has reported an interface.
	 */
	private UsbInterfaceTrack info;

	/**
	 * Matches the sticky battery broadcast, which deviceOpen reads without registering a real
	 * receiver.
	 */
	private IntentFilter biFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	/**
	 * Passed with tVer to connectSetting on every onStart.
	 */
	private static final int tDev = 3;			// 対象Device
	/**
	 * dTitle and dMsg are scratch fields: setDialogMessage writes them and the dialog builders
	 * read them right away, so the two calls must stay paired and in that order.
	 */
	private String tVer, dTitle, dMsg;
	/**
	 * Set when onReboot starts a reboot and cleared in onDetach; onFinish reads it to skip the
	 * confirm dialog after a reboot.
	 */
	private boolean rebootFlg = false;
	/**
	 * The dialog currently shown; each builder dismisses it before showing a new one, so dialogs
	 * never stack.
	 */
	private AlertDialog dialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_app_version);
		// Replaces the inflated title of the version item with the versionInfo string.
		menuItem.setTitle(getString(R.string.versionInfo));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (DEBUG) Log.d(TAG, "clicked menu = " + item.getTitle());
		switch (item.getItemId()) {
			case R.id.menu_app_version:
			case R.id.menu_software_license:
			case R.id.menu_open_source_license:
			case R.id.menu_privacy_statement: {
				// Must match the tag onBackPressed looks up, or back presses would no longer reach
				// the fragment.
				final String FRAGMENT_TAG = "license";
				int contentId = LicenseFragment.TYPE_SOFTWARE_LICENSE;
				switch (item.getItemId()) {
					case R.id.menu_app_version:
						contentId = LicenseFragment.TYPE_APP_VERSION;
						break;
					case R.id.menu_software_license:
						contentId = LicenseFragment.TYPE_SOFTWARE_LICENSE;
						break;
					case R.id.menu_open_source_license:
						contentId = LicenseFragment.TYPE_OPEN_SOURCE;
						break;
					case R.id.menu_privacy_statement:
						contentId = LicenseFragment.TYPE_PRIVACY_STATEMENT;
						break;
				}
				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentByTag(FRAGMENT_TAG);
				// If a license fragment is already shown, it only reloads its contents, so
				// repeated menu picks do not push extra back-stack entries.
				if (f != null) {
					((LicenseFragment) f).loadContents(contentId);
				} else {
					LicenseFragment fragment = LicenseFragment.newInstance(contentId);
					replaceFragment(fragment, FRAGMENT_TAG, true);
				}
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Assigned in onCreate; replaceFragment and onBackPressed depend on it being set.
	 */
	FragmentManager fragmentManager;

	private void replaceFragment(Fragment newFragment, String tag, boolean backStack) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, newFragment, tag);
		// With backStack true, a back press pops the license fragment instead of leaving the
		// activity.
		if (backStack) transaction.addToBackStack(tag);
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("license");
		// Lets the fragment react first, then the stack-count check and the default back handling
		// run in that order.
		if (fragment instanceof BackKeyPressedListener) {
			((BackKeyPressedListener) fragment).onBackPressed();
		}
		// Empty back stack means only the update screen is showing, so the activity is finished.
		if (fragmentManager.getBackStackEntryCount() == 0) {
			finish();
		}
		if (DEBUG) Log.d(TAG, "stack = " + fragmentManager.getBackStackEntryCount());
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DEBUG) Log.d(TAG, "onCreate");
		/* Multi Activity の対応 */
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			if (DEBUG) Log.d(TAG, "already started!");
			finish();
			return;
		}

		setContentView(R.layout.activity_main_bt_40);

		// DeviceLib初期化
		DFUDevice.create(this);
		DFUDevice.setListener(this);
		// Target firmware version, shown in the completion and no-update dialogs and passed to
		// connectSetting.
		tVer = getString(R.string.FwVer_40C);

		viewName = findViewById(R.id.dName);
		viewFW = findViewById(R.id.dFW);
		timeView = findViewById(R.id.tvStatus);
		phaseView = findViewById(R.id.stPhase);
		stepView1 = findViewById(R.id.iv_step1);
		stepView2 = findViewById(R.id.iv_step2);
		stepView3 = findViewById(R.id.iv_step3);
		progressBar = findViewById(R.id.progressBar);
		spinner = findViewById(R.id.spinner);
		spinner.setVisibility(View.GONE);
		noticeView = findViewById(R.id.noticeUpdating);
		targetDev = DFUDevice.getInstance();
		fragmentManager = getSupportFragmentManager();
		manualText = findViewById(R.id.manualText);
		manualText.setText(getString(R.string.ConnectManual));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Null name and version clear both labels, so the next onDevice call appends to empty
		// text.
		onDevice(0, null, null);

		if (DEBUG) Log.d(TAG, "onRestart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (DEBUG) Log.d(TAG, "onStart");

		// Device setup repeats on every start because onStop closes the device and unregisters its
		// receiver.
		targetDev.connectSetting(openDev, tDev, tVer);
		// true is passed to targetDev.open; the reopen from a command-2 dialog passes false.
		deviceOpen(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DEBUG) Log.d(TAG, "onResume");

		// Paired with clearFlags in onPause, so the screen stays on only while the activity is in
		// front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (DEBUG) Log.d(TAG, "onPause");

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (DEBUG) Log.d(TAG, "onStop");

		// Closing, unregistering and clearing the progress views undo what onStart and runUpdate
		// set up.
		targetDev.close();
		targetDev.unregReceiver();
		clearInformation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DEBUG) Log.d(TAG, "onDestroy");

		// onCreateで早期終了した場合は未初期化
		if (null != manualText)
			manualText.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns false, so no message is handled here.
		return false;
	}

	private void onStatusMsg(String status) {
	}

	@Override
	public void onDevice(int id, String name, String fw) {
		// A non-null value is appended, not set; onRestart clears the labels first so a later call
		// does not add to old text.
		if (null == name) {
			viewName.setText("");
		} else {
			viewName.append(name);
		}
		if (null == fw) {
			viewFW.setText("");
		} else {
			viewFW.append(fw);
		}
	}

	/**
	 * Callbacks from DFUDevice.open that decide each step of the flow, from the permission request
	 * to the final detection in onFinish.
	 */
	private DFUDevice.OpenCallback openDev = new DFUDevice.OpenCallback() {
		@Override
		public void onPermission() {
			Log.d(TAG, "spinner:VISIBLE, current=" + spinner.getVisibility());
			spinner.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNonUpdate() {
			// Device already up to date: all three steps are marked done, the version dialog is
			// shown, and OK (command 1) finishes the activity.
			stepViewer(3);
			dialogDispOK(1, tVer, false, 1);
			targetDev.unregReceiver();
		}

		/**
		 * 対応外の製品を接続した時のコール
		 */
		@Override
		public void onNonDevice(int err) {
			stepViewer(0);
			// An err of 0 only resets the steps; any other value also shows error dialog 2, which
			// finishes on OK.
			if (0 != err)
				dialogDispOK(2, null, true, 1);
		}

		/**
		 * Device Open時にReConnectしてもらうメッセージを表示する
		 */
		@Override
		public void onReConMsg() {
			if (DEBUG) Log.d(TAG, "ReConnect message!!");
			dialogDispOK(2, null, false, 1);
		}

		/**
		 * Updateモードに切り替えることができなかった時のコール
		 */
		@Override
		public void onModeFailed() {
			dialogDispOK(101, null, true, 1);
		}

		@Override
		public void onReboot() {
			spinner.setVisibility(View.VISIBLE);
			Log.d(TAG, "reboot:start");

			// When the reboot finishes, open(true) runs again, and its later onFinish sees
			// rebootFlg set.
			RebootDevice rb = new RebootDevice(new RebootDevice.Callback() {
				@Override
				public void onFinish() {
					targetDev.open(true);
					spinner.setVisibility(View.GONE);
					Log.d(TAG, "reboot:finish");
				}
			});
			rb.start();
			rebootFlg = true;
		}

		/**
		 * Device取り外し時のコール
		 */
		@Override
		public void onDetach() {
			if (View.VISIBLE == spinner.getVisibility())
				spinner.setVisibility(View.GONE);

			rebootFlg = false;
		}

		/**
		 * Device Open後の検出を受けたときのコール
		 */
		@Override
		public void onFinish(boolean isPermit, boolean diff, int dev) {
			// Permission denied or diff false ends the activity without a dialog.
			if (!isPermit || !diff) {
				if (DEBUG) Log.d(TAG, "close check");
				finish();
				return;
			}

			info = targetDev.getUsbInterfaceSector();
			if (null != info) {
				// Example: dev 3 lights step 1 and asks for confirmation, then OK calls goUpdate.
				// dev 1 with rebootFlg true runs the update at once, with no dialog.
				if (dev != 1) {
					stepViewer(1);
					if (DEBUG) Log.d(TAG, "Go update mode!");
					dialogDispDFUstart(dev);
				} else {
					if (DEBUG) Log.d(TAG, "Run update! : reboot ->" + rebootFlg);
					if (rebootFlg) {
						runUpdate();
					} else {
						dialogDispDFUstart(dev);
					}
				}
			}
		}
	};

	/* Dialog Display */
	private void dialogDispOK(int msgId, String strVer, boolean isError, int command) {
		// Builds a single-button dialog; the OK action depends on command, and the spinner is
		// hidden first.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		setDialogMessage(isError, msgId, strVer);
		builder.setTitle(dTitle);
		if (isError)
			builder.setIcon(R.mipmap.ic_error);
		else
			builder.setIcon(R.mipmap.ic_info);
		builder.setMessage(dMsg);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (View.VISIBLE == spinner.getVisibility())
					spinner.setVisibility(View.GONE);
				// Command 1 always finishes and command 2 reopens the device with check false.
				// Command 0 finishes only for error 101, and any other value just closes the
				// dialog.
				switch (command) {
					case 0:
						if (101 == msgId && isError)
							finish();
						break;
					case 1:
						finish();
						break;
					case 2:
						deviceOpen(false);
						break;
					default:
						break;
				}
			}
		});
		// Replaces any dialog still open, so only the newest one is shown.
		if (null != dialog)
			dialog.dismiss();
		dialog = builder.create();
		dialog.show();
	}

	private void dialogDispDFUstart(int dev) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		setDialogMessage(false, 3, null);
		builder.setTitle(dTitle);
		builder.setIcon(R.mipmap.ic_info);
		builder.setMessage(dMsg);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				manualText.setVisibility(View.INVISIBLE);
				// Values 1 and 2 start the update right away, 3 and 4 ask the device to switch to
				// update mode, and any other value only hides the manual text.
				switch (dev) {
					case 1:  // id=1 ->アップデートの実行
					case 2:  // id=2 ->アップデートの実行
						runUpdate();
						break;
					case 3:  // アップデートモードへ移行
					case 4:
						targetDev.goUpdate();
						break;
					default:
						break;
				}
				if (DEBUG) Log.d(TAG, "Run update! : dev ->" + dev);
			}
		});
		// Cancel finishes the activity, so the user is never left on this screen without a pending
		// action.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		if (View.VISIBLE == spinner.getVisibility())
			spinner.setVisibility(View.GONE);
		if (null != dialog)
			dialog.dismiss();
		dialog = builder.create();
		dialog.show();
	}

	private void dialogFinOK(int msgId, String strVer, boolean isError, int command) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		setDialogMessage(isError, msgId, strVer);
		builder.setTitle(dTitle);
		if (isError)
			builder.setIcon(R.mipmap.ic_error);
		else
			builder.setIcon(R.mipmap.ic_info);
		builder.setMessage(dMsg);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Unlike dialogDispOK, OK leaves the spinner alone, and command 0 does nothing for
				// any message id.
				switch (command) {
					case 0:
						break;
					case 1:
						finish();
						break;
					case 2:
						deviceOpen(false);
						break;
					default:
						break;
				}
			}
		});
		if (null != dialog)
			dialog.dismiss();
		dialog = builder.create();
		dialog.show();
	}

	/* Update処理の実行 */
	private void runUpdate() {
		// Marks two steps done before the file is read, so a read failure still leaves step 2 lit
		// while its error dialog shows.
		stepViewer(2);
		// DFU file Read
		DFUFile df = new DFUFile();
		try {
			// Loads the bundled update image; if it can't be read, error 11 is shown and neither
			// thread starts.
			df.open(R.raw.data_40);
		} catch (IOException e) {
			e.printStackTrace();
			if (DEBUG) Log.d(TAG, "Unable to find data for that device/target from the file ...");
			dialogFinOK(11, null, true, 1);
			return;
		}

		// The update thread reports a phase label, a progress value and a final result to this
		// activity.
		DFUSequenceThread updater = new DFUSequenceThread(df, info, new DFUSequenceThread.Callback() {
			@Override
			public void onPhase(String updatePhase) {
				phaseView.setText(updatePhase);
			}

			@Override
			public void onProgress(int progress) {
				progressBar.setProgress(progress);
			}

			@Override
			public void onFinish(int result, String vAddress, String dwData, String upData) {
				// Stops the elapsed-time display before the result dialog. Results 0 to 3 map to
				// success 4 or errors 12, 13 and 14; any other result only stops the timer and
				// lights all steps.
				dThread.stopTimerDFU();
				stepViewer(3);
				if (0 == result) {
					dialogFinOK(4, tVer, false, 1);
				} else if (1 == result) {
					dialogFinOK(12, null, true, 1);
				} else if (2 == result) {
					dialogFinOK(13, null, true, 1);
				} else if (3 == result) {
					dialogFinOK(14, null, true, 1);
				}
			}
		});

		// Elapsed-time thread; each tick puts the duration label and its time string in timeView.
		dThread = new DurationThread(new DurationThread.Callback() {
			@Override
			public void onTimeDisp(String timeStr, boolean stop) {
				timeView.setText(getString(R.string.duration) + timeStr);
			}
		});

		// Shows a zero duration before the timer thread sends its first tick.
		timeView.setText(getString(R.string.duration) + "00:00");
		timeView.setVisibility(View.VISIBLE);
		phaseView.setVisibility(View.VISIBLE);
		// The progress bar is scaled to 100 before onProgress values arrive.
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		noticeView.setText(getString(R.string.notice_updating));

		// The timer starts before the updater, so onFinish can always stop a running dThread.
		dThread.start();
		updater.start();
	}

	private void clearInformation() {
		// Hides the phase, timer and progress views that runUpdate made visible; called before
		// each device open and on stop.
		phaseView.setText(null);
		phaseView.setVisibility(View.GONE);
		timeView.setText(null);
		timeView.setVisibility(View.GONE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.GONE);
	}

	private void deviceOpen(boolean check) {
		// バッテリー残量の確認Dialog
		Intent intent = registerReceiver(null, biFilter);
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		if (DEBUG) Log.d(TAG, "Level : " + level);
		// A missing level gives -1, which also fails this check. Example: level 25 shows error 92
		// and OK finishes; level 30 or more clears the views and opens the device.
		if (level < 30) {
			dialogDispOK(92, null, true, 1);
		} else {
			clearInformation();
			targetDev.open(check);
		}
	}

	/**
	 * Lights the first step images (none for 0, all three for 3); any other value leaves them
	 * unchanged.
	 */
	private void stepViewer(int step) {
		switch (step) {
			case 0:
				stepView1.setImageResource(R.drawable.step_off);
				stepView2.setImageResource(R.drawable.step_off);
				stepView3.setImageResource(R.drawable.step_off);
				break;
			case 1:
				stepView1.setImageResource(R.drawable.step_on);
				stepView2.setImageResource(R.drawable.step_off);
				stepView3.setImageResource(R.drawable.step_off);
				break;
			case 2:
				stepView1.setImageResource(R.drawable.step_on);
				stepView2.setImageResource(R.drawable.step_on);
				stepView3.setImageResource(R.drawable.step_off);
				break;
			case 3:
				stepView1.setImageResource(R.drawable.step_on);
				stepView2.setImageResource(R.drawable.step_on);
				stepView3.setImageResource(R.drawable.step_on);
				break;
			default:
				break;
		}
	}

	/**
	 * Fills dTitle and dMsg from a message table picked by isError and returns false for an
	 * unknown id, in which case both fields keep their earlier values. Example: (false, 4, tVer)
	 * gives the No004 title and the No004 text followed by the version.
	 */
	private boolean setDialogMessage(boolean isError, int msgId, String strVer) {
		boolean result = true;
		String devName = getString(R.string.device_name_40_IF_short);

		if (!isError) {
			switch (msgId) {
				case 1:
					dTitle = getString(R.string.MsgDlg_No001_title);
					dMsg = getString(R.string.MsgDlg_No001_msg) + strVer;
					break;
				case 2:
					dTitle = getString(R.string.MsgDlg_No002_title);
					dMsg = getString(R.string.MsgDlg_No002_msg);
					break;
				case 3:
					dTitle = getString(R.string.MsgDlg_No003_title);
					dMsg = getString(R.string.MsgDlg_No003_msg);
					break;
				case 4:
					dTitle = getString(R.string.MsgDlg_No004_title);
					dMsg = getString(R.string.MsgDlg_No004_msg) + strVer;
					break;
				default:
					result = false;
					break;
			}
		} else {
			switch (msgId) {
				case 1:
					dTitle = getString(R.string.ErrDlg_001_title);
					dMsg = getString(R.string.ErrDlg_001_msg);
					break;
				case 2:
					dTitle = getString(R.string.ErrDlg_002_title);
					dMsg = getString(R.string.ErrDlg_002_msg);
					break;
				case 11:
					dTitle = getString(R.string.ErrDlg_011_title);
					dMsg = getString(R.string.ErrDlg_011_msg);
					break;
				case 12:
					dTitle = getString(R.string.ErrDlg_012_title);
					dMsg = getString(R.string.ErrDlg_012_msg);
					break;
				case 13:
					dTitle = getString(R.string.ErrDlg_013_title);
					dMsg = getString(R.string.ErrDlg_013_msg);
					break;
				case 14:
					dTitle = getString(R.string.ErrDlg_014_title);
					dMsg = getString(R.string.ErrDlg_014_msg);
					break;
				case 92:
					dTitle = getString(R.string.ErrDlg_092_title);
					dMsg = getString(R.string.ErrDlg_092_msg);
					break;
				case 101:
					dTitle = getString(R.string.ErrDlg_101_title);
					dMsg = getString(R.string.ErrDlg_101_msg);
					break;
				default:
					result = false;
					break;
			}
		}
		// Both strings have the placeholder replaced by the short device name, whichever table set
		// them.
		dTitle = dTitle.replace("{MOVERIO}", devName);
		dMsg = dMsg.replace("{MOVERIO}", devName);
		return result;
	}

}
