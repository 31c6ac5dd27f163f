/*
 * Fills a detail layout from one work and switches between loading, content and error panels.
 * onFinishInflate must run first, since it looks up every child view; bind then writes each field
 * and wires the caller's listeners, and the work it keeps is what hasData reports. release cancels
 * the cover load and clears preview images, while clear also drops listeners and related rows
 * without resetting text.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.Features;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.base.views.WorkProgressButton;
import com.squareup.picasso.Picasso;

/**
 * The detail page of one work: cover, names, release date, feature icons, the read button, the
 * series link, the description, preview images and related works. Shows one of loading, the
 * content or the error at a time.
 */
public class WorkFragmentView extends FrameLayout {

    /**
     * LIST selects the content panel.
     */
    public enum ViewState {
        LOADING, LIST, ERROR
    }

    private View loadingView;
    private View errorView;
    private View contentView;
    private ImageView coverView;
    private TextView nameView;
    private TextView subNameView;
    private TextView releaseDateView;
    private LinearLayout featureIcons;
    private WorkProgressButton readButton;
    private TextView seriesView;
    private TextView descriptionView;
    private View previewLabel;
    private HorizontalImageViewer previewImages;
    private View relatedLabel;
    private WorkRelatedView relatedView;

    /**
     * Set by bind and nulled by clear; only hasData reads it.
     */
    private Work work;

    public WorkFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingView = findViewById(R.id.loading);
        errorView = findViewById(R.id.work_error_view);
        contentView = findViewById(R.id.work_content);
        coverView = (ImageView) findViewById(R.id.cover);
        nameView = (TextView) findViewById(R.id.name);
        subNameView = (TextView) findViewById(R.id.subname);
        releaseDateView = (TextView) findViewById(R.id.release_date);
        featureIcons = (LinearLayout) findViewById(R.id.feature_icons);
        readButton = (WorkProgressButton) findViewById(R.id.read);
        seriesView = (TextView) findViewById(R.id.series);
        descriptionView = (TextView) findViewById(R.id.description);
        previewLabel = findViewById(R.id.preview_label);
        previewImages = (HorizontalImageViewer) findViewById(R.id.preview_images);
        relatedLabel = findViewById(R.id.related_label);
        relatedView = (WorkRelatedView) findViewById(R.id.related);
    }

    public void bind(Work work, PurchaseItem item, OnClickListener coverListener,
            HorizontalImageViewer.ImageListener previewListener, OnClickListener seriesListener,
            WorkRelatedView.RelatedListener relatedListener) {
        this.work = work;

        // The cover is requested at full screen width, e.g. 1080 pixels on a 1080-pixel-wide
        // screen.
        int coverWidth = getResources().getDisplayMetrics().widthPixels;
        Picasso.with(getContext()).load(ImageUrls.pick(work.cover, 0.75, coverWidth)).into(coverView);
        coverView.setContentDescription(work.fullName);
        coverView.setOnClickListener(coverListener);

        nameView.setText(work.name);
        subNameView.setText(work.subName);
        // A work without a release date sets null text, emptying the field rather than keeping a
        // previous work's date; the pattern gives the month name, day and four-digit year.
        releaseDateView.setText(work.released != null ? DateFormat.format("MMMM d, yyyy", work.released) : null);
        descriptionView.setText(work.description);
        bindFeatures(work.features);

        readButton.setController(item);
        // The tap goes through readOrGet on the button, which acts for the item set on the line
        // above.
        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                readButton.readOrGet();
            }
        });

        // The series link shows only for a work in a series.
        if (work.series != null) {
            seriesView.setText(work.series.name);
            seriesView.setOnClickListener(seriesListener);
            seriesView.setVisibility(VISIBLE);
        } else {
            // GONE also takes the row's space out of the layout.
            seriesView.setVisibility(GONE);
        }

        boolean hasPreviews = work.previewImages != null && !work.previewImages.isEmpty();
        // The viewer is given the list even when it is empty or null; only the visibility below
        // depends on hasPreviews, and null and empty are treated alike.
        previewImages.setImages(work.getPreviewImagesAsImageMapList(), previewListener);
        previewLabel.setVisibility(hasPreviews ? VISIBLE : GONE);
        previewImages.setVisibility(hasPreviews ? VISIBLE : GONE);

        relatedView.bind(work.related, relatedListener);
        // The label and the list share the same hasRelatedWork answer, so they show or hide
        // together.
        relatedLabel.setVisibility(work.hasRelatedWork() ? VISIBLE : GONE);
        relatedView.setVisibility(work.hasRelatedWork() ? VISIBLE : GONE);
    }

    /**
     * One icon per feature, in the order motion, pano, parallax, sound, spread.
     */
    private void bindFeatures(Features features) {
        // Clearing first keeps icons from an earlier bind from piling up; with null features the
        // row stays empty.
        featureIcons.removeAllViews();
        if (features == null) {
            return;
        }
        // The icon order must match the order of getFeatureArray's flags, index for index, and
        // that array needs at least five entries because the loop reads five.
        int[] icons = {R.drawable.feature_motion, R.drawable.feature_pano, R.drawable.feature_parallax,
                R.drawable.feature_sound, R.drawable.feature_spread};
        boolean[] flags = features.getFeatureArray();
        int margin = getResources().getDimensionPixelSize(R.dimen.series_work_margin);
        for (int i = 0; i < icons.length; i++) {
            // E.g. flags true, false, false, true, false add the motion icon and then the sound
            // icon.
            if (flags[i]) {
                ImageView iconView = new ImageView(getContext());
                iconView.setBackgroundResource(icons[i]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMarginEnd(margin);
                featureIcons.addView(iconView, params);
            }
        }
    }

    public void setViewState(ViewState state) {
        // Each panel is tested on its own, so exactly one is visible for any non-null state and a
        // null state hides all three.
        loadingView.setVisibility(state == ViewState.LOADING ? VISIBLE : GONE);
        contentView.setVisibility(state == ViewState.LIST ? VISIBLE : GONE);
        errorView.setVisibility(state == ViewState.ERROR ? VISIBLE : GONE);
    }

    public boolean hasData() {
        return work != null;
    }

    /**
     * Stops the image loads still running.
     */
    public void release() {
        // Cancels a pending cover load so Picasso does not write into this view afterwards.
        Picasso.with(getContext()).cancelRequest(coverView);
        previewImages.clear();
    }

    /**
     * Forgets the bound work and its listeners; the views keep their text until the next bind.
     */
    public void clear() {
        work = null;
        // Dropping the click listeners stops taps from reaching the caller's objects after clear.
        coverView.setOnClickListener(null);
        seriesView.setOnClickListener(null);
        previewImages.clear();
        // The related rows are removed outright, unlike the other fields, whose text stays.
        relatedView.removeAllViews();
    }
}
