package com.fenviMex.dvr.utils;

import android.app.Activity;
import android.widget.Toast;

import com.fenviMex.dvr.R;

/**
 * Hints about the phone's link to the recorder.
 */
public class ConnectionHints {

    /** Tells the user that the phone is not on the recorder's Wi-Fi. */
    public static void show(Activity activity) {
        // Goes through ToastUtils, so it must also run on a thread with a Looper.
        ToastUtils.show(activity, activity.getString(R.string.dvr_wifi_not_connected), Toast.LENGTH_LONG);
    }
}
