package com.velbelix.lowlightvision.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives grid items equal spacing, so that every column in a row ends up the same width.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes each item spans one column, so the column follows from position modulo
        // spanCount.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // For example, with 3 columns and spacing 30, column 1 gets left 20 and right 20,
            // while columns 0 and 2 get 30/10 and 10/30.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // Without edges the outer sides get 0, so with 3 columns and spacing 30, column 0 gets
            // left 0 and right 20.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            // Only rows after the first get top spacing, so the first row stays flush with the
            // top.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
