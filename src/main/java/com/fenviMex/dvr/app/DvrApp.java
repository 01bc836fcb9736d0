package com.fenviMex.dvr.app;

import android.app.Application;

import dvr.oneed.com.ait_wifi_lib.config.AppConfig;

/**
 * The application: the app-wide context and the flags the recorder screens share.
 */
public class DvrApp extends Application {

    /**
     * Set in onCreate, which runs before any activity. Null only for code running before the
     * application starts.
     */
    private static DvrApp instance;

    /** The camera request lock: set while a camera command is in flight, so only one runs at a time. */
    public static volatile boolean isRequesting;
    /** Set while the recorder reports itself busy. */
    public static volatile boolean isDeviceBusy;
    /** Which recorder screen is open: playback, the file browser or the settings. */
    public static volatile boolean inPlayback;
    /**
     * These are volatile so that a write on one thread is seen by reads on the others.
     */
    public static volatile boolean inBrowser;
    public static volatile boolean inSetting;

    public static DvrApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The library gets the application context, which outlives every screen.
        AppConfig.getInstance().setContext(this);
    }
}
