package dvr.oneed.com.ait_wifi_lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message; the listener hears when the user closes it. It goes by itself after
 * SHOW_LIMIT: later than the connector's 2 s check on a network already joined, earlier than its
 * deadline (15 or 20 s), which reports a failure only once the spinner is gone.
 */
public class LoadingDialog extends Dialog {

    /**
     * 10 s.
     */
    private static final int SHOW_LIMIT = 10 * 1000;

    /**
     * Bound to the looper of the thread that builds the dialog, so build it on the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public interface OnDismissListener {
        void onDismiss();
    }

    public LoadingDialog(Context context, String message, final OnDismissListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(32, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // Only a touch outside is ignored; the back key still cancels.
        setCanceledOnTouchOutside(false);
        // Only a cancel reaches the listener; the timeout and code calls to dismiss() stay silent.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Removing first means a second show() restarts the 10 s rather than leaving an earlier
        // timer to fire.
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, SHOW_LIMIT);
    }

    @Override
    public void dismiss() {
        // Stops a pending timeout from firing after a manual dismiss.
        handler.removeCallbacks(hide);
        super.dismiss();
    }
}
