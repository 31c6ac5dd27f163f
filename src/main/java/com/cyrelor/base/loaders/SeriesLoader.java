/*
 * Fetches one series by id through the API client and delivers a SeriesResult to the RequestLoader
 * base. fetch() enqueues the call. A usable response goes through deliverSeries, which links each
 * work back to its series and wraps it in a PurchaseItem. An HTTP error status or a transport
 * failure becomes an error-only result instead.
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.async.RequestLoader;

import java.util.LinkedList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SeriesLoader extends RequestLoader<SeriesLoader.SeriesResult> {
    /**
     * Holds either a series with its items and a null error, or only an error, so callers tell the
     * two apart by checking error.
     */
    public static final class SeriesResult {
        public final Series series;
        public final LinkedList<PurchaseItem> items;
        public final Throwable error;

        public SeriesResult(Series series, LinkedList<PurchaseItem> items) {
            this.series = series;
            this.items = items;
            this.error = null;
        }

        public SeriesResult(Throwable error) {
            this.series = null;
            this.items = null;
            this.error = error;
        }
    }

    private final String seriesId;

    public SeriesLoader(Context context, String seriesId) {
        super(context);
        this.seriesId = seriesId;
    }

    @Override
    protected void fetch() {
        ApiClient apiClient = ApiClientFactory.getApiClient(getContext());
        apiClient.series(seriesId).enqueue(new Callback<Series>() {
            @Override
            public void onResponse(Call<Series> call, Response<Series> response) {
                // Only a successful response with a body delivers a series; any other response,
                // like onFailure, delivers the error result.
                if (response.isSuccessful() && response.body() != null) {
                    deliverSeries(response.body());
                } else {
                    deliverResult(new SeriesResult(new HttpException(response)));
                }
            }

            @Override
            public void onFailure(Call<Series> call, Throwable t) {
                deliverResult(new SeriesResult(t));
            }
        });
    }

    private void deliverSeries(Series series) {
        Context context = getContext();
        LinkedList<PurchaseItem> items = new LinkedList<>();
        // Items keep the order of series.works and each gets its position as its index, so the
        // third work is built with i = 2.
        for (int i = 0, num = series.works.size(); i < num; ++i) {
            Work work = series.works.get(i);
            // Each work gets its back-link before it is wrapped, so every PurchaseItem sees the
            // series its work belongs to.
            work.series = series;
            items.add(new PurchaseItem(context, handler, i, work));
        }

        deliverResult(new SeriesResult(series, items));
    }
}
