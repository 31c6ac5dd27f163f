/*
 * Fills one grid cell from a work: the cover is requested for a cell a third of the screen wide,
 * the title shows the work's sub-name and the read button follows the given purchase item.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.squareup.picasso.Picasso;

/**
 * One episode in a grid: its cover, its title and its read button.
 */
public class SeriesWorkGridView extends LinearLayout {

    public SeriesWorkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Work work, PurchaseItem item) {
        ImageView coverView = (ImageView) findViewById(R.id.cover);
        // Integer division, so a 1080-pixel-wide screen gives 360 and a 1081-pixel one also gives
        // 360.
        int width = getResources().getDisplayMetrics().widthPixels / 3;
        Picasso.with(getContext()).load(ImageUrls.pick(work.cover, 0.75, width)).into(coverView);
        ((TextView) findViewById(R.id.series_work_title)).setText(work.subName);
        ((WorkProgressButton) findViewById(R.id.read)).setController(item);
    }
}
