package com.cyrelor.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.fragments.SortOptionsFragment;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.LinkedList;

/**
 * Base of the My Books lists built from downloaded works (on device, subscription library): the
 * state views, a grid of GroupingView rows built from the loader's rows, the sort pane with its
 * click mask, and edit mode, in which each tile's remove control deletes the download. Subclasses
 * run loader 0 and must be SortChangeListeners, since the sort pane is their child.
 */
public abstract class BaseListFragment extends Fragment implements LoaderManager.LoaderCallbacks<SectionLayouts.Sections> {

    protected ViewGroup gridContainer;
    protected View contentView;
    protected View clickMaskView;
    protected View sortOptionsView;
    GridAdapter adapter;

    private View loadingView;
    private View errorView;
    private View emptyView;
    private View notLoggedInView;
    private MyBooksFragment myBooksFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Edit and Sort items of the parent's menu reach the tab shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_books_list, container, false);
        gridContainer = (ViewGroup) view.findViewById(R.id.grid);
        contentView = view.findViewById(R.id.content);
        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);
        clickMaskView = view.findViewById(R.id.click_mask);
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);
        adapter = new GridAdapter();

        FragmentManager fm = getChildFragmentManager();
        // A recreated view keeps the sort options fragment it already has.
        if (fm.findFragmentByTag("sort_fragment_id") == null) {
            fm.beginTransaction().add(R.id.sort_options_fragment, new SortOptionsFragment(),
                    "sort_fragment_id").commit();
        }
        return view;
    }

    /**
     * Portrait shows primaryRows, other orientations secondaryRows. Lets the parent show or hide
     * Edit and Sort to match.
     */
    @Override
    public void onLoadFinished(Loader<SectionLayouts.Sections> loader, SectionLayouts.Sections sections) {
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (sections.error == null) {
            adapter.setRows(isPortrait ? sections.primaryRows : sections.secondaryRows);
            showState(adapter.getCount() == 0 ? ListState.EMPTY_LIST : ListState.LIST);
        } else {
            adapter.setRows(null);
            showState(ListState.ERROR);
        }
        if (myBooksFragment != null) {
            myBooksFragment.updateOptionsMenu();
        }
    }

    protected void showProgress() {
        showState(ListState.LOADING);
    }

    /**
     * Exactly one of the content and the state views is visible afterwards.
     */
    protected void showState(ListState state) {
        loadingView.setVisibility(state == ListState.LOADING ? View.VISIBLE : View.GONE);
        contentView.setVisibility(state == ListState.LIST ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == ListState.EMPTY_LIST ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == ListState.ERROR ? View.VISIBLE : View.GONE);
        notLoggedInView.setVisibility(state == ListState.USER_NOT_LOGGED_IN ? View.VISIBLE : View.GONE);
    }

    /**
     * Enters or leaves edit mode. The tiles' remove control follows in the caller's updateEditing;
     * MyBooksFragment only leaves it for an empty list, which has no tiles.
     */
    public void setEditing(boolean editing) {
        if (EditMode.isEditing() != editing) {
            EditMode.toggleEditing();
        }
    }

    /**
     * The slide only runs when the pane's visibility changes.
     */
    public void setSortOptionsShown(boolean show) {
        Activity act = getActivity();
        if (act != null && sortOptionsView != null) {
            clickMaskView.setVisibility(show ? View.VISIBLE : View.GONE);
            if ((sortOptionsView.getVisibility() == View.VISIBLE) == show) {
                return;
            }
            sortOptionsView.startAnimation(AnimationUtils.loadAnimation(act, show ? R.anim.slide_up : R.anim.slide_down));
            sortOptionsView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setMyBooksFragment(MyBooksFragment myBooksFragment) {
        this.myBooksFragment = myBooksFragment;
    }

    /**
     * A tap opens a work in the reader and a series on its page. Removing deletes the downloads
     * (every work of a series) and the tile, then reloads the list.
     */
    private final GroupingItemView.Listener tileListener = new GroupingItemView.Listener() {
        @Override
        public void onOpen(Item item) {
            if (item instanceof Work) {
                startActivity(ReaderActivity.createIntent(getActivity(), item.id, ((Work) item).rightToLeft));
            } else {
                startActivity(SeriesActivity.createIntent(getActivity(), item.id));
            }
        }

        @Override
        public void onRemove(GroupingItemView view, Item item) {
            if (item instanceof Series) {
                for (Work work : ((Series) item).works) {
                    DownloadManager.getInstance().remove(work.id);
                }
            } else {
                DownloadManager.getInstance().remove(item.id);
            }
            ((ViewGroup) view.getParent()).removeView(view);
            Loader<SectionLayouts.Sections> loader = getLoaderManager().getLoader(0);
            if (loader != null) {
                loader.onContentChanged();
            }
        }
    };

    /**
     * Holds the loader's rows and builds the grid from them: a header for each named section and a
     * GroupingView of tiles for each row of slots.
     */
    class GridAdapter {
        private LinkedList<CollectionLoader.ListItem> rows;

        void setRows(LinkedList<CollectionLoader.ListItem> rows) {
            this.rows = rows;
            gridContainer.removeAllViews();
            for (int i = 0; i < getCount(); i++) {
                gridContainer.addView(getView(i, gridContainer));
            }
        }

        public int getCount() {
            return rows == null ? 0 : rows.size();
        }

        View getView(int position, ViewGroup parent) {
            CollectionLoader.ListItem row = rows.get(position);
            if (row instanceof CollectionLoader.SectionHeader) {
                TextView header = new TextView(parent.getContext());
                header.setText(((CollectionLoader.SectionHeader) row).name);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setPadding(16, 24, 16, 8);
                return header;
            }
            GroupingView group = new GroupingView(parent.getContext());
            for (AbstractSlot slot : (CollectionLoader.SlotList) row) {
                GroupingItemView tile = new GroupingItemView(parent.getContext());
                tile.bind(((Slot) slot).item, slot.width, slot.ratio, tileListener);
                tile.setEditing(EditMode.isEditing());
                group.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, slot.width));
            }
            return group;
        }
    }
}
