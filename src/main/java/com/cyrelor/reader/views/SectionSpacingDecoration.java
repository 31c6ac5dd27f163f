/*
 * Sets only the top offset of each row in a RecyclerView: the item at adapter position 0 gets
 * headerGap and every other item gets rowGap.
 */
package com.cyrelor.reader.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts headerGap above the first row and rowGap above every other row.
 */
public class SectionSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int headerGap;
    private final int rowGap;

    public SectionSpacingDecoration(int headerGap, int rowGap) {
        this.headerGap = headerGap;
        this.rowGap = rowGap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // getChildAdapterPosition returns NO_POSITION (-1) for a view being removed, so such a
        // view gets rowGap.
        outRect.top = parent.getChildAdapterPosition(view) == 0 ? headerGap : rowGap;
    }
}
