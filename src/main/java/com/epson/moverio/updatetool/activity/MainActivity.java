/*
 * Runs the firmware update screen for a USB device through the DFU classes: it checks the battery,
 * opens the device, shows a dialog for each outcome and, once the user confirms, hands the bundled
 * raw data file to a sequence thread while showing phase, progress and elapsed time. onStart
 * passes the openDev callback to targetDev and opens it. The results reported to openDev decide
 * which dialog appears, and the start dialog's OK either calls runUpdate or asks the device to go
 * into update. Three step indicators with a pulsing animation and a two-page connection manual
 * show where the process stands, and dialog text comes from setDialogMessage through the shared
 * dTitle and dMsg fields. onStop closes the device and clears the progress views, and the options
 * menu shows license and version pages in a fragment.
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

import java.io.IOException;

/**
 * Receives device reports through DeviceListener.onDevice and open results through the openDev
 * field, and lets a license fragment take the back key first.
 */
public class MainActivity extends FragmentActivity implements Handler.Callback, DFUDevice.DeviceListener,BackKeyPressedListener  {

    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Passed together with openDev and tVer to connectSetting in onStart.
     */
    private static final int tDev = 2;
    /**
     * Which step view holds the running pulse (1 or 2), so stepViewer can cancel it before drawing
     * the next step; starts at 0, where nothing is cancelled.
     */
    private int animFlag = 0;

    private TextView viewName, viewFW, timeView, phaseView;
    private ImageView stepView1, stepView2, stepView3;
    private ProgressBar progressBar,spinner;
    /**
     * Separate animation objects so each of the first two step views can pulse and be cancelled on
     * its own.
     */
    private AlphaAnimation stepAlpha1, stepAlpha2;

    //AlertDialog
    private AlertDialog dialog;
    /**
     * Filled by setDialogMessage and read straight afterwards by the dialog builders, so every
     * builder must call it before using them; dialog holds the one dialog currently shown.
     */
    private String dTitle, dMsg;

    private DFUDevice targetDev;
    private DurationThread dThread;
    /**
     * The USB interface found in openDev.onFinish; runUpdate passes it to the sequence thread, so
     * it must be set before an update starts.
     */
    private UsbInterfaceTrack info;

    //ManualAnimation
    private TextSwitcher textSwitch;
    private ImageSwitcher imageSwitch;
    /**
     * Pages the connection manual; stays null when onCreate returns early, which several callers
     * check.
     */
    private ManAnimation mAnim;

    /**
     * Target firmware version read from resources in onCreate; passed to connectSetting and
     * appended to the "no update needed" and "update finished" messages.
     */
    private String tVer;
    /**
     * Matches the sticky battery broadcast that deviceOpen reads without a receiver.
     */
    private IntentFilter biFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    /**
     * Set in onCreate; replaceFragment depends on it, so fragments can only be shown after
     * onCreate.
     */
    FragmentManager fragmentManager;

