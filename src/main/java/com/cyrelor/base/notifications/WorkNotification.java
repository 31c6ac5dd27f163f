/*
 * Shows a notification about a work, preferring locally downloaded data and falling back to the
 * API. When the captured status is ready, the work comes from DownloadManager along with the big
 * image and a reader intent. Otherwise the work is fetched with retrofit, the image comes from the
 * superclass and the intent opens the work page. Rendering through showWork runs on a new thread
 * in each path.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Status is captured once at construction from the assets DownloadManager and is not refreshed.
 */
public final class WorkNotification extends Notification {
    /**
     * Null when DownloadManager has no status for this id, which every ready check treats as not
     * ready.
     */
    final AssetProvider.Status status;

    public WorkNotification(Context ctx, String type, String id, String title) {
        super(ctx, type, id, title);
        this.status = DownloadManager.getInstance().getStatus(id);
    }

    private boolean isDownloaded() {
        final DownloadManager.Download download = DownloadManager.getInstance().getDownload(id);
        return download != null && download.downloaded;
    }

    private boolean hasCachedItem() {
        return DownloadManager.getInstance().getDownload(id) != null;
    }

    @Override
    protected boolean shouldShow() {
        // For example, type finish with a cached but not yet downloaded item shows, while any
        // other type with a cached item is hidden.
        return super.shouldShow() && (("finish".equals(type) && !isDownloaded()) || !hasCachedItem());
    }

    @Override
    protected void show(final Context ctx) {
        if (status != null && status.isReady()) {
            try {
                final Work work = DownloadManager.getInstance().getWork(id);
                if (work != null) {
                    showWorkInBackground(work);
                    return;
                }
            } catch (IOException e) {
                // A failed local load, like a null work, falls through to the API request below.
                Log.w("WorkNotification", "getItem: script provider load failed", e);
            }
        }
        ApiClientFactory.getApiClient(ctx).work(id).enqueue(new Callback<Work>() {
            @Override
            public void onFailure(Call<Work> call, Throwable throwable) {
                showError(throwable);
            }

            @Override
            public void onResponse(Call<Work> call, Response<Work> response) {
                // An unsuccessful or empty response shows nothing; only onFailure reports an
                // error.
                if (response.isSuccessful() && response.body() != null) {
                    showWorkInBackground(response.body());
                }
            }
        });
    }

    /**
     * showWork downloads the cover, so it runs on a thread of its own, never the main thread.
     */
    private void showWorkInBackground(final Work work) {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                showWork(work);
            }
        };
        thread.start();
    }

    @Override
    protected Bitmap downloadBigImage(final Item item) throws IOException {
        Bitmap bitmap = null;
        if (status != null && status.isReady()) {
            // The stream is closed by try-with-resources, and a null bitmap from decodeStream also
            // falls back to the superclass download.
            try (final InputStream is = DownloadManager.getInstance().openBigImage(id)) {
                bitmap = BitmapFactory.decodeStream(is);
            } catch (OutOfMemoryError e) {
                Log.w("WorkNotification", "downloadBigImage: out of memory error, fallback to item");
            }
        }
        return (bitmap != null ? bitmap : super.downloadBigImage(item));
    }

    @Override
    protected Intent buildWorkIntent(final Item item) {
        if (item == null) {
            return null;
        }
        // The cast requires the item to be a Work, or it throws ClassCastException.
        final Work work = (Work) item;
        if (status == null || !status.isReady()) {
            return NotificationIntents.factory.workIntent(context, id);
        }
        // Only a ready local copy opens the reader, passing the work's reading direction.
        return NotificationIntents.factory.readerIntent(context, id, work.rightToLeft);
    }

    @Override
    protected Intent buildSeriesIntent(final Item item) {
        if (item == null) {
            return null;
        }
        final Work work = (Work) item;
        // No series intent is built until the local copy is ready; after that, a work without a
        // series id links to its own work page.
        if (status == null || !status.isReady()) {
            return null;
        }
        final String seriesId = work.series == null ? null : work.series.id;
        if (seriesId == null || seriesId.isEmpty()) {
            return NotificationIntents.factory.workIntent(context, id);
        }
        return NotificationIntents.factory.seriesIntent(context, seriesId);
    }

    @Override
    protected String getChannelId() {
        // Channel id under which these notifications are posted.
        return "work";
    }
}
