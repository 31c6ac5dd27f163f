/*
 * Loads one piece of catalog content for the reader screen by calling one of three API endpoints,
 * chosen by contentType, and hands the outcome to the inherited CollectionLoader delivery methods.
 * Each request is enqueued asynchronously, and its callback delivers exactly one result: a
 * collection, a built bundle layout, or an error. A category response is wrapped in a Collection
 * so it follows the same delivery path as a collection response. A contentType that matches none
 * of the three cases sends no request and delivers nothing.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ItemBundle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class CollectionLoader2 extends CollectionLoader {
    /**
     * Identifier of the requested item, passed unchanged to whichever endpoint contentType
     * selects.
     */
    final String contentId;
    /**
     * Must be "category", "collection" or "bundle" for anything to load; it is compared by exact,
     * case-sensitive string equality.
     */
    final String contentType;
    
    public CollectionLoader2(Context context, String contentId, String contentType) {
        super(context);

        this.contentId = contentId;
        this.contentType = contentType;
    }

    @Override
    protected void loadCollection() {
        // A string switch throws NullPointerException when contentType is null; any other
        // unmatched value falls through with no request.
        switch(contentType) {
            case "category":
                ApiClientFactory.getApiClient(getContext()).category(contentId).enqueue(new Callback<Category>() {
                    @Override
                    public void onResponse(Call<Category> call, Response<Category> response) {
                        // An unsuccessful status or empty body delivers an error, as transport
                        // failures do.
                        if (response.isSuccessful() && response.body() != null) {
                            // The Category body is converted through the Collection constructor,
                            // so callers of deliverCollection see the same type for both
                            // endpoints.
                            deliverCollection(new Collection(response.body()), false);
                        } else {
                            deliverError(new HttpException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<Category> call, Throwable t) {
                        // Transport failures are logged under the shared "CollectionLoader" tag
                        // before the error is delivered.
                        Log.e("CollectionLoader", "category error = " + t.getMessage());
                        deliverError(t);
                    }
                });
                break;
            case "collection":
                ApiClientFactory.getApiClient(getContext()).collection(contentId).enqueue(new Callback<Collection>() {
                    @Override
                    public void onResponse(Call<Collection> call, Response<Collection> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            deliverCollection(response.body(), false);
                        } else {
                            deliverError(new HttpException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<Collection> call, Throwable t) {
                        Log.e("CollectionLoader", "collection error = " + t.getMessage());
                        deliverError(t);
                    }
                });
                break;
            case "bundle":
                ApiClientFactory.getApiClient(getContext()).bundle(contentId).enqueue(new Callback<ItemBundle>() {
                    @Override
                    public void onResponse(Call<ItemBundle> call, Response<ItemBundle> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Only bundles are built with cached true; categories and
                            // collections pass false.
                            deliverBundle(response.body(), true);
                        } else {
                            deliverError(new HttpException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<ItemBundle> call, Throwable t) {
                        // Bundle failures are delivered without logging, unlike the other two
                        // branches.
                        deliverError(t);
                    }
                });
                break;
        }
    }

    /**
     * The bundle is not delivered as-is; it is turned into section layouts first, so subclasses
     * can override this to change how bundles are presented.
     */
    protected void deliverBundle(ItemBundle bundle, boolean cached) {
        // Sections are built with the handler inherited from CollectionLoader and delivered as the
        // loader result.
        deliverResult(SectionLayouts.buildBundleSections(getContext(), handler, bundle, cached));
    }
}
