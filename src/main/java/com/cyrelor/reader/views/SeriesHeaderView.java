/*
 * Shows one series' name, subname, optional badge and cover image. bind looks up the child views
 * on its first call and fills them. It then loads the cover through Picasso at a width taken from
 * the screen dimensions.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.ui.display.ScreenDimensions;
import com.squareup.picasso.Picasso;

/**
 * Contains series icon and series name. No user actions are handled
 */
public class SeriesHeaderView extends LinearLayout {

    private TextView nameView;
    private TextView subNameView;
    private ImageView coverView;
    private TextView badgeView;

    public SeriesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child lookups run once, keyed on coverView being null, so this view must be inflated
     * with those ids before bind.
     */
    public void bind(Series series) {
        clear();

        if (coverView == null) {
            coverView = (ImageView) findViewById(R.id.cover);
            nameView = (TextView) findViewById(R.id.name);
            subNameView = (TextView) findViewById(R.id.subname);
            badgeView = (TextView) findViewById(R.id.badge_textview);
        }

        nameView.setText(series.name);
        subNameView.setText(series.subName);

        // Add badge
        String badge = series.badge;
        // A series without a badge hides the badge of the series bound before.
        badgeView.setVisibility(GONE);
        if (!TextUtils.isEmpty(badge)) {
            badgeView.setText(badge);
            badgeView.setVisibility(VISIBLE);
        }

        loadCover(series);
    }

    public void loadCover(Series series) {
        // With no cover map, the image and its description keep whatever they held before. This
        // needs the child views found by bind.
        if (series.cover != null) {
            // cover width depends on the screen dimensions.
            ScreenDimensions.Dimensions dimensions = ScreenDimensions.getInstance().getDimensions(getResources());
            String coverUrl = ImageUrls.pick(series.cover,
                    1.7777777777777777,
                    dimensions.coverWidth);

            Picasso.with(getContext()).load(coverUrl).into(coverView);
            coverView.setContentDescription(series.fullName);
        }
    }

    /**
     * Empty, so the calls from bind, from detach and from SeriesFragmentView.clearViews change
     * nothing.
     */
    public void clear() {
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        clear();
    }
}
