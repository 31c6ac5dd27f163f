/*
 * Shows search results, or browse results, in a list fed by loader id 0. The query comes from
 * saved state or from the arguments, and setSearchView wires a SearchView whose submissions start
 * or refresh that loader. The SearchHost flag decides what onCreateLoader builds: a
 * CollectionLoader2 for the browse collection while search is enabled, or a SearchLoader
 * otherwise. A submit clears that flag, so a restart after browsing yields a SearchLoader.
 * onLoadFinished puts the rows for the current orientation into the adapter and picks the empty,
 * list or error view.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.SectionLayouts.Sections;

public class SearchFragment extends ListScreenFragment {
    private static final String TAG = "SearchFragment";

    /**
     * While isSearchEnabled returns true, onCreateLoader builds the browse collection loader
     * instead of a search; every submit sets the flag to false.
     */
    public interface SearchHost {
        void setSearchEnabled(boolean searchEnabled);
        boolean isSearchEnabled();
    }

    private SearchHost callbacks;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    private ItemAdapter adapter;
    private String query;
    /**
     * Holds a SearchLoader only after onCreateLoader has built one; while the browse loader is in
     * use it stays null, and a submit then goes through the LoaderManager.
     */
    private SearchLoader loader;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Saved state takes priority over the arguments, so a query submitted after creation
        // survives recreation.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        } else if (args != null) {
            query = args.getString("query");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createContentView(inflater, container, savedInstanceState, R.layout.fragment_browse);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty view shows until onCreateLoader switches to the loading view.
        showState(ViewState.EMPTY_LIST);
        final Activity activity = getActivity();
        adapter = new ItemAdapter(activity, false, false, new ItemAdapter.ItemClickListener() {
            @Override
            public void openItem(Item item, int currentPos, int listPos) {
                SearchFragment.this.openItem(item, currentPos, listPos);
            }
        });
        setListAdapter(adapter);
        listView.setRecyclerListener(adapter);

        final LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 is also used on submit, so a loader that already exists is reused or
        // restarted, never duplicated.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public Loader<Sections> onCreateLoader(int id, Bundle args) {
        // start search
        if(loadingView.getVisibility() != View.VISIBLE) {
            showState(ViewState.LOADING);
        }

        if (callbacks != null && callbacks.isSearchEnabled()) {
            return new CollectionLoader2(getActivity(), Application.settings.getBrowseCollectionId(),
                    Application.settings.getBrowseCollectionType());
        }

        // The loader is kept in a field so later submits can change its query and call forceLoad
        // without a restart.
        loader = new SearchLoader(getActivity(), query);
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Sections> loader) {
        // Clears the adapter's elements when the loader is reset.
        adapter.setElements(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onLoadFinished(Loader<Sections> loader, Sections result) {
        // grab the config state with orientation
        final boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if(result.error == null) {
            adapter.setElements(isPortrait ? result.primaryRows : result.secondaryRows);

            // Whether the list is empty is judged on primaryRows, even in landscape where
            // secondaryRows are shown.
            if(result.primaryRows.size() == 0) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(ViewState.LIST);
            }
        } else {
            showState(ViewState.ERROR);
        }

        // Focus leaves the search view only after results arrive in search mode, not after browse
        // results.
        if (searchView != null && callbacks != null && !callbacks.isSearchEnabled() ) {
            searchView.clearFocus();
        }
    }

    /**
     * Attaches the search view and runs a search for each submitted query.
     *
     * @param view the search view to attach
     */
    public void setSearchView(SearchView view) {
        // A null view or a fragment not yet added is ignored, since getActivity is needed for the
        // background colour below.
        if(view == null || !isAdded()) {
            return;
        }

        searchView = view;
        searchView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_text_search_bar_color));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i(TAG, "onQueryTextSubmit = " + query);

                SearchFragment.this.query = query;
                if (callbacks != null) {
                    callbacks.setSearchEnabled(false);
                }

                // After browsing, the loader field is null and loader 0 exists, so the loader is
                // restarted and onCreateLoader, with search now disabled, builds a SearchLoader
                // for the new query. On the next submit the field is set, so only setQuery and
                // forceLoad run.
                if (loader == null) {
                    LoaderManager loaderManager = getLoaderManager();

                    if(loaderManager.getLoader(0) == null) {
                        loaderManager.initLoader(0, null, SearchFragment.this);
                    } else {
                        loaderManager.restartLoader(0, null, SearchFragment.this);
                    }
                } else {
                    loader.setQuery(query);
                    loader.forceLoad();
                }

                showState(ViewState.LOADING);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.v(TAG, "onQueryTextChange = " + newText);
                // Returning false lets the SearchView handle text changes itself; only a submit
                // starts a search.
                return false;
            }
        });

        if (query != null) {
            // Passing true submits the restored query, which runs onQueryTextSubmit and repeats
            // the search.
            searchView.setQuery(query, true);
        }
    }

    @Override
    protected void openItem(Item item, int currentPos, int listPos) {
        super.openItem(item, currentPos, listPos);
        // Records the selected result's id and type after the base class has opened it.
        Analytics.getInstance().trackSearchResultSelected(item.id, item.type);
    }

    public void setSearchHost(SearchHost callbacks) {
        this.callbacks = callbacks;
    }
}
