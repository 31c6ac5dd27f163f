/*
 * Shows one bundle's page. The intent carries the bundle id, and the activity adds a
 * BundleFragment for it on first creation. When that fragment reports its params, the activity
 * loads an image picked from them into the backdrop.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.ImageUrls;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * The page of one bundle; the bundle's cover becomes the page's backdrop once it has loaded.
 */
public class BundleActivity extends AppCompatActivity implements BundleFragment.ParamsListener {

    public static Intent createIntent(Context context, String bundleId) {
        Intent intent = new Intent(context, BundleActivity.class);
        intent.putExtra("id", bundleId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle);

        // After recreation the fragment manager restores the fragment already added, so adding it
        // again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.detail_container, BundleFragment.newInstance(getIntent().getStringExtra("id"), "bundle"))
                    .commit();
        }
    }

    @Override
    public void onParams(Map<String, String> params) {
        ImageView backdrop = (ImageView) findViewById(R.id.bundle_backdrop);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Uses the same ImageUrls.pick arguments as the bundle header's cover: 0.75 and the screen
        // width in pixels.
        Picasso.with(this).load(ImageUrls.pick(params, 0.75, width)).into(backdrop);
    }
}
