/*
 * Runs a search request for CollectionLoader and passes back either the resulting collection or an
 * error. loadCollection sends the current query asynchronously, and the callback hands a usable
 * body to deliverCollection and anything else to deliverError. setQuery only replaces the stored
 * query, so the caller must start a new load for it to take effect.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Collection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * A simple loader to search for Works.
 */
public class SearchLoader extends CollectionLoader {
    /**
     * The query is read when the request is sent and again in the callbacks, so a setQuery before
     * the response arrives changes the query that analytics records.
     */
    private String query;

    public SearchLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    protected void loadCollection() {
        Context context = getContext();
        Call<Collection> call = ApiClientFactory.getApiClient(context).search(query);

        call.enqueue(new Callback<Collection>() {
            @Override
            public void onResponse(Call<Collection> call, Response<Collection> response) {
                // A successful response with a body is delivered; an unsuccessful one or one
                // without a body is delivered as an error.
                if(response.isSuccessful() && response.body() != null) {
                    deliverCollection(response.body(), false);
                    Analytics.getInstance().trackSearchSucceeded(query);
                } else {
                    deliverError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<Collection> call, Throwable t) {
                // The error is delivered before the failure is tracked, and the tracked message
                // may be null when the throwable has none.
                deliverError(t);
                Analytics.getInstance().trackSearchFailed(query, t.getLocalizedMessage());
            }
        });
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
