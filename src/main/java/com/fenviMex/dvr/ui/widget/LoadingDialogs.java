/*
 * Builds a loading dialog as a CustomDialog of type 5, which hides both buttons and shows the
 * progress view. show also displays the dialog, and cancelable decides whether the back key can
 * close it.
 */
package com.fenviMex.dvr.ui.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Loading dialogs: a spinner with a message.
 */
public class LoadingDialogs {

    public static Dialog create(Context context, String msg, boolean cancelable) {
        Dialog dialog = new CustomDialog(context, null, msg, 5, null);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static Dialog show(Context context, String msg, boolean cancelable) {
        Dialog dialog = create(context, msg, cancelable);
        dialog.show();
        return dialog;
    }
}
