package com.fenviMex.dvr.utils;

import android.content.Context;

/**
 * Unit conversion for sizes set in code.
 */
public class DimenUtils {

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
