package com.fenviMex.dvr.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts.
 */
public class ToastUtils {

    /** duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static void show(Context context, String msg, int duration) {
        // Toast needs a thread with a Looper, usually the main thread.
        Toast.makeText(context, msg, duration).show();
    }
}
