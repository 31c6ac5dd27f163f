package com.cyrelor.reader.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.Item;
import com.squareup.picasso.Picasso;

/**
 * One book tile: the cover, or the title until a cover arrives, and a remove control shown only in
 * edit mode. Its height is its width times the slot's ratio.
 */
public class GroupingItemView extends FrameLayout {

    /**
     * Hears a tap on the tile and on its remove control.
     */
    public interface Listener {
        void onOpen(Item item);

        void onRemove(GroupingItemView view, Item item);
    }

    private float ratio = 1f;

    public GroupingItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_grouping_item, this, true);
    }

    /**
     * Shows the item; width is the tile's share of the screen width, ratio its height over width.
     */
    public void bind(final Item item, float width, float ratio, final Listener listener) {
        this.ratio = ratio;
        ((TextView) findViewById(R.id.grouping_item_title)).setText(item.name);
        String coverUrl = ImageUrls.pick(item.cover, ratio, getResources().getDisplayMetrics().widthPixels * width);
        if (coverUrl != null) {
            Picasso.with(getContext()).load(coverUrl).into((ImageView) findViewById(R.id.grouping_item_cover));
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpen(item);
            }
        });
        findViewById(R.id.grouping_item_remove).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRemove(GroupingItemView.this, item);
            }
        });
    }

    /**
     * Shows or hides the remove control.
     */
    public void setEditing(boolean editing) {
        findViewById(R.id.grouping_item_remove).setVisibility(editing ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
