/*
 * Fetches one work by id and delivers a WorkResult to the RequestLoader base. A usable response
 * yields the work plus a PurchaseItem built from it, while an HTTP error status, a missing body or
 * a transport failure yields an error-only result.
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.async.RequestLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class WorkLoader extends RequestLoader<WorkLoader.WorkResult> {
    /**
     * Either work and item are set with error null, or only error is set.
     */
    public static final class WorkResult {
        public final Work work;
        public final PurchaseItem item;
        public final Throwable error;

        public WorkResult(Work work, PurchaseItem item) {
            this.work = work;
            this.item = item;
            this.error = null;
        }

        public WorkResult(Throwable error) {
            this.work = null;
            this.item = null;
            this.error = error;
        }
    }
    private final String workId;

    public WorkLoader(Context context, String workId) {
        super(context);
        this.workId = workId;
    }

    @Override
    protected void fetch() {
        ApiClient apiClient = ApiClientFactory.getApiClient(getContext());
        apiClient.work(workId).enqueue(new Callback<Work>() {
            @Override
            public void onResponse(Call<Work> call, Response<Work> response) {
                // A successful status with a null body counts as an error, so a delivered work is
                // never null.
                if (response.isSuccessful() && response.body() != null) {
                    // The single item always gets index 0, the position a series list gives its
                    // first work.
                    PurchaseItem item = new PurchaseItem(getContext(), handler, 0, response.body());
                    deliverResult(new WorkResult(response.body(), item));
                } else {
                    // HttpException wraps the whole response, so callers can read its status code
                    // from the error.
                    deliverResult(new WorkResult(new HttpException(response)));
                }
            }

            @Override
            public void onFailure(Call<Work> call, Throwable t) {
                deliverResult(new WorkResult(t));
            }
        });
    }
}
