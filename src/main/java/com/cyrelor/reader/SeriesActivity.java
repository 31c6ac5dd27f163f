package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.graphicpop.reader.asia.R;

/**
 * The page of one series and its episodes. Back closes an open sort or filter sheet first.
 */
public class SeriesActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String seriesId) {
        Intent intent = new Intent(context, SeriesActivity.class);
        intent.putExtra("id", seriesId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.detail_container, SeriesFragment.newInstance(getIntent().getStringExtra("id")))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        SeriesFragment fragment = (SeriesFragment) getFragmentManager().findFragmentById(R.id.detail_container);
        // isViewShown closes the sheets and tells whether one was open.
        if (fragment == null || !fragment.isViewShown()) {
            super.onBackPressed();
        }
    }
}
