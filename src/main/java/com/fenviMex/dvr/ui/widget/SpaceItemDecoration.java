/*
 * Gives every cell half the spacing on each side, so two neighbours end up space apart while the
 * grid's outer edges get only half.
 */
package com.fenviMex.dvr.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps space pixels between the cells of a grid.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division drops an odd pixel: space 9 gives 4 per side, so cells sit 8 apart.
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}
