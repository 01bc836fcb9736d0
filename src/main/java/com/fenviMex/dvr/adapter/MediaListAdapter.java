package com.fenviMex.dvr.adapter;

import android.content.Context;

import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.bean.ListItem;

/**
 * The phone's own photos, or clips after setMediaType(1), grouped by date: headers (view type 1)
 * and file cells (2) with the selection box. It never shows a footer.
 */
public class MediaListAdapter extends FileListAdapter {

    /**
     * Everything comes from FileListAdapter. The footer stays off while footerState is left at 0.
     */
    public MediaListAdapter(ArrayList<ListItem> data, Context context, OnItemClickListener listener) {
        super(data, context, listener);
    }
}
