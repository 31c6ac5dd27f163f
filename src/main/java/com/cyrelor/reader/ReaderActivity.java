/*
 * Hosts a ReaderFragment in a frame built in code and, when the reader asks, adds an
 * EndPageFragment on top of it in the same frame. After recreation both fragments are found again
 * by their tags "reader" and "end_page", and the reader is given this activity as its host on
 * every creation. Key down, key up and back go to the reader first and reach the default handling
 * only when the reader returns false.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.net.models.Work;

/**
 * Reads one downloaded work, from its saved position. Keys and back go to the reader first; the
 * end page is added over the reader when the reader asks for it.
 */
public class ReaderActivity extends BaseActivity implements ReaderFragment.ReaderHost {
    /**
     * Keys of the extras written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_WORK_ID = "workId";
    private static final String EXTRA_RIGHT_TO_LEFT = "rightToLeft";

    private ReaderFragment reader;
    private EndPageFragment endPage;

    public static Intent createIntent(Context context, String workId, boolean rightToLeft) {
        return new Intent(context, ReaderActivity.class)
                .putExtra(EXTRA_WORK_ID, workId)
                .putExtra(EXTRA_RIGHT_TO_LEFT, rightToLeft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // The id lets fragment transactions target the frame and lets restored fragments be placed
        // back in it.
        frame.setId(R.id.reader_frame);
        setContentView(frame);

        if (savedInstanceState == null) {
            // A work opens left to right unless the intent set rightToLeft.
            reader = ReaderFragment.newInstance(getIntent().getStringExtra(EXTRA_WORK_ID), null,
                    getIntent().getBooleanExtra(EXTRA_RIGHT_TO_LEFT, false));
            getFragmentManager().beginTransaction().add(R.id.reader_frame, reader, "reader").commit();
        } else {
            reader = (ReaderFragment) getFragmentManager().findFragmentByTag("reader");
            // endPage stays null when the end page was never shown before recreation.
            endPage = (EndPageFragment) getFragmentManager().findFragmentByTag("end_page");
        }
        // Done in both branches, so a restored reader also reports to this activity.
        reader.setHost(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return reader.handleKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return reader.handleVolumeKey(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!reader.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The reader asks for the end page of the work it reached the end of.
     */
    @Override
    public void showEndPage(Work work) {
        endPage = EndPageFragment.newInstance(work);
        // Added rather than replaced, so the reader stays in the frame under the end page.
        getFragmentManager().beginTransaction().add(R.id.reader_frame, endPage, "end_page").commit();
    }

    @Override
    public EndPageFragment getController() {
        // Null until showEndPage runs or a recreated activity finds the "end_page" tag.
        return endPage;
    }
}
