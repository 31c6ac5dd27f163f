package com.cyrelor.reader.ui.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.TimerTask;

/**
 * Loads a cover into an image view when the timer fires. The timer runs on its own thread, so the
 * load is handed to the main thread.
 */
public class CoverLoadTask extends TimerTask {
    private final Context context;
    private final ImageView imageView;
    private final String url;

    public CoverLoadTask(Context context, ImageView imageView, String url) {
        this.context = context;
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(context).load(url).into(imageView);
            }
        });
    }
}
