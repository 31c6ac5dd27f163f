/*
 * Rebuilds a vertical list of text rows from a list of works; each row shows the work's name and,
 * when tapped, passes an intent for that work's page to the listener. Each bind replaces all
 * earlier rows.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.WorkActivity;

import java.util.List;

/**
 * The works related to a work, one tappable name each. A tap asks the listener to open the
 * work's page.
 */
public class WorkRelatedView extends LinearLayout {

    public interface RelatedListener {
        void onIntentRequested(Intent intent);
    }

    public WorkRelatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void bind(List<Work> works, final RelatedListener listener) {
        // Old rows go first, so a null list leaves the view empty.
        removeAllViews();
        if (works == null) {
            return;
        }
        // Eight density-independent pixels above and below each name, e.g. 16 pixels at density
        // 2.0 and 12 at 1.5.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (final Work work : works) {
            TextView nameView = new TextView(getContext());
            nameView.setText(work.name);
            nameView.setPadding(0, padding, 0, padding);
            nameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent is built at tap time from the captured work's id; the listener
                    // decides what to do with it.
                    listener.onIntentRequested(WorkActivity.createIntent(getContext(), work.id));
                }
            });
            addView(nameView);
        }
    }
}
