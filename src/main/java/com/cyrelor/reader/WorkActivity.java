/*
 * Shows the detail of one work by adding a WorkFragment for the intent's id to the detail
 * container.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.graphicpop.reader.asia.R;

/**
 * The detail page of one work.
 */
public class WorkActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String workId) {
        Intent intent = new Intent(context, WorkActivity.class);
        // Same "id" key that onCreate reads.
        intent.putExtra("id", workId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.detail_container, WorkFragment.newInstance(getIntent().getStringExtra("id")))
                    .commit();
        }
    }
}
