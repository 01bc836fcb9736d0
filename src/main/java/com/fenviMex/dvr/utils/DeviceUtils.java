package com.fenviMex.dvr.utils;

import android.content.Context;

import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;

/**
 * Facts about the connected recorder.
 */
public class DeviceUtils {

    /**
     * The recorder's lens count, kept in the "camera_num" preference (stored from the recorder's
     * menu when it is loaded). Two, front and back, while the recorder has not told it.
     */
    public static int getCameraCount(Context context) {
        String count = SharedPrefs.getString(context, AppConfig.CAMERA_NUM_KEY, "");
        try {
            // Trimmed first, so " 3 " gives 3. Empty or non-numeric text gives 2. Zero or negative
            // values are returned as stored.
            return Integer.parseInt(count.trim());
        } catch (NumberFormatException e) {
            return 2;
        }
    }
}
