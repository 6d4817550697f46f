package com.epson.moverio.updatetool.utility;

import android.app.Application;
import android.content.Context;

/**
 * The application object. It keeps the application context so classes without one of their own
 * (DFUDevice, DFUSequenceThread) can reach resources.
 */
public class ResApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
