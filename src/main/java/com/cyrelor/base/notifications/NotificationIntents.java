package com.cyrelor.base.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyrelor.reader.ReaderActivity;
import com.cyrelor.reader.SeriesActivity;
import com.cyrelor.reader.WorkActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows which content ids the resumed screen shows, so no notification is posted about them, and
 * builds the intents notifications open.
 */
public final class NotificationIntents {
    private static final NotificationIntents instance = new NotificationIntents();

    public static final Factory factory = new Factory();

    private Set<String> ids = Collections.emptySet();

    private NotificationIntents() {}

    public static NotificationIntents getInstance() {
        return instance;
    }

    /**
     * Called when a screen resumes; the ids stand until unsubscribe.
     */
    public synchronized void subscribe(Activity activity, Set<String> ids) {
        this.ids = new HashSet<>(ids);
    }

    /**
     * Called when the screen pauses.
     */
    public synchronized void unsubscribe() {
        ids = Collections.emptySet();
    }

    synchronized boolean isOnScreen(String id) {
        return ids.contains(id);
    }

    public static class Factory {
        public Intent workIntent(Context ctx, String id) {
            return WorkActivity.createIntent(ctx, id);
        }

        public Intent readerIntent(Context ctx, String id, boolean rtl) {
            return ReaderActivity.createIntent(ctx, id, rtl);
        }

        public Intent seriesIntent(Context ctx, String id) {
            return SeriesActivity.createIntent(ctx, id);
        }
    }
}
