package com.cyrelor.reader.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

/**
 * A work row: its cover and its button. Subclasses find the views and add their own.
 */
public class WorkViewHolder extends RecyclerView.ViewHolder implements Observer {
    public ImageView coverView;
    public WorkProgressButton readButton;

    public WorkViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Loads the cover; the full name becomes its accessibility description.
     */
    public void bind(Work work, Context context) {
        loadCover(coverView, work);
    }

    /**
     * The work's cover into the view, with the full name as its accessibility description.
     */
    public static void loadCover(ImageView coverView, Work work) {
        String coverUrl = ImageUrls.pick(work.cover, 1.3333333333333333, 320.0);
        if (coverUrl != null) {
            Picasso.with(coverView.getContext()).load(coverUrl).into(coverView);
        }
        coverView.setContentDescription(work.fullName);
    }

    /**
     * A reused row stops observing the item its button followed before.
     */
    public void stopObservingController() {
        if (readButton.getController() != null) {
            readButton.getController().deleteObserver(this);
        }
    }

    /**
     * The button follows its controller itself; subclasses update their own views.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * Read opens the reader; otherwise the controller gets, buys or downloads the work.
     */
    public void onReadClicked() {
        readButton.readOrGet();
    }
}
