package com.cyrelor.reader.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * One row of book tiles in a My Books list. Every child is a GroupingItemView whose weight is its
 * share of the row, so a partly filled row keeps the tiles' widths.
 */
public class GroupingView extends LinearLayout {

    public GroupingView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setWeightSum(1f);
    }
}
