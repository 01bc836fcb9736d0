/*
 * Calls the load listener once scrolling settles with the last row visible. This works for a
 * LinearLayoutManager or a subclass of it, such as GridLayoutManager. The caller owns the loading
 * flag: setting it before a load and clearing it afterwards keeps further scrolls from firing
 * duplicate loads.
 */
package com.fenviMex.dvr.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that asks for the next page when a scroll stops at its last row, unless a load
 * is running (setLoading(true)).
 */
public class AutoLoadRecyclerView extends RecyclerView {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener loadListener;
    private boolean loading;

    public AutoLoadRecyclerView(Context context) {
        super(context);
    }

    public AutoLoadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLoadRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || loading || loadListener == null || getAdapter() == null
                || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        // With 10 items, the call comes when row 9 is visible. An empty adapter compares -1
        // against -1, so it also triggers a load.
        if (last >= getAdapter().getItemCount() - 1) {
            loadListener.onLoad();
        }
    }
}
