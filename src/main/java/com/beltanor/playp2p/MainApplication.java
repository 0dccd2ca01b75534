/*
 * Stores the application context in a static field when the process starts, before any activity;
 * getAppContext returns null before that.
 */
package com.beltanor.playp2p;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no activity at hand (rule names, dialogs).
 */
public class MainApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }
}
