package com.fenviMex.dvr.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fenviMex.dvr.R;
import com.fenviMex.dvr.adapter.DeviceListAdapter;

/**
 * The list of recorders found in a scan; its close_popu view reports to the given listener.
 */
public class DevicePopupWindow extends PopupWindow {

    private final Activity activity;

    public DevicePopupWindow(Activity activity, DeviceListAdapter adapter, View.OnClickListener listener) {
        // true makes the popup focusable, so it takes key events and the back key can close it.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_device_list, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Kept to reach the activity's window when dimming.
        this.activity = activity;
        View content = getContentView();
        content.findViewById(R.id.close_popu).setOnClickListener(listener);
        RecyclerView list = (RecyclerView) content.findViewById(R.id.device_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // a background lets a touch outside the popup reach it
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /** Dims the screen behind the popup; called before it is shown. */
    public void prepare() {
        setScreenAlpha(0.5f);
    }

    /** Undoes prepare(). */
    public void reset() {
        setScreenAlpha(1f);
    }

    /**
     * Sets the alpha of the whole activity window: 0.5 dims it behind the popup, which is its own
     * window. Only reset() sets it back to 1.
     */
    private void setScreenAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
