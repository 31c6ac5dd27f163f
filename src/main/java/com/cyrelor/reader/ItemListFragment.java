/*
 * Shows a collection as a list, but only after a subscription check returns no error.
 * onActivityCreated builds the adapter, restores id, type, title and the drawer flag, and starts
 * loader 1, a SubscriptionLoader. A null result starts loader 0 with this fragment as its
 * callbacks, loading rows through CollectionLoader2, while a non-null result is logged and shows
 * the error state. The id also keys a notification subscription held from onResume to onPause.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.loaders.SubscriptionLoader;
import com.cyrelor.base.core.util.TextUtils2;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.notifications.NotificationIntents;

public class ItemListFragment extends ListScreenFragment {

    public static final String TAG = ItemListFragment.class.getName();

    private String id;
    private String type;
    private String title;
    private Boolean isFromDrawer;
    private ItemAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        adapter = new ItemAdapter(activity, false, true, new ItemAdapter.ItemClickListener() {
            @Override
            public void openItem(Item item, int row, int position) {
                ItemListFragment.this.openItem(item, row, position);
            }
        });

        setListAdapter(adapter);
        // The adapter also receives the list's row recycling events.
        listView.setRecyclerListener(adapter);

        Bundle b = getArguments();
        // Saved state takes precedence over the arguments; both use the keys written by
        // newInstance and onSaveInstanceState.
        if (savedInstanceState != null) {
            id = savedInstanceState.getString("id");
            type = savedInstanceState.getString("type");
            title = savedInstanceState.getString("title");
            isFromDrawer = savedInstanceState.getBoolean("isFromDrawer");
        } else if (b != null) {
            id = b.getString("id");
            type = b.getString("type");
            title = b.getString("title");
            isFromDrawer = b.getBoolean("isFromDrawer");
        }

        final LoaderManager loaderManager = getLoaderManager();
        // Captured because inside the anonymous callbacks this refers to the callbacks object, not
        // the fragment.
        final ItemListFragment listFragment = this;
        loaderManager.initLoader(1, null, new LoaderManager.LoaderCallbacks<IabLoader.IabResult>() {
            @Override
            public Loader<IabLoader.IabResult> onCreateLoader(int id, Bundle args) {
                if (loadingView.getVisibility() != View.VISIBLE) {
                    showState(ViewState.LOADING);
                }

                return new SubscriptionLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<IabLoader.IabResult> loader,
                    IabLoader.IabResult data) {
                // Only a null result lets the collection load start, and its callbacks are this
                // fragment's own onCreateLoader, onLoadFinished and onLoaderReset.
                if (data == null) {
                    loaderManager.initLoader(0, null, listFragment);
                } else {
                    Log.w(TAG, data.error);
                    showState(ViewState.ERROR);
                }
            }

            @Override
            public void onLoaderReset(Loader<IabLoader.IabResult> loader) {
                // Resetting the subscription loader also clears the list rows.
                adapter.setElements(null);
            }
        });

        // An empty title gets no menu resources (-1 for both), while any other title gets the
        // browse menus.
        if (title.isEmpty()) {
            configureToolbar(new MenuItemData(-1, -1, title, isFromDrawer));
        } else {
            configureToolbar(new MenuItemData(R.menu.browse, R.menu.browse_debug, title, isFromDrawer));
        }
    }

    @Override
    public Loader<SectionLayouts.Sections> onCreateLoader(int id, Bundle args) {
        // this.id is needed because the parameter id, the loader id, shadows the field.
        return new CollectionLoader2(getActivity(), this.id, type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.createContentView(inflater, container, savedInstanceState, R.layout.fragment_browse);
    }

    @Override
    public void onLoaderReset(Loader<SectionLayouts.Sections> loader) {
        adapter.setElements(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationIntents.getInstance().unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes only when an id is known; onPause undoes it.
        if (id != null) {
            NotificationIntents.getInstance().subscribe(getActivity(), java.util.Collections.singleton(id));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("id", id);
        outState.putString("type", type);
        outState.putString("title", title);
        outState.putBoolean("isFromDrawer", isFromDrawer);
        super.onSaveInstanceState(outState);
    }

    public static ItemListFragment newInstance(String id, String type, String title, Boolean isFromDrawer) {
        ItemListFragment fragment = new ItemListFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        args.putString("title", title);
        args.putBoolean("isFromDrawer", isFromDrawer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLoadFinished(Loader<SectionLayouts.Sections> loader, SectionLayouts.Sections data) {
        boolean isPortrait = getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        if (data.error == null) {
            // Portrait shows primaryRows and other orientations secondaryRows; on error the method
            // returns before the title or list state is touched.
            adapter.setElements(isPortrait ? data.primaryRows : data.secondaryRows);
        } else {
            showState(ViewState.ERROR);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            showState(ViewState.ERROR);
        } else {
            Item collection = data.collection;
            activity.setTitle(TextUtils2.orEmpty(collection != null ? collection.name : null));

            // Emptiness is judged from primaryRows in every orientation, with a null list counting
            // as zero.
            int collectionSize = data.primaryRows != null ? data.primaryRows.size() : 0;
            if (collectionSize == 0) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(ViewState.LIST);
            }
        }
    }
}
