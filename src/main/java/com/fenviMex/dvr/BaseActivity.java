package com.fenviMex.dvr;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base of the app's screens: onCreate runs initData, initLayout and initViews in that order, and
 * the title bar (the included title_bar layout) is set up through the helpers below.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before initLayout, so no view exists yet there. Only initViews can look
        // views up safely.
        initData();
        initLayout();
        initViews();
    }

    /** Reads the intent and prepares the data; runs before the layout is set. */
    protected abstract void initData();

    /** Sets the content view. */
    protected abstract void initLayout();

    /** Finds and wires the views of the layout. */
    protected abstract void initViews();

    /**
     * Call only after initLayout has set a layout that includes title_bar. Otherwise findViewById
     * returns null and the call throws.
     */
    protected void setupTitleBar(boolean show, String title) {
        findViewById(R.id.title_bar).setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    /** The back button: iconRes 0 keeps no icon, a null text keeps the default word. */
    protected void setLeftButton(int iconRes, String text, boolean visible, View.OnClickListener listener) {
        TextView label = (TextView) findViewById(R.id.tv_left);
        if (iconRes != 0) {
            // Only the left drawable is set. Passing 0 keeps whatever icon the layout already
            // shows.
            label.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        if (text != null) {
            label.setText(text);
        }
        View button = findViewById(R.id.fr_tv_left);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(listener);
    }

    /** The right button as an icon. */
    protected void setRightButton(int iconRes, boolean visible, View.OnClickListener listener) {
        ImageView icon = (ImageView) findViewById(R.id.iv_right);
        icon.setImageResource(iconRes);
        // The icon and the word share the button. Showing the icon hides the word, so only one of
        // them is ever visible.
        icon.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        View button = findViewById(R.id.fr_tv_right);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(listener);
    }
}
