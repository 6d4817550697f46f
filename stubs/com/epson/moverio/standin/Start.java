/*
 * The start: plays the phone's part. It plugs in the stand-in headset (BT-40 in normal mode with
 * an older firmware unless told otherwise), sends the sticky battery broadcast a phone's system
 * sends, launches the app's launcher activity through Robolectric as the launcher does, prints
 * what the screen shows and saves a screenshot. With -Dstart.agree=true it taps Agree and shows
 * the update screen that follows.
 *
 * Options (system properties): start.model (BT40, BT30C, BT35E, BT45C, DEBUG), start.firmware,
 * start.battery (percent), start.agree, start.screenshot (PNG path).
 */
package com.epson.moverio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.epson.moverio.updatetool.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

public final class Start {
    public static void main(String[] args) {
        run(Phone.class);
    }

    /** Runs a Robolectric-run class as the phone, then exits with its result. */
    static void run(Class<?> phone) {
        Result result = new JUnitCore().run(phone);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A -D option; an empty one counts as not given. */
    static String option(String name, String fallback) {
        String value = System.getProperty(name);
        return null == value || value.isEmpty() ? fallback : value;
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Phone {
        @Test
        public void launch() throws IOException {
            UsbHost.setBattery(Integer.parseInt(option("start.battery", "80")));
            new Headset(Headset.Model.valueOf(option("start.model", "BT40")), option("start.firmware", "1.0.0")).plug();

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
            run(500);
            if (Boolean.parseBoolean(option("start.agree", "false"))) {
                screen.findViewById(com.epson.moverio.updatetool.R.id.button_agree).performClick();
                Intent next = shadowOf(screen).getNextStartedActivity();
                screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
                run(8000);
            }
            print(screen);
            screenshot(screen, option("start.screenshot", "target/start.png"));
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Lets the app work for a while, as a phone's main thread would. */
        private static void run(long ms) {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (null != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing()) {
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private static void print(Activity screen) {
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println("Title:  " + screen.getTitle());
            texts(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (null != dialog && dialog.isShowing()) {
                System.out.println("Dialog:");
                texts(dialog.getWindow().getDecorView());
            }
        }

        private static void texts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts(group.getChildAt(i));
                }
            }
        }

        private static void screenshot(Activity screen, String path) throws IOException {
            View root = screen.getWindow().getDecorView();
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + path);
        }
    }
}
