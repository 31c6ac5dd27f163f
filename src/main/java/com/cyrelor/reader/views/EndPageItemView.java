package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;

import java.util.Observable;
import java.util.Observer;

/**
 * One work offered on the end page: cover, name and button. The button opens a stored work in
 * the reader through the listener and otherwise lets the item get, buy or download it. The
 * listener also hears when a download starts and when it has finished.
 */
public class EndPageItemView extends LinearLayout implements Observer {

    public interface Listener {
        void onDownloadStarted(String assetId);

        void onReady(Work work);

        void launchIntent(Intent intent);
    }

    private ImageView coverView;
    private TextView titleView;
    private WorkProgressButton readButton;
    private PurchaseItem item;
    private Listener listener;
    private boolean downloading;

    public EndPageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverView = (ImageView) findViewById(R.id.end_page_item_cover);
        titleView = (TextView) findViewById(R.id.end_page_item_title);
        readButton = (WorkProgressButton) findViewById(R.id.end_page_item_read);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.launchIntent(item.readOrGet());
            }
        });
    }

    /**
     * An animated item fades in.
     */
    public void bind(PurchaseItem item, Work work, boolean animated, Listener listener) {
        this.item = item;
        this.listener = listener;
        titleView.setText(work.fullName);
        WorkViewHolder.loadCover(coverView, work);
        readButton.setController(item);
        downloading = item.isDownloading();
        item.addObserver(this);
        if (animated) {
            setAlpha(0);
            animate().alpha(1).setDuration(500);
        }
    }

    /**
     * Called with the bound item when it changes.
     */
    @Override
    public void update(Observable observable, Object data) {
        boolean nowDownloading = item.isDownloading();
        if (nowDownloading && !downloading) {
            listener.onDownloadStarted(item.work.id);
        } else if (downloading && item.isDownloaded()) {
            listener.onReady(item.work);
        }
        downloading = nowDownloading;
    }

    public void recycle() {
        if (item != null) {
            item.deleteObserver(this);
        }
        readButton.setController(null);
        item = null;
        listener = null;
    }
}
