/*
 * Fetches the signed-in user's purchased items from the API and turns them into sections for
 * CloudBooksFragment. loadCollection enqueues an asynchronous Retrofit call and reports through
 * deliverResult or deliverError from its callbacks; a signed-out session yields an empty section
 * set without any request. buildCollection sorts the series, works and bundles lists by name in
 * the direction given by sortType and wraps each non-empty one in a Category.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.user.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudBooksLoader extends CollectionLoader {

    private static final String TAG = CloudBooksLoader.class.getSimpleName();

    /**
     * 1 sorts names descending; every other value sorts ascending.
     */
    private int sortType;

    public CloudBooksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    protected void loadCollection() {
        // Obtaining the list of purchased items
        UserSession session = UserSession.getInstance(getContext());
        if (session.isLoggedIn()) {
            Call<Map<String, List<Item>>> cloudPurchased = ApiClientFactory.getApiClient(getContext()).cloudPurchased();
            cloudPurchased.enqueue(new Callback<Map<String, List<Item>>>() {
                @Override
                public void onResponse(Call<Map<String, List<Item>>> call, Response<Map<String, List<Item>>> response) {
                    // A successful response holding an empty map and a signed-out user both
                    // produce buildSections(null, true), so the fragment shows its empty state
                    // rather than an error.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().isEmpty()) {
                            deliverResult(SectionLayouts.buildSections(null, true));
                        } else {
                            deliverResult(SectionLayouts.buildSections(buildCollection(response.body()), true));
                        }
                    } else {
                        // A non-success status or a missing body is reported as an HttpException
                        // carrying the response.
                        deliverError(new retrofit2.HttpException(response));
                    }
                }

                @Override
                public void onFailure(Call<Map<String, List<Item>>> call, Throwable error) {
                    Log.i(TAG, "error = " + error.getMessage());
                    deliverError(error);
                }
            });
        } else {
            deliverResult(SectionLayouts.buildSections(null, true));
        }
    }

    /**
     * Reads only the "series", "works" and "bundles" keys; other keys are ignored, and a missing
     * key behaves like an empty list.
     */
    private Collection buildCollection(Map<String, List<Item>> itemsMap) {
        final List<Item> series = itemsMap.get("series");
        final List<Item> works = itemsMap.get("works");
        final List<Item> bundles = itemsMap.get("bundles");

        Comparator<Item> itemComparator;
        // Names compare ignoring case: "beta" and "Alpha" come out as Alpha, beta ascending and
        // beta, Alpha descending.
        if (sortType == 1) {
            // descending
            itemComparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
                }
            };
        } else {
            // ascending
            itemComparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
                }
            };
        }

        if (series != null && series.size() > 0) {
            // Sorts the response's own lists in place before their items are copied into
            // categories.
            Collections.sort(series, itemComparator);
        }

        if (works != null && works.size() > 0) {
            Collections.sort(works, itemComparator);
        }

        if (bundles != null && !bundles.isEmpty()) {
            Collections.sort(bundles, itemComparator);
        }

        Collection collection = new Collection();
        // Sections are added in a fixed order, series, then single-issue works, then bundles, each
        // titled from a string resource and skipped when empty.
        collection.sections = new LinkedList<Category>();

        if (series != null && series.size() > 0) {
            Category seriesCategory = new Category();
            seriesCategory.id = "my_books_in_cloud_series";
            seriesCategory.name = getContext().getString(R.string.work_section_series);
            seriesCategory.objects = new ArrayList<Item>();

            for (int index = 0; index < series.size(); index++) {
                Item item = series.get(index);
                seriesCategory.objects.add(item);
            }

            collection.sections.add(seriesCategory);
        }

        if (works != null && works.size() > 0) {
            Category worksCategory = new Category();
            worksCategory.id = "my_books_in_cloud_single_issue_works";
            worksCategory.name = getContext().getString(R.string.single_issue_label);
            worksCategory.objects = new ArrayList<Item>();

            for (int index = 0; index < works.size(); index++) {
                Item item = works.get(index);
                worksCategory.objects.add(item);
            }

            collection.sections.add(worksCategory);
        }

        if (bundles != null && !bundles.isEmpty()) {
            Category bundlesCategory = new Category();
            bundlesCategory.id = "my_books_in_cloud_bundles";
            bundlesCategory.name = getContext().getString(R.string.bundles_label);
            bundlesCategory.objects = new ArrayList<Item>();

            for (int index = 0; index < bundles.size(); index++) {
                Item item = bundles.get(index);
                bundlesCategory.objects.add(item);
            }

            collection.sections.add(bundlesCategory);
        }

        if (collection.sections.size() == 0) {
            // Returns null rather than an empty collection, for example for a map holding only
            // unknown keys, matching the null passed for an empty response.
            return null;
        }

        return collection;
    }
}
