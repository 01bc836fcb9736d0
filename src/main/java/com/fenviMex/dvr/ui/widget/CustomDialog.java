package com.fenviMex.dvr.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fenviMex.dvr.R;

/**
 * The app's dialog. The connect form asks for the recorder's SSID and password. The typed form
 * shows a notice whose type picks its buttons: 1 the disconnect notice (one button), 5 a progress
 * message without buttons, 7 the rescan prompt, 11 the help, 12 the Bluetooth warning. A button
 * closes the dialog, then reports to the listener.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    public interface OnDialogButtonListener {
        default void onPositiveClick() {
        }

        default void onNegativeClick() {
        }

        /** The disconnect notice (type 1) was closed. */
        default void onConnectCancelled() {
        }
    }

    public interface OnDialogConfirmListener {
        void onConfirm(String ssid, String password);

        void onCancel();
    }

    /**
     * 0 marks the connect form. A typed form given type 0 would route clicks to confirmListener,
     * which is null there.
     */
    private static final int TYPE_CONNECT = 0;

    private final int type;
    private OnDialogButtonListener buttonListener;
    private OnDialogConfirmListener confirmListener;
    private TextView contentView;
    private EditText ssidView;
    private EditText passwordView;

    public CustomDialog(Context context, String title, boolean cancelable, OnDialogConfirmListener listener) {
        super(context);
        type = TYPE_CONNECT;
        confirmListener = listener;
        // A null title falls back to the connect title.
        init(title != null ? title : context.getString(R.string.dialog_connect_title),
                context.getString(R.string.dialog_connect_msg));
        ssidView.setVisibility(View.VISIBLE);
        passwordView.setVisibility(View.VISIBLE);
        setCancelable(cancelable);
    }

    public CustomDialog(Context context, String title, String content, int type, OnDialogButtonListener listener) {
        super(context);
        this.type = type;
        buttonListener = listener;
        // only the rescan prompt (7) and the help (11) come without a text of their own
        if (content == null) {
            // Any other type with null content also gets the help text.
            content = context.getString(type == 7 ? R.string.dialog_rescan_msg : R.string.dialog_help_msg);
        }
        init(title, content);
        // Types 7, 11 and 12 keep both buttons.
        if (type == 1) {
            findViewById(R.id.dialog_negative).setVisibility(View.GONE);
        } else if (type == 5) {
            findViewById(R.id.dialog_negative).setVisibility(View.GONE);
            findViewById(R.id.dialog_positive).setVisibility(View.GONE);
            findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
        }
    }

    private void init(String title, String content) {
        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        // A touch outside never closes it. The back key closes it only when cancelable.
        setCanceledOnTouchOutside(false);
        // Without a title, the title view keeps its layout visibility.
        if (title != null) {
            TextView titleView = (TextView) findViewById(R.id.dialog_title);
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        contentView = (TextView) findViewById(R.id.dialog_content);
        contentView.setText(content);
        // Looked up for every form, but made visible only in the connect constructor.
        ssidView = (EditText) findViewById(R.id.dialog_ssid);
        passwordView = (EditText) findViewById(R.id.dialog_password);
        findViewById(R.id.dialog_positive).setOnClickListener(this);
        findViewById(R.id.dialog_negative).setOnClickListener(this);
    }

    /**
     * Lets a progress message (type 5) change while it is shown.
     */
    public void setContent(String content) {
        contentView.setText(content);
    }

    /** Fills the connect form with the SSID and tells whether the last attempt on it failed. */
    public void setData(String ssid, boolean isFailed) {
        ssidView.setText(ssid);
        // The password is cleared on every fill, including after a failed attempt.
        passwordView.setText("");
        contentView.setText(isFailed ? getContext().getString(R.string.dialog_connect_failed, ssid)
                : getContext().getString(R.string.dialog_connect_msg));
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so a listener can open another dialog without this one staying up.
        dismiss();
        boolean positive = v.getId() == R.id.dialog_positive;
        if (type == TYPE_CONNECT) {
            if (positive) {
                // The SSID is trimmed, but the password is taken exactly as typed, spaces
                // included.
                confirmListener.onConfirm(ssidView.getText().toString().trim(), passwordView.getText().toString());
            } else {
                confirmListener.onCancel();
            }
        } else if (buttonListener != null) {
            // Every click on type 1 reports onConnectCancelled. Only its positive button is
            // visible.
            if (type == 1) {
                buttonListener.onConnectCancelled();
            } else if (positive) {
                buttonListener.onPositiveClick();
            } else {
                buttonListener.onNegativeClick();
            }
        }
    }
}
