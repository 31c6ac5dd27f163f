/*
 * Shows a list of images as full-screen swipeable pages. createIntent parcels the list and a start
 * position. onCreate reads them back and gives the pager an adapter that creates one ImageView per
 * page and fills it through Picasso. It jumps to the start position only when there is no saved
 * state.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.ImageMapList;
import com.squareup.picasso.Picasso;

/**
 * Full-screen pages of images, opened at the one tapped.
 */
public class ImageViewerActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, ImageMapList images, int position) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("images", images);
        intent.putExtra("position", position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        final ImageMapList images = getIntent().getParcelableExtra("images");
        final int width = getResources().getDisplayMetrics().widthPixels;
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImageViewerActivity.this);
                // The picture arrives asynchronously, so a page is shown empty until its image has
                // loaded.
                Picasso.with(ImageViewerActivity.this)
                        .load(ImageUrls.pick(images.images.get(position), 0.75, width))
                        .into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The pager calls this for pages it no longer keeps; removing the view pairs with
                // the addView in instantiateItem.
                container.removeView((View) object);
            }
        });
        // The pager keeps its own page on recreation.
        if (savedInstanceState == null) {
            // A missing position extra opens the first image.
            pager.setCurrentItem(getIntent().getIntExtra("position", 0));
        }
    }
}
