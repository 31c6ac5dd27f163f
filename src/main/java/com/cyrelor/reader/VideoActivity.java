/*
 * Opens the playback screen for the Video carried in the intent, adding a VideoFragment to the
 * detail container through the support fragment manager on first creation only.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.net.models.Video;

/**
 * Plays one video; the fragment finishes the activity when playback completes.
 */
public class VideoActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, Video video) {
        Intent intent = new Intent(context, VideoActivity.class);
        // Read back with getParcelableExtra under the same "video" key in onCreate.
        intent.putExtra("video", video);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // VideoFragment is a support fragment.
        if (savedInstanceState == null) {
            Video video = getIntent().getParcelableExtra("video");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detail_container, VideoFragment.newInstance(video))
                    .commit();
        }
    }
}