    /**
     * Inflates the menu and replaces the version item's title with the version string resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem version = menu.findItem(R.id.menu_app_version);
        version.setTitle(getString(R.string.versionInfo));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(DEBUG){Log.d(TAG, "clicked menu = " + item.getTitle());}

        // The four license and version items share one branch that shows LicenseFragment, and only
        // the content type differs between them.
        switch (item.getItemId()) {
            case R.id.menu_software_license:
            case R.id.menu_open_source_license:
            case R.id.menu_privacy_statement:
            case R.id.menu_app_version:
                String tag = "license"; // check the instance
                int flag;
                // Maps the clicked item to the LicenseFragment content type; the default falls
                // back to the software license.
                switch (item.getItemId()) {
                    case R.id.menu_open_source_license:
                        flag = LicenseFragment.TYPE_OPEN_SOURCE;
                        break;
                    case R.id.menu_software_license:
                        flag = LicenseFragment.TYPE_SOFTWARE_LICENSE;
                        break;
                    case R.id.menu_privacy_statement:
                        flag = LicenseFragment.TYPE_PRIVACY_STATEMENT;
                        break;
                    case R.id.menu_app_version:
                        flag = LicenseFragment.TYPE_APP_VERSION;
                        break;
                    default:
                        flag = LicenseFragment.TYPE_SOFTWARE_LICENSE;
                }
                FragmentManager fm = getSupportFragmentManager();
                // If a license fragment is already on screen it just reloads with the new type, so
                // repeated menu clicks never stack several copies on the back stack.
                Fragment f = fm.findFragmentByTag(tag);
                if(f != null) {
                    ((LicenseFragment)f).loadContents(flag);
                } else {
                    Fragment fragment = LicenseFragment.newInstance(flag);
                    replaceFragment(fragment, tag, true);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the fragment into the container under the given tag; when it is added to the back
     * stack, the back key removes it and returns to the update screen.
     */
    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment, tag);
        if(addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("license");
        // The license fragment handles the back key first (for example to step back in its own
        // content), but super.onBackPressed still runs afterwards in every case.
        if(f instanceof BackKeyPressedListener) {
            ((BackKeyPressedListener)f).onBackPressed();
        }
        if (DEBUG) {
            Log.d(TAG, "stack = " + fragmentManager.getBackStackEntryCount());
        }
        // Pops the license fragment if one is stacked, and otherwise finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) { Log.d(TAG, "onCreate"); }

        // already started?
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (DEBUG) { Log.d(TAG, "already started!"); }
            // A relaunch that only brought the running task to the front finishes this new
            // instance; setup below is skipped, so views, mAnim and targetDev stay unset.
            finish();
            return;
        }

        //Activity Launcher and Content view setting
        setContentView(R.layout.activity_main);
        // The singleton must exist before the listener is set and before getInstance is called
        // further down.
        DFUDevice.create(this);
        DFUDevice.setListener(this);

        //Data file - target firmware version
        tVer = getString(R.string.FwVer_30C);

        //for information View
        viewName = findViewById(R.id.dName);
        viewFW = findViewById(R.id.dFW);
        timeView = findViewById(R.id.tvStatus);
        phaseView = findViewById(R.id.stPhase);
        stepView1 = findViewById(R.id.iv_step1);
        stepView2 = findViewById(R.id.iv_step2);
        stepView3 = findViewById(R.id.iv_step3);
        progressBar = findViewById(R.id.progressBar);
        spinner = findViewById(R.id.spinner);
        // Hidden until openDev.onPermission shows it; onDetach and the dialogs hide it again.
        spinner.setVisibility(View.GONE);

        //アニメーションStep
        stepAlpha1 = new AlphaAnimation(1.0f, 0.5f);
        // Fades from full to half opacity over 500 ms and back, forever, so one pulse cycle lasts
        // one second.
        stepAlpha1.setDuration(500);
        stepAlpha1.setRepeatCount(Animation.INFINITE);
        stepAlpha1.setRepeatMode(Animation.REVERSE);

        stepAlpha2 = new AlphaAnimation(1.0f, 0.5f);
        stepAlpha2.setDuration(500);
        stepAlpha2.setRepeatCount(Animation.INFINITE);
        stepAlpha2.setRepeatMode(Animation.REVERSE);

        // Cached so that the lifecycle methods and callbacks all use the same device object.
        targetDev = DFUDevice.getInstance();

        fragmentManager = getSupportFragmentManager();
        //Manual pager
        manualSwitcher();

    }

    /**
     * Resets the labels and makes the manual visible again, because onStop cleared the device
     * state; onStart then opens the device again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        onDevice(0, null, null);
        if (DEBUG) { Log.d(TAG, "onRestart"); }
    }

    /**
     * Connection settings must be given before deviceOpen calls open; onStop undoes both with
     * close and unregReceiver.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (DEBUG) { Log.d(TAG, "onStart"); }
        targetDev.connectSetting(openDev, tDev, tVer);
        deviceOpen(true);
    }

    /**
     * Keeps the screen on only while the activity is in front, so it does not sleep during an
     * update; onPause clears the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DEBUG) { Log.d(TAG, "onResume"); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG) { Log.d(TAG, "onPause"); }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Releases the device and its receiver whenever the screen leaves view, so every onStart pairs
     * with one close.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG) { Log.d(TAG, "onStop"); }
        targetDev.close();
        targetDev.unregReceiver();
        clearInformation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DEBUG) { Log.d(TAG, "onDestroy"); }
        // mAnim is not set when onCreate finished early
        if (mAnim != null) {
            mAnim.stopAnimation(true);
        }
    }

    private void onStatusMsg(String str) {

    }

    /* ========= Handler callback ========= */

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /* ========= DeviceListener methods ========= */

    @Override
    public void onDevice(int number, String name, String fw) {

        // Number 1 marks the second step and hides the manual, 2 marks the first step and shows
        // the manual, and any other number (onRestart passes 0) only shows the manual without
        // changing the steps.
        if(mAnim != null) {
            if(number == 1) {
                stepViewer(2);
                textSwitch.setVisibility(View.INVISIBLE);
                imageSwitch.setVisibility(View.INVISIBLE);
            }
            else {
                if(number == 2) {
                    stepViewer(1);
                }
                textSwitch.setVisibility(View.VISIBLE);
                imageSwitch.setVisibility(View.VISIBLE);
            }
        }

        // A non-null value is appended, so it follows whatever text the label already holds; null
        // empties the label.
        if (name == null) {
            viewName.setText("");
        } else {
            viewName.append(name);
        }
        if (fw == null) {
            viewFW.setText("");
        } else {
            viewFW.append(fw);
        }
    }

    /**
     * Shows an error (flg true) or info dialog that cannot be cancelled; its OK finishes the
     * activity when dev is 1, reopens the device with mode false when dev is 2, and otherwise only
     * closes.
     */
    private void dialogDispOK(int id, String msg, boolean flg, final int dev){

        AlertDialog.Builder builderOk = new AlertDialog.Builder(this);

        // Must run before the builder reads dTitle and dMsg.
        setDialogMessage(flg, id, msg);

        builderOk.setTitle(dTitle);
        if (flg) {
            builderOk.setIcon(R.mipmap.ic_error);
        } else {
            builderOk.setIcon(R.mipmap.ic_info);
        }
        builderOk.setMessage(dMsg);
        builderOk.setCancelable(false);
        builderOk.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(spinner.getVisibility() == View.VISIBLE) {
                    spinner.setVisibility(View.GONE);
                }
                // For example, onNonUpdate passes dev 1, so OK closes the app; the battery error
                // also passes 1.
                switch (dev) {
                    case 1:
                        MainActivity.this.finish();
                        break;
                    case 2:
                        deviceOpen(false);
                        break;
                    default:
                        break;

                }
            }
        });

        // Only one dialog is kept in the field, so the previous one is closed before it is
        // replaced.
        if (dialog != null)
            dialog.dismiss();

        dialog = builderOk.create();

        dialog.show();
    }

    /**
     * Asks the user to start the update; OK stops the manual animation and starts the path chosen
     * by dev, and Cancel only shows the manual again.
     */
    private void dialogDispDFUstart(final int dev) {

        AlertDialog.Builder builderDlg = new AlertDialog.Builder(this);

        setDialogMessage(false, 3, null);

        builderDlg.setTitle(dTitle);
        builderDlg.setIcon(R.mipmap.ic_info);
        builderDlg.setMessage(dMsg);
        builderDlg.setCancelable(false);

        builderDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.mAnim.stopAnimation(true);
                // dev 1 and 2 run the file-based update here, while dev 3 and 4 hand the work to
                // the device through goUpdate; other values only log.
                if(dev == 2) {
                    runUpdate();
                }
                else if ((dev == 3)||(dev == 4)){
                    targetDev.goUpdate();
                }
                else if (dev == 1) {
                    runUpdate();
                }
                if (DEBUG) {
                    Log.d(TAG, "Run update! : dev ->" + dev);
                }
            }
        });

        // Leaves the device open and the step state unchanged, so the user can connect again.
        builderDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mAnim != null){
                    textSwitch.setVisibility(View.VISIBLE);
                    imageSwitch.setVisibility(View.VISIBLE);
                }
            }
        });

        if (spinner.getVisibility() == View.VISIBLE) {
            spinner.setVisibility(View.GONE);
        }

        if (dialog != null)
            dialog.dismiss();

        dialog = builderDlg.create();
        dialog.show();
    }

    /**
     * The same as dialogDispOK except that it leaves the spinner alone; used for results of the
     * update itself.
     */
    private void dialogFinOK(int id, String msg, boolean flg, final int dev){

        AlertDialog.Builder builderOk = new AlertDialog.Builder(this);

        setDialogMessage(flg, id, msg);

        builderOk.setTitle(dTitle);
        if (flg) {
            builderOk.setIcon(R.mipmap.ic_error);
        } else {
            builderOk.setIcon(R.mipmap.ic_info);
        }
        builderOk.setMessage(dMsg);
        builderOk.setCancelable(false);
        builderOk.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (dev) {
                    case 1:
                        MainActivity.this.finish();
                        break;
                    case 2:
                        deviceOpen(false);
                        break;
                    default:
                        break;
                }
            }
        });

        if (dialog != null)
            dialog.dismiss();

        dialog = builderOk.create();

        dialog.show();
    }



    /* ==================== Sequence ==================== */
    private void runUpdate() {
        // read data
        DFUFile dfu = new DFUFile();
        // Reads the bundled raw resource; if it cannot be read, error 11 is shown with dev 0, so
        // OK only closes the dialog and no threads start.
        try {
            dfu.open(R.raw.data);
        } catch (IOException e) {
            e.printStackTrace();
            if (DEBUG) {
                Log.d(TAG, "Unable to find data for that device/target from the file ..."); //error no 011
            }
            dialogFinOK(11, null, true, 0);
            return;
        }

        // run
        DFUSequenceThread dfuThread = new DFUSequenceThread(dfu, info, new DFUSequenceThread.Callback() {

            @Override
            public void onPhase(String phase) {
                phaseView.setText(phase);
            }

            @Override
            public void onProgress(int percentage) {
                progressBar.setProgress(percentage);
            }

            // The timer stops and all steps turn on whatever the result; flag 0 shows the success
            // message with tVer and finishes on OK, flags 1 to 3 show errors 12 to 14, and any
            // other flag shows no dialog.
            @Override
            public void onFinish(int flg, String adr, String fd, String ud) {
                dThread.stopTimerDFU();
                stepViewer(3);
                if(flg==0) {
                    dialogFinOK(4, tVer, false, 1);
                }
                else if(flg==1){
                    dialogFinOK(12, null, true, 0);
                }
                else if(flg==2){
                    dialogFinOK(13, null, true, 0);
                }
                else if(flg==3){
                    dialogFinOK(14, null, true, 0);
                }
            }
        });

        // Assigned before either thread starts, so dThread is never null when onFinish stops it.
        dThread = new DurationThread(new DurationThread.Callback() {

            @Override
            public void onTimeDisp(String disp, boolean check) {
                timeView.setText(getString(R.string.duration) + disp);
            }
        });


        // control UI
        timeView.setText(getString(R.string.duration) + "00:00");
        timeView.setVisibility(View.VISIBLE);
        phaseView.setVisibility(View.VISIBLE);
        // With a maximum of 100, each percentage the thread reports maps straight onto the bar.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        // The progress views are reset and shown before the threads start, so their first
        // callbacks land on visible, zeroed views.
        dThread.start();
        dfuThread.start();

    }


    /* ==================== OpenCallback ==================== */
    private DFUDevice.OpenCallback openDev = new DFUDevice.OpenCallback(){

        // With permission and an open device, the interface is fetched and the start dialog is
        // shown for this dev; a null interface only resets the steps, and anything else finishes
        // the activity.
        @Override
        public void onFinish(boolean permission, boolean isOpen, int dev) {
            if (permission && isOpen){
                info = targetDev.getUsbInterfaceSector();
                // No usable interface: all steps are turned off and no dialog appears.
                if (info == null) {
                    stepViewer(0);
                    return;
                }
                if (DEBUG) {
                    Log.d(TAG, info.name);
                }
                dialogDispDFUstart(dev);
            } else{
                if (DEBUG) {
                    Log.d(TAG, "close check");
                }
                // Permission was refused or the open failed, so the app closes.
                MainActivity.this.finish();
            }
        }

        // Only hides the spinner; the step views are left as they are.
        @Override
        public void onDetach() {
            if(spinner.getVisibility() == View.VISIBLE) {
                spinner.setVisibility(View.GONE);
            }

        }

        @Override
        public void onReConMsg() {
            if (DEBUG) {
                Log.d(TAG, "ReConnect message!!");
            }
            dialogDispOK(2, null, false, 0);
        }

        @Override
        public void onReboot() {

        }

        // Turns all steps off; n 0 is silent, while any other value shows error 2, which does
        // nothing further on OK.
        @Override
        public void onNonDevice(int n) {
            MainActivity.this.stepViewer(0);
            if(n !=0) {
                dialogDispOK(2, null, true, 0); //error no 002
            }
        }

        // The device needs no update: all steps turn on, info 1 shows tVer, its OK finishes the
        // activity, and the receiver is released at once.
        @Override
        public void onNonUpdate() {
            MainActivity.this.stepViewer(3);
            dialogDispOK(1, tVer, false, 1); //information no 001
            targetDev.unregReceiver();
        }

        @Override
        public void onModeFailed() {

        }

        // Shows the spinner while the device is being opened; the next dialog or a detach hides
        // it.
        @Override
        public void onPermission() {
            spinner.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides and empties the phase, timer and progress views; called before each open and on stop,
     * so a new attempt starts blank.
     */
    private void clearInformation() {

        phaseView.setText(null);
        phaseView.setVisibility(View.GONE);
        timeView.setText(null);
        timeView.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);

    }


    /**
     * mode is true from onStart and false when an OK button reopens the device; low battery blocks
     * the open entirely.
     */
    private void deviceOpen(boolean mode){
        // battery level below 30% is an error
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = registerReceiver(null, biFilter);

        // A missing extra gives -1, which also fails the check below.
        int ls_level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if(DEBUG){ Log.d(TAG, "Level : " + ls_level);}
        // The level is compared with 30 as given; for example 29 shows error 92, whose OK closes
        // the app, while 30 clears the views and opens the device.
        if(ls_level < 30){
            dialogDispOK(92, null, true, 1);
        }
        else {
            clearInformation();
            targetDev.open(mode);
        }
    }

    /**
     * Builds the two switchers and starts ManAnimation, which flips the manual between its two
     * pages.
     */
    private void manualSwitcher(){

        textSwitch = findViewById(R.id.textSwitcher);
        // A ViewSwitcher needs its factory before setText or setImageResource, because the factory
        // creates the child views they fill.
        textSwitch.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView myText = new TextView(MainActivity.this);
                myText.setTextSize(18);
                return myText;
            }

        });

        imageSwitch = findViewById(R.id.imageSwitcher);
        imageSwitch.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                return new ImageView(MainActivity.this);
            }
        });

        textSwitch.setText(getString(R.string.ConnectManual1));
        imageSwitch.setImageResource(R.drawable.godfumode1);
        // Count 0 shows page one and any other count shows page two, so text and image always
        // change together.
        mAnim = new ManAnimation(new ManAnimation.Callback() {

            @Override
            public void onSwitch(int count) {
                if(count == 0){
                    textSwitch.setText(getString(R.string.ConnectManual1));
                    imageSwitch.setImageResource(R.drawable.godfumode1);
                }else{
                    textSwitch.setText(getString(R.string.ConnectManual2));
                    imageSwitch.setImageResource(R.drawable.godfumode2);
                }

            }
        });
        mAnim.start();
    }

    /**
     * Draws the indicator for a step: 1 marks the first dot and pulses it, 2 marks two dots and
     * pulses the second, 3 marks all three without a pulse, and any other value clears them.
     */
    private void stepViewer(int step){
        // Stops the pulse left by the previous call; for example, going from step 1 to step 2
        // cancels the first view's pulse before the second view starts its own.
        switch (animFlag) {
            case 1:
                if(stepView1.getAnimation() != null){
                    stepView1.getAnimation().cancel();
                }
                break;
            case 2:
                if(stepView2.getAnimation() != null){
                    stepView2.getAnimation().cancel();
                }
                break;
        }

        switch (step) {
            case 2:
                stepView1.setImageResource(R.drawable.step_on);
                stepView2.setImageResource(R.drawable.step_on);
                stepView2.startAnimation(stepAlpha2);
                stepView3.setImageResource(R.drawable.step_off);
                animFlag = 2;
                break;
            case 1:
                stepView1.setImageResource(R.drawable.step_on);
                stepView1.startAnimation(stepAlpha1);
                stepView2.setImageResource(R.drawable.step_off);
                stepView3.setImageResource(R.drawable.step_off);
                animFlag = 1;
                break;
            case 3:
                stepView1.setImageResource(R.drawable.step_on);
                stepView2.setImageResource(R.drawable.step_on);
                stepView3.setImageResource(R.drawable.step_on);
                break;

            default:
                stepView1.setImageResource(R.drawable.step_off);
                stepView2.setImageResource(R.drawable.step_off);
                stepView3.setImageResource(R.drawable.step_off);
                break;
        }
    }

    /**
     * Fills dTitle and dMsg from the error table (flg true) or the info table for id; an unknown
     * id returns false and changes the fields only through the placeholder replacement below.
     */
    private boolean setDialogMessage(boolean flg, int id, String msg) {
        boolean ret = true;

        //consecutive portion
        if(flg) {
            // Error ids in use are 1, 2, 11 to 14, 92 and 101.
            switch (id) {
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
                    ret = false;
                    break;
            }
        }
        else {
            // Info ids are 1 to 4, and only 1 and 4 carry the extra msg text.
            switch (id) {
                case 1:
                    dTitle = getString(R.string.MsgDlg_No001_title);
                    // msg is appended after the resource text; callers pass tVer here.
                    dMsg = getString(R.string.MsgDlg_No001_msg) + msg;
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
                    dMsg = getString(R.string.MsgDlg_No004_msg) + msg;
                    break;
                default:
                    ret = false;
                    break;
            }

        }
        // Puts the short device name in place of every {MOVERIO} in both title and message.
        dTitle = dTitle.replace("{MOVERIO}", getString(R.string.device_name_30C_short));
        dMsg = dMsg.replace("{MOVERIO}", getString(R.string.device_name_30C_short));
        return ret;
    }
}
