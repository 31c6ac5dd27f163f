package com.cyrelor.base.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cyrelor.base.R;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.Item;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A pushed message {type, id, title} about one content id. post() shows it unless that content is
 * on screen; the subclass finds the item and hands it to showWork.
 */
public abstract class Notification {
    private static final String TAG = "Notification";

    protected final Context context;
    protected final String type;
    protected final String id;
    protected final String title;

    protected Notification(Context context, String type, String id, String title) {
        this.context = context;
        this.type = type;
        this.id = id;
        this.title = title;
    }

    public void post() {
        if (shouldShow()) {
            show(context);
        }
    }

    /**
     * Not while a screen shows the content (NotificationIntents.subscribe).
     */
    protected boolean shouldShow() {
        return !NotificationIntents.getInstance().isOnScreen(id);
    }

    protected abstract void show(Context ctx);

    protected abstract String getChannelId();

    /** The screen a tap opens. */
    protected abstract Intent buildWorkIntent(Item item);

    /** The screen under it, or null. */
    protected abstract Intent buildSeriesIntent(Item item);

    /**
     * Posts the notification, tagged with the content id: the message title, the item's name and
     * its cover. Fetches the cover, so it runs off the main thread where it can.
     */
    protected void showWork(Item item) {
        Intent seriesIntent = buildSeriesIntent(item);
        Intent[] intents = seriesIntent == null ? new Intent[] {buildWorkIntent(item)}
                : new Intent[] {seriesIntent, buildWorkIntent(item)};
        intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId())
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(item.name)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivities(context, id.hashCode(), intents,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            Bitmap image = downloadBigImage(item);
            if (image != null) {
                builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
            }
        } catch (IOException e) {
            Log.w(TAG, "cover download failed", e);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(getChannelId(), getChannelId(),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, 0, builder.build());
    }

    /**
     * The item could not be had: nothing is shown.
     */
    protected void showError(Throwable throwable) {
        Log.w(TAG, "cannot show notification for " + id, throwable);
    }

    /**
     * The item's cover at notification size; null without one.
     */
    protected Bitmap downloadBigImage(Item item) throws IOException {
        String url = ImageUrls.pick(item.cover, 2.0, 512.0);
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }
}
