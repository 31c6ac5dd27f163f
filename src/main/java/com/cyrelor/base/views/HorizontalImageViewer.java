/*
 * Shows a list of image maps as a sideways-scrolling row of fixed-size views loaded with Picasso,
 * and reports the index of a tapped image to a listener. Each setImages call rebuilds the whole
 * row. Before views are removed, clear cancels their pending loads so a late load cannot land in a
 * discarded view.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.ImageMapList;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * A row of images that scrolls sideways. A tap on an image reports its position.
 */
public class HorizontalImageViewer extends HorizontalScrollView {

    public interface ImageListener {
        void onImageClick(int position);
    }

    private final LinearLayout imagesLayout;

    public HorizontalImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        imagesLayout = new LinearLayout(context);
        imagesLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(imagesLayout);
    }

    /**
     * Replaces the shown images. Each image is 160dp high with a 3:4 width.
     */
    public void setImages(ImageMapList images, final ImageListener listener) {
        clear();
        // At density 2 the height is 320 px, the width 320 * 3 / 4 = 240 px, and the end margin
        // 320 / 20 = 16 px.
        int height = (int) (160 * getResources().getDisplayMetrics().density);
        int width = height * 3 / 4;
        for (int i = 0; i < images.images.size(); i++) {
            Map<String, String> image = images.images.get(i);
            // The loop index changes, so each listener captures its own final copy.
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(position);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.setMarginEnd(height / 20);
            imagesLayout.addView(imageView, params);
            Picasso.with(getContext()).load(ImageUrls.pick(image, 0.75, width)).into(imageView);
        }
    }

    public void clear() {
        for (int i = 0; i < imagesLayout.getChildCount(); i++) {
            // The cast holds because setImages adds only ImageViews to this layout.
            Picasso.with(getContext()).cancelRequest((ImageView) imagesLayout.getChildAt(i));
        }
        imagesLayout.removeAllViews();
    }
}
