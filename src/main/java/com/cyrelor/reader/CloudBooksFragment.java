/*
 * Shows the user's purchased cloud items as a list, driving a CloudBooksLoader through the
 * LoaderManager and switching between loading, list, empty, error and signed-out views. Loads
 * start from refresh, which runs on resume, on each UserSession change while resumed, and when the
 * parent asks for it; onSortChanged restarts the same loader with a new sort type. onLoadFinished
 * fills the adapter, picks the visible view and asks the owning MyBooksFragment to update its
 * menu. A sort panel slides in from the toolbar's sort action, with a touch mask behind it that
 * closes the panel.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.reader.fragments.SortOptionsFragment;
import com.cyrelor.reader.interfaces.SortChangeListener;

import java.util.Observable;
import java.util.Observer;

public class CloudBooksFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<SectionLayouts.Sections>, Observer, SortChangeListener {

    private static final String TAG = CloudBooksFragment.class.getSimpleName();

    private ItemAdapter adapter;
    /**
     * Created on the thread that runs onActivityCreated, so UserSession notifications posted
     * through it run refresh on that thread.
     */
    private Handler handler;
    private View loadingView;
    private View errorView;
    private View emptyView;
    private View notLoggedInView;
    private ListView listView;
    private View sortOptionsView;
    /**
     * Current sort type, 0 for ascending and 1 for descending name order; passed to the loader
     * under "extra_sort_type".
     */
    private int sortType;
    /**
     * Owner set through setMyBooksFragment; while it is null, loads finish without a menu update.
     */
    private MyBooksFragment myBooksFragment;
    /**
     * Mask faded in together with the sort panel; any touch on it closes the panel and is
     * consumed.
     */
    private View clickMaskView;

    /**
     * Each state makes exactly one of the five content views visible in showState.
     */
    private enum LoadState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR,
        USER_NOT_LOGGED_IN,
    }

    /**
     * Shows the spinner first, then restarts loader 0 so a running load is discarded and
     * onCreateLoader builds a fresh CloudBooksLoader with the current sortType.
     */
    private void loadBooks() {
        showState(LoadState.LOADING);

        Bundle args = new Bundle();
        args.putInt("extra_sort_type", sortType);

        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler = new Handler();
        adapter = new ItemAdapter(getActivity(), false, true, new ItemAdapter.ItemClickListener() {
            @Override
            public void openItem(Item item, int row, int index) {
                CloudBooksFragment.this.openItem(item);
            }
        });

        this.setListAdapter(adapter);
        // listView is assigned in onCreateView, which runs before onActivityCreated, so it is set
        // by this point.
        listView.setRecyclerListener(adapter);

        // Setup the toolbar
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<SectionLayouts.Sections> onCreateLoader(int i, Bundle bundle) {
        // Shows the spinner for loads restarted from onSortChanged, which do not go through
        // showState.
        fadeView(loadingView, true);

        // A missing bundle or key falls back to 0, the ascending order.
        int sortType = 0;
        if (bundle != null) {
            sortType = bundle.getInt("extra_sort_type", 0);
        }

        return new CloudBooksLoader(getActivity(), sortType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_books_in_cloud, container, false);

        // Restores the sort type saved under the same key the loader uses; a fresh fragment starts
        // at 0.
        if (savedInstanceState != null) {
            sortType = savedInstanceState.getInt("extra_sort_type", 0);
        } else {
            sortType = 0;
        }

        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);

        listView = (ListView) view.findViewById(android.R.id.list);

        sortOptionsView = view.findViewById(R.id.sort_options_fragment);
        FragmentManager fm = getChildFragmentManager();
        // Looks the sort fragment up by tag first, so a child fragment manager that already holds
        // it does not get a second copy in the container.
        SortOptionsFragment sortOptionsFragment = (SortOptionsFragment) fm.findFragmentByTag("sort_fragment_id");
        if (sortOptionsFragment == null) {
            // create and add fragment
            fm.beginTransaction().add(R.id.sort_options_fragment, new SortOptionsFragment(),
                    "sort_fragment_id").commit();
        }

        clickMaskView = view.findViewById(R.id.click_mask);
        clickMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSortOptionsShown(false);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onLoaderReset(Loader<SectionLayouts.Sections> loader) {
        // Drops the adapter's rows when the loader is reset so it holds no data from a discarded
        // load.
        adapter.setElements(null);
    }

    @Override
    public void onLoadFinished(Loader<SectionLayouts.Sections> loader, SectionLayouts.Sections sections) {
        // Portrait shows primaryRows and any other orientation secondaryRows; the empty check
        // always looks at primaryRows, counting null as size 0.
        int orientation = getActivity().getResources().getConfiguration().orientation;

        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        if (sections.error == null) {
            adapter.setElements(isPortrait ? sections.primaryRows : sections.secondaryRows);
            if ((sections.primaryRows != null ? sections.primaryRows.size() : 0) == 0) {
                showState(LoadState.EMPTY_LIST);
            } else {
                showState(LoadState.LIST);
            }
        } else {
            // A non-null error shows the error view; the adapter keeps whatever rows it had
            // before.
            showState(LoadState.ERROR);
        }

        // The edit and sort menu items depend on the adapter's count, so the owner re-evaluates
        // them after every result.
        if (myBooksFragment != null) {
            myBooksFragment.updateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                setSortOptionsShown(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addObserver in onResume so session changes are observed only while resumed.
        UserSession.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserSession.getInstance(getActivity()).addObserver(this);
        // Reloads on every resume, picking up a login or logout that happened while paused.
        refresh();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observable may notify from any thread; posting moves refresh, which touches views and
        // the LoaderManager, onto the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    // Only name sorting is supported here: 0 is ascending, 1 is descending.
    @Override
    public void onSortChanged(int sortType) {
        LoaderManager loaderManager = getLoaderManager();
        Bundle loaderArgs = new Bundle();
        // Example: sortType 1 stores 1 and restarts the loader, so buildCollection sorts names
        // descending; 2, 3 and 4 log a warning and fall back to 0; any other value restarts
        // nothing but still closes the panel.
        switch (sortType) {
            case 0:
                loaderArgs.putInt("extra_sort_type", 0);
                this.sortType = 0;
                loaderManager.restartLoader(0, loaderArgs, this);
                break;

            case 1:
                loaderArgs.putInt("extra_sort_type", 1);
                this.sortType = 1;
                loaderManager.restartLoader(0, loaderArgs, this);
                break;

            case 2:
            case 3:
            case 4:
                Log.w(TAG, "Sort type not supported");
                loaderArgs.putInt("extra_sort_type", 0);
                this.sortType = 0;
                loaderManager.restartLoader(0, loaderArgs, this);
                break;
        }

        setSortOptionsShown(false);
    }

    private void openItem(Item item) {
        // The type is matched ignoring case; each known type opens its own activity, series and
        // works also record an analytics event, and an unrecognised type does nothing.
        if (item.type.equalsIgnoreCase("series")) {
            startActivity(SeriesActivity.createIntent(getActivity(), item.id));
            Analytics.getInstance().trackSeriesOpened(item.id);
        } else if (item.type.equalsIgnoreCase("work")) {
            startActivity(WorkActivity.createIntent(getActivity(), item.id));
            Analytics.getInstance().trackWorkOpened(item.id);
        } else if (item.type.equalsIgnoreCase("bundle")) {
            startActivity(BundleActivity.createIntent(getActivity(), item.id));
        }
    }

    /**
     * Does nothing while detached, since getActivity is null; signed-out users get the
     * not-logged-in view without a load being started.
     */
    public void refresh() {
        Activity act = getActivity();
        if (act != null) {
            if (UserSession.getInstance(act).isLoggedIn()) {
                loadBooks();
            } else {
                showState(LoadState.USER_NOT_LOGGED_IN);
            }
        }
    }

    public void setMyBooksFragment(MyBooksFragment myBooksFragment) {
        this.myBooksFragment = myBooksFragment;
    }

    /**
     * Fades every content view out before fading the chosen one in, so only one is visible
     * afterwards whatever the previous state was.
     */
    private void showState(LoadState state) {
        fadeView(loadingView, false);
        fadeView(errorView, false);
        fadeView(emptyView, false);
        fadeView(listView, false);
        fadeView(notLoggedInView, false);

        switch (state) {
            case LOADING:
                fadeView(loadingView, true);
                break;

            case LIST:
                fadeView(listView, true);
                break;

            case EMPTY_LIST:
                fadeView(emptyView, true);
                break;

            case ERROR:
                fadeView(errorView, true);
                break;

            case USER_NOT_LOGGED_IN:
                fadeView(notLoggedInView, true);
                break;
        }
    }

    private void fadeView(View v, boolean show) {
        // Every call plays the fade animation, even when the view already has the target
        // visibility.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), (show ? android.R.anim.fade_in : android.R.anim.fade_out));
        v.startAnimation(anim);
        v.setVisibility((show ? View.VISIBLE : View.GONE));
    }

    public void setSortOptionsShown(boolean show) {
        Activity act = getActivity();

        // Skips silently when detached or before onCreateView has found the panel.
        if (act != null && sortOptionsView != null) {
            fadeView(clickMaskView, show);

            // Returns when the panel is already in the requested state, so repeated calls do not
            // replay the slide; the mask fade above still runs each time.
            if ((!show && sortOptionsView.getVisibility() == View.GONE) ||
                    (show && sortOptionsView.getVisibility() == View.VISIBLE))
                return;

            int animId = show ? R.anim.slide_up : R.anim.slide_down;
            Animation anim = AnimationUtils.loadAnimation(act, animId);
            sortOptionsView.startAnimation(anim);
            sortOptionsView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
