/*
 * Drives a firmware-update screen: on start it checks the battery level and asks the shared
 * DFUDevice to open the target. The OpenCallback it registers then tells it whether to prompt,
 * reboot, report an error or start writing. Writing loads a raw firmware resource into a DFUFile
 * and runs a DFUSequenceThread for the transfer and a DurationThread for elapsed time, both
 * reporting into the progress views. Three step images track progress through stepViewer, while a
 * ManAnimation alternates instruction text and images until the user confirms. Every dialog reads
 * the shared dTitle/dMsg fields filled by setDialogMessage, and each new dialog dismisses the one
 * before it.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.epson.moverio.updatetool.BuildConfig;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.dfu.DFUDevice;
import com.epson.moverio.updatetool.dfu.DFUFile;
import com.epson.moverio.updatetool.dfu.DFUSequenceThread;
import com.epson.moverio.updatetool.dfu.UsbInterfaceTrack;
import com.epson.moverio.updatetool.fragment.LicenseFragment;
import com.epson.moverio.updatetool.utility.DurationThread;
import com.epson.moverio.updatetool.utility.ManAnimation;
import com.epson.moverio.updatetool.utility.RebootDevice;

import java.io.IOException;

public class MainActivity_xxx extends FragmentActivity
        implements Handler.Callback, DFUDevice.DeviceListener, BackKeyPressedListener {
    private static final String TAG = "MainActivity";
    /**
     * Gates most logging; the permission and reboot log lines in the open callback are written
     * whatever its value.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG;

    private TextView phaseView;
    private TextView timeView;
    private TextView viewName;
    private TextView viewFW;
    private ImageView stepView1, stepView2, stepView3;
    /**
     * The spinner is shown while a permission request or reboot is pending, and hidden when those
     * finish or when certain dialogs appear.
     */
    private ProgressBar progressBar, spinner;

    /**
     * Shared instance fetched after DFUDevice.create in onCreate; onStart configures and opens it,
     * and onStop closes it and unregisters its receiver.
     */
    private DFUDevice targetDev;

    /**
     * Two identical pulsing animations, one per animated step view, so that cancelling one view's
     * animation never stops the other's.
     */
    private AlphaAnimation stepAlpha1, stepAlpha2;
    /**
     * Records which step view (1 or 2) was last given a pulsing animation so stepViewer can cancel
     * it; 0 means none yet. Only cases 1 and 2 of stepViewer change it.
     */
    private int animFlag = 0;

    /**
     * Firmware version text from resources, passed to connectSetting and appended to info messages
     * 1 and 4.
     */
    private String tVer;
    /**
     * Title and message are written by setDialogMessage just before each dialog builder reads
     * them, so the call must come first in every dialog method.
     */
    private String dTitle;
    private String dMsg;

    /**
     * Created anew by each runUpdate and stopped from the sequence thread's onFinish callback.
     */
    private DurationThread dThread;

    /**
     * The dialog currently on screen; each dialog method dismisses it before showing a new one, so
     * at most one stays visible.
     */
    private AlertDialog dialog;

    /**
     * Passed unchanged as the second argument of connectSetting in onStart.
     */
    private static final int tDev = 3;

    /**
     * Interface data read after a successful open; null stops the flow with all steps off, and
     * otherwise it is handed to DFUSequenceThread.
     */
    private UsbInterfaceTrack info;

    /**
     * Used with registerReceiver(null, ...), which returns the last sticky battery broadcast
     * without registering a receiver.
     */
    private IntentFilter biFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Set when onReboot starts a reboot and cleared by onDetach; when the device reopens with dev
     * 1 and this is set, the write starts without a confirmation dialog.
     */
    private boolean rebootFlg = false;

    /**
     * Inflates the menu and retitles the version item from a string resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem versionInfoMenu = menu.findItem(R.id.menu_app_version);
        versionInfoMenu.setTitle(getString(R.string.versionInfo));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The four document items share one fragment tagged "license": an existing one reloads with
     * the new type, otherwise a new one is added to the back stack. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (DEBUG) {
            Log.d(TAG, "clicked menu = " + item.getTitle());
        }

        switch (item.getItemId()) {
            case R.id.menu_open_source_license:
            case R.id.menu_software_license:
            case R.id.menu_privacy_statement:
            case R.id.menu_app_version: {
                // Default type; each of the four cases below overwrites it.
                int licType = LicenseFragment.TYPE_SOFTWARE_LICENSE;
                String tag = "license";

                switch (item.getItemId()) {
                    case R.id.menu_open_source_license:
                        licType = LicenseFragment.TYPE_OPEN_SOURCE;
                        break;

                    case R.id.menu_software_license:
                        licType = LicenseFragment.TYPE_SOFTWARE_LICENSE;
                        break;

                    case R.id.menu_privacy_statement:
                        licType = LicenseFragment.TYPE_PRIVACY_STATEMENT;
                        break;

                    case R.id.menu_app_version:
                        licType = LicenseFragment.TYPE_APP_VERSION;
                        break;
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment licenseFragment = fragmentManager.findFragmentByTag(tag);
                if (licenseFragment != null) {
                    ((LicenseFragment) licenseFragment).loadContents(licType);
                } else {
                    licenseFragment = LicenseFragment.newInstance(licType);
                    replaceFragment(licenseFragment, tag, true);
                }

            }
            // Returned for all four document items, marking the selection as handled.
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Assigned in onCreate; replaceFragment and onBackPressed read it, so neither may run before
     * onCreate sets it.
     */
    FragmentManager fragmentManager;

    /**
     * Replaces the fragment shown in the container.
     *
     * @param fragment
     * @param tag
     * @param addToBackStack
     */
    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            // Pushing under the same tag lets Back pop the fragment and return to the update
            // screen.
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    /**
     * Returns to the device selection screen when no fragment is left on the back stack.
     */
    @Override
    public void onBackPressed() {
        // Forwards Back to the license fragment if it listens for it. If the back stack is empty,
        // opens DeviceSelectActivity and finishes; the superclass call still runs after either
        // branch.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("license");
        if (fragment instanceof BackKeyPressedListener) {
            ((BackKeyPressedListener) fragment).onBackPressed();
        }
        // Counted before super.onBackPressed pops anything, so 0 means no license fragment is
        // stacked.
        if (this.fragmentManager.getBackStackEntryCount() == 0) {
            Intent intentGuidanceActivity = new Intent(this, DeviceSelectActivity.class);
            startActivity(intentGuidanceActivity);
            finish();
        }
        if (DEBUG)
            Log.d(TAG, "stack = " + this.fragmentManager.getBackStackEntryCount());

        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG)
            Log.d(TAG, "onCreate");


        // If the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes and returns
        // before any view or device setup.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (DEBUG)
                Log.d(TAG, "already started!");
            finish();
            return;
        }
        setContentView(R.layout.activity_main_xxx);

        // create must precede getInstance below; setListener routes onDevice callbacks to this
        // activity.
        DFUDevice.create(MainActivity_xxx.this);
        DFUDevice.setListener(this);

        tVer = getString(R.string.FwVer_XXX);// firmware version to write

        viewName = findViewById(R.id.dName);// device name
        viewFW = findViewById(R.id.dFW);// device firmware

        timeView = findViewById(R.id.tvStatus);// DFU duration
        phaseView = findViewById(R.id.stPhase);// DFU phase
        stepView1 = findViewById(R.id.iv_step1);
        stepView2 = findViewById(R.id.iv_step2);
        stepView3 = findViewById(R.id.iv_step3);
        progressBar = findViewById(R.id.progressBar);
        spinner = findViewById(R.id.spinner);
        // Hidden at start; only the permission and reboot callbacks show it.
        spinner.setVisibility(View.GONE);

        //Set animation
        stepAlpha1 = new AlphaAnimation(1.0f, 0.5f);
        stepAlpha1.setDuration(500);
        stepAlpha1.setRepeatCount(Animation.INFINITE);
        stepAlpha1.setRepeatMode(Animation.REVERSE);
        stepAlpha2 = new AlphaAnimation(1.0f, 0.5f);
        stepAlpha2.setDuration(500);
        stepAlpha2.setRepeatCount(Animation.INFINITE);
        stepAlpha2.setRepeatMode(Animation.REVERSE);


        targetDev = DFUDevice.getInstance();
        fragmentManager = this.getSupportFragmentManager();

        // animation
        manualSwitcher();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Passing 0 with null name and firmware clears both labels and, because 0 is neither 1 nor
        // 3, shows the instruction switchers again without changing the steps.
        onDevice(0, null, null);
        if (DEBUG)
            Log.d(TAG, "onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (DEBUG)
            Log.d(TAG, "onStart");

        // Registers the open callback, tDev and tVer before deviceOpen triggers open(true); this
        // runs on every start, including after onRestart.
        targetDev.connectSetting(openDev, tDev, tVer);

        deviceOpen(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DEBUG)
            Log.d(TAG, "onResume");
        // The screen is kept on only while the activity is resumed; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG)
            Log.d(TAG, "onPause");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG)
            Log.d(TAG, "onStop");

        // Closing here pairs with the reopen in onStart; clearInformation hides any progress left
        // from a write.
        targetDev.close();
        targetDev.unregReceiver();
        clearInformation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DEBUG)
            Log.d(TAG, "onDestroy");
        // Null check covers the early finish in onCreate, which returns before mAnim is created.
        if (mAnim != null)
            mAnim.stopAnimation(true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }


    private void onStatusMsg(String msg) {
    }

    /**
     * connect 1 moves to step 2 and hides the instructions; any other value shows them, and 3 also
     * resets to step 1. Name and firmware are appended to the labels' current text, while null
     * clears a label; onRestart's (0, null, null) clears both.
     */
    @Override
    public void onDevice(int connect, String name, String fw) {

        if (mAnim != null) {
            if (connect == 1) {
                stepViewer(2);
                textSwitch.setVisibility(View.INVISIBLE);
                imageSwitch.setVisibility(View.INVISIBLE);
            } else {
                if (connect == 3) {
                    stepViewer(1);
                }
                textSwitch.setVisibility(View.VISIBLE);
                imageSwitch.setVisibility(View.VISIBLE);
            }
        }
        // device name
        if (name == null)
            viewName.setText("");
        else
            viewName.append(name);

        // device firmware
        if (fw == null)
            viewFW.setText("");
        else
            viewFW.append(fw);


    }

    /****************************************************************************************
     * Callbacks from DFUDevice while opening the device
     ****************************************************************************************/
    private DFUDevice.OpenCallback openDev = new DFUDevice.OpenCallback() {

        // Only success with mode true proceeds; any other result finishes the activity.
        @Override
        public void onFinish(boolean result, boolean mode, int dev) {
            if (result && mode) {
                info = targetDev.getUsbInterfaceSector();

                if (info == null) {
                    stepViewer(0);
                } else {
                    // dev other than 1 always asks first. With dev 1, onReboot sets rebootFlg,
                    // RebootDevice calls open(true), and onFinish(true, true, 1) then starts
                    // runUpdate without a dialog.
                    if (dev != 1) {
                        if (DEBUG) {
                            Log.d(TAG, "Go update mode!");
                        }
                        dialogDispDFUstart(dev);
                    } else {
                        if (DEBUG) {
                            Log.d(TAG, "Run update! : reboot ->" + rebootFlg);
                        }
                        if (rebootFlg) {
                            runUpdate();
                        } else {
                            dialogDispDFUstart(dev);
                        }
                    }
                }
            } else {
                if (DEBUG)
                    Log.d(TAG, "close check");
                finish();
            }

        }

        @Override
        public void onDetach() {
            // Clearing the flag means a later attach with dev 1 asks for confirmation again.
            if (spinner.getVisibility() == View.VISIBLE) {
                spinner.setVisibility(View.GONE);
            }
            rebootFlg = false;
        }

        @Override
        public void onReConMsg() {
            if (DEBUG)
                Log.d(TAG, "ReConnect message!!");
            // Info dialog 2 with finFlg 0, so OK only hides the spinner.
            dialogDispOK(2, null, false, 0);
        }

        @Override
        public void onNonUpdate() {
            // All steps on; info dialog 1 shows tVer, and finFlg 1 makes OK finish the activity.
            stepViewer(3);
            dialogDispOK(1, tVer, false, 1);
            targetDev.unregReceiver();
        }

        @Override
        public void onNonDevice(int attach) {
            // Steps reset to off; the error dialog appears only when attach is nonzero.
            stepViewer(0);
            if (attach != 0) {
                dialogDispOK(2, null, true, 0);
            }

        }

        // UsbManager permission request
        @Override
        public void onPermission() {
            Log.d(TAG, "spinner:VISIBLE, current=" + spinner.getVisibility());
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReboot() {
            // Shows the spinner and starts RebootDevice; its onFinish reopens the device with
            // open(true) and hides the spinner.
            spinner.setVisibility(View.VISIBLE);
            Log.d(TAG, "reboot:start");

            RebootDevice rbThread = new RebootDevice(new RebootDevice.Callback() {
                @Override
                public void onFinish() {
                    targetDev.open(true);
                    spinner.setVisibility(View.GONE);
                    Log.d(TAG, "reboot:finish");
                }
            });
            rbThread.start();

            rebootFlg = true;
        }

        @Override
        public void onModeFailed() {
            // Error 101 with finFlg 0; the OK handler then shows the instruction switchers again.
            dialogDispOK(101, null, true, 0);
        }
    };


    /**
     * mode selects the error table and icon or the info ones, and id picks the message. On OK the
     * spinner is hidden, then finFlg 1 finishes, 2 reopens with deviceOpen(false), and 0 re-shows
     * the instructions only for error 101. A battery level of 25 gives (92, null, true, 1): error
     * text 92 with an error icon, and OK finishes.
     */
    private void dialogDispOK(final int id, final String str, final boolean mode, final int finFlg) {

        AlertDialog.Builder dlgOK = new AlertDialog.Builder(MainActivity_xxx.this);

        setDialogMessage(mode, id, str);

        dlgOK.setTitle(dTitle);
        if (mode) {
            dlgOK.setIcon(R.mipmap.ic_error);
        } else {
            dlgOK.setIcon(R.mipmap.ic_info);
        }
        dlgOK.setMessage(dMsg);
        // Not cancelable, so only OK closes the dialog and its finFlg action always runs.
        dlgOK.setCancelable(false);
        dlgOK.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (spinner.getVisibility() == View.VISIBLE) {
                    spinner.setVisibility(View.GONE);
                }
                if (finFlg == 1) {
                    finish();
                } else if (finFlg == 2) {
                    deviceOpen(false);
                } else if (finFlg == 0) {
                    if (id == 101) {
                        if (mode) {
                            textSwitch.setVisibility(View.VISIBLE);
                            imageSwitch.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = dlgOK.create();
        dialog.show();
    }

    /**
     * Info dialog 3. OK stops the instruction animation; dev 1 or 2 starts runUpdate, dev 3 or 4
     * calls goUpdate, and other values only log. Cancel shows the instructions again, and the
     * spinner is hidden before showing.
     */
    private void dialogDispDFUstart(final int dev) {
        AlertDialog.Builder dlgDFUstart = new AlertDialog.Builder(MainActivity_xxx.this);

        setDialogMessage(false, 3, null);

        dlgDFUstart.setTitle(dTitle);
        dlgDFUstart.setIcon(R.mipmap.ic_info);
        dlgDFUstart.setMessage(dMsg);
        dlgDFUstart.setCancelable(false);
        dlgDFUstart.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAnim.stopAnimation(true);

                if (dev == 2) {
                    runUpdate();
                } else if (dev == 3 || dev == 4) {
                    targetDev.goUpdate();
                } else if (dev == 1) {
                    runUpdate();
                }
                if (DEBUG)
                    Log.d(TAG, "Run update! : dev ->" + dev);
            }
        });
        dlgDFUstart.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mAnim != null) {
                    textSwitch.setVisibility(View.VISIBLE);
                    imageSwitch.setVisibility(View.VISIBLE);
                }
            }
        });

        if (spinner.getVisibility() == View.VISIBLE) {
            spinner.setVisibility(View.GONE);
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = dlgDFUstart.create();
        dialog.show();
    }

    /**
     * Same layout as dialogDispOK, but OK never touches the spinner or switchers: finFlg 1
     * finishes, 2 reopens, and any other value just closes the dialog. Used for write results and
     * firmware-file errors.
     */
    private void dialogFinOK(int id, final String str, final boolean mode, final int finFlg) {

        AlertDialog.Builder dlgFinOK = new AlertDialog.Builder(MainActivity_xxx.this);

        setDialogMessage(mode, id, str);

        dlgFinOK.setTitle(dTitle);
        if (mode) {
            dlgFinOK.setIcon(R.mipmap.ic_error);
        } else {
            dlgFinOK.setIcon(R.mipmap.ic_info);
        }
        dlgFinOK.setMessage(dMsg);
        dlgFinOK.setCancelable(false);
        dlgFinOK.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finFlg == 1) {
                    finish();
                } else if (finFlg == 2) {
                    deviceOpen(false);
                }
            }
        });

        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = dlgFinOK.create();
        dialog.show();
    }


    /****************************************************************************************
     * Writes the firmware file to the device
     ****************************************************************************************/
    private void runUpdate() {
        DFUFile dfufile = new DFUFile();
        try {
            // If the raw resource cannot be opened, error dialog 11 appears and no thread starts.
            dfufile.open(R.raw.data_40); // Resource ID
        } catch (IOException e) {
            e.printStackTrace();
            if (DEBUG)
                Log.d(TAG, "Unable to find data for that device/target from the file ...");
            dialogFinOK(11, null, true, 0);
            return;
        }

        // Phase and progress callbacks write straight into their views. onFinish stops the timer,
        // turns all steps on, and maps result 0 to info dialog 4 with tVer (OK finishes) and
        // results 1 to 3 to errors 12 to 14; other results show no dialog.
        DFUSequenceThread seqThread = new DFUSequenceThread(dfufile, info, new DFUSequenceThread.Callback() {
            @Override
            public void onPhase(String phase) {
                phaseView.setText(phase);
            }

            @Override
            public void onProgress(int prog) {
                progressBar.setProgress(prog);
            }

            @Override
            public void onFinish(int result, String vAddress, String dwData, String upData) {
                dThread.stopTimerDFU();
                stepViewer(3);

                // Result dialog
                switch (result) {
                    case 0:
                        dialogFinOK(4, tVer, false, 1);
                        break;
                    case 1:
                        dialogFinOK(12, null, true, 0);
                        break;
                    case 2:
                        dialogFinOK(13, null, true, 0);
                        break;
                    case 3:
                        dialogFinOK(14, null, true, 0);
                        break;
                    default:
                        break;
                }

            }
        });

        // Each tick replaces the label with the duration prefix plus the given time text.
        dThread = new DurationThread(new DurationThread.Callback() {
            @Override
            public void onTimeDisp(String time, boolean fin) {
                timeView.setText(getString(R.string.duration) + time);
            }
        });

        // Views are reset and shown before either thread starts; with a max of 100, a progress
        // value of 50 fills half the bar.
        timeView.setText(getString(R.string.duration) + "00:00");
        timeView.setVisibility(View.VISIBLE);
        phaseView.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // dThread is assigned and started before the sequence thread, so it already exists when
        // onFinish calls stopTimerDFU.
        dThread.start();
        seqThread.start();
    }

    /****************************************************************************************
     * Clears and hides the update progress views
     ****************************************************************************************/
    private void clearInformation() {
        // Called by onStop and before each open, so stale phase, time and progress never carry
        // over.
        phaseView.setText(null);
        phaseView.setVisibility(View.GONE);
        timeView.setText(null);
        timeView.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * check is true from onStart and false from the OK handlers with finFlg 2. The level extra
     * defaults to -1 when absent, which falls below 30 and shows error 92; level 30 or more clears
     * the progress views and opens the device.
     */
    private void deviceOpen(boolean check) {
        Intent bIntent = registerReceiver(null, biFilter);
        int bLevel = bIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        if (DEBUG)
            Log.d(TAG, "Level : " + bLevel);
        // Battery level must be at least 30
        if (bLevel < 30) {
            dialogDispOK(92, null, true, 1);
        } else {
            clearInformation();
            targetDev.open(check);
        }
    }

    /**
     * Created by manualSwitcher; onDevice and onDestroy check mAnim for null because an early
     * finish in onCreate skips that setup.
     */
    private ImageSwitcher imageSwitch;
    private TextSwitcher textSwitch;
    private ManAnimation mAnim;

    /**
     * Factories must be set before the first setText and setImageResource, since the switchers
     * build their child views through them.
     */
    private void manualSwitcher() {

        textSwitch = findViewById(R.id.textSwitcher);
        textSwitch.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView manTV = new TextView(MainActivity_xxx.this);
                // setTextSize with a single argument uses scaled-pixel units.
                manTV.setTextSize(18);
                return manTV;
            }
        });
        imageSwitch = findViewById(R.id.imageSwitcher);
        imageSwitch.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(MainActivity_xxx.this);
            }
        });

        // Starts on the same text and image as flag 0, so the first frame matches the animation's
        // first state.
        textSwitch.setText("1. BT-XXX\u306eUSB Type-C\u30b3\u30cd\u30af\u30bf\u3092\u6301\u3063\u3066\u304f\u3060\u3055\u3044\u3002");
        imageSwitch.setImageResource(R.drawable.godfumode1);

        mAnim = new ManAnimation(new ManAnimation.Callback() {
            @Override
            public void onSwitch(int dFlg) {
                // Flag 0 shows the first text and image pair; any other value shows the second.
                if (dFlg == 0) {
                    textSwitch.setText("1. BT-XXX\u306eUSB Type-C\u30b3\u30cd\u30af\u30bf\u3092\u6301\u3063\u3066\u304f\u3060\u3055\u3044\u3002");
                    imageSwitch.setImageResource(R.drawable.godfumode1);
                } else {
                    textSwitch.setText("2. \u305d\u306e\u307e\u307e\u4f55\u3082\u8003\u3048\u305a\u306b\u30b9\u30de\u30fc\u30c8\u30c7\u30d0\u30a4\u30b9\u306b\u63a5\u7d9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
                    imageSwitch.setImageResource(R.drawable.godfumode2);
                }
            }
        });
        mAnim.start();
    }

    /****************************************************************************************
     * Shows the progress step indicators
     ****************************************************************************************/
    private void stepViewer(int stepCnt) {
        // Stop the running step animation
        switch (animFlag) {
            // Cancels the animation on the view recorded in animFlag so at most one step pulses at
            // a time.
            case 1:
                if (stepView1.getAnimation() != null) {
                    stepView1.getAnimation().cancel();
                }
                break;
            case 2:
                if (stepView2.getAnimation() != null) {
                    stepView2.getAnimation().cancel();
                }
                break;
            default:
                break;
        }

        // 0 turns all steps off, 1 turns on and pulses the first, 2 turns on the first two and
        // pulses the second, and 3 turns on all three without pulsing. After step 1, stepViewer(2)
        // cancels stepView1's pulse, starts stepAlpha2 and sets animFlag to 2.
        switch (stepCnt) {
            case 2:
                stepView1.setImageResource(R.drawable.step_on);
                stepView2.setImageResource(R.drawable.step_on);
                stepView2.startAnimation(stepAlpha2);
                stepView3.setImageResource(R.drawable.step_off);
                animFlag = 2;
                break;
            case 3:
                stepView1.setImageResource(R.drawable.step_on);
                stepView2.setImageResource(R.drawable.step_on);
                stepView3.setImageResource(R.drawable.step_on);
                // Cases 3 and 0 start no animation and leave animFlag unchanged.
                break;
            case 1:
                stepView1.setImageResource(R.drawable.step_on);
                stepView1.startAnimation(stepAlpha1);
                stepView2.setImageResource(R.drawable.step_off);
                stepView3.setImageResource(R.drawable.step_off);
                animFlag = 1;
                break;
            case 0:
                stepView1.setImageResource(R.drawable.step_off);
                stepView2.setImageResource(R.drawable.step_off);
                stepView3.setImageResource(R.drawable.step_off);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the dialog title and message for the given dialog number.
     *
     * @return false if the dialog number is unknown
     */
    private boolean setDialogMessage(boolean mode, int num, String ver) {
        // Error numbers are 1, 2, 11 to 14, 92 and 101; info numbers are 1 to 4, and info 1 and 4
        // append ver. An unknown number returns false and keeps the previous title and message; no
        // caller checks the result.
        boolean ans = true;

        if (mode) {
            switch (num) {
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
                    ans = false;
                    break;
            }
        } else {
            switch (num) {
                case 1:
                    dTitle = getString(R.string.MsgDlg_No001_title);
                    dMsg = getString(R.string.MsgDlg_No001_msg) + ver;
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
                    dMsg = getString(R.string.MsgDlg_No004_msg) + ver;
                    break;
                default:
                    ans = false;
                    break;
            }
        }
        // Applies to every path: the placeholder token in both strings is replaced by the short
        // device-name resource.
        dTitle = dTitle.replace("{MOVERIO}", getString(R.string.device_name_40_IF_short));
        dMsg = dMsg.replace("{MOVERIO}", getString(R.string.device_name_40_IF_short));

        return ans;
    }
}
