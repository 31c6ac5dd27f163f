/*
 * Builds the series screen inside a coordinator layout. bind() clears earlier content and fills a
 * vertical content column with a header, a description, a section header, the work recycler and an
 * empty view. It then wires the sort and filter bottom sheets and their touch-catching mask, and
 * applies the starting filter and sort. The full item list stays in items, while displayedItems
 * holds the filtered and sorted subset that both the list and grid adapters show. Radio group
 * changes and header buttons route back here, update displayedItems and report the chosen type to
 * the fragment callback. setViewState swaps among the loading, content and error views, and
 * onMeasure narrows and centers the content column.
 */
package com.cyrelor.reader.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.core.util.ListUtils;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.store.model.Ownership;
import com.cyrelor.reader.SeriesFragment;
import com.cyrelor.reader.adapters.WorkGridAdapter;
import com.cyrelor.reader.adapters.WorkListAdapter;
import com.cyrelor.reader.listeners.SheetListener;
import com.cyrelor.reader.interfaces.SortChangeListener;
import com.cyrelor.reader.ui.tasks.CoverLoadTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

/**
 * SeriesFragmentView is container view for SeriesFragment it wraps whole content. Using this class
 * builds visual part of the screen and controls visibility state of views like list view, grid view,
 * sheets and error holder.
 *
 * It receives user actions from buttons that place on the {@link SeriesEpisodeSectionHeaderView}
 * and redirect them to the SeriesFragment using {@link SortAndFilterListener}.
 * It also manage visual part of sort and filter sheets
 * and selection state and user actions for them. {@link #fadeInMask()} and {@link #fadeOutMask()}
 * show and hide the click mask behind the sheets.
 *
 */
public class SeriesFragmentView extends CoordinatorLayout implements SeriesEpisodeSectionHeaderView.SheetButtonListener,
        SortChangeListener, SheetListener {
    public static final String TAG = SeriesFragmentView.class.getSimpleName();

    // sheets background mask
    private View clickMask;
    // error fail views
    private View errorView;
    // loading progress views
    private View loadingView;
    /**
     * Vertical column that bind fills with child views. It is found on the first bind and emptied
     * by clearViews, so it is null until bind runs.
     */
    private LinearLayout contentLayout;
    // section header with view mode, sort and filter buttons
    private SeriesEpisodeSectionHeaderView episodeSectionHeader;
    private RadioGroup sortRadioGroup;
    private RadioGroup filterRadioGroup;
    /**
     * Both adapters are built over displayedItems and get it again through setWorks after every
     * filter or sort. Only one is attached to the recycler at a time, chosen by setViewMode.
     */
    private WorkListAdapter listAdapter;
    private WorkGridAdapter gridAdapter;
    
    // single list of items which are displayed
    private LinkedList<PurchaseItem> displayedItems;
    // list of comic work items
    private LinkedList<PurchaseItem> items;

    /**
     * The fragment passed to bind. It receives the sort or filter type only after the list here
     * has already been changed.
     */
    private SortAndFilterListener sortAndFilterListener;
    // represent selected filter option user can choose from. values are show all, show owned, show on device
    private int selectedFilter;

    // sheet views
    private BottomSheetBehavior sortSheetBehavior;
    private BottomSheetBehavior filterSheetBehavior;
    private NestedScrollView sortSheet;
    private NestedScrollView filterSheet;

    // describes visual states of this view. three states are loading, content and error
        public enum ViewState {
            LOADING, CONTENT, ERROR
        }

    /**
     * Inflated anew on each bind, so setViewMode always works on the current instance.
     */
    private SeriesRecyclerView recyclerView;
    private ImageView coverView;
    private SeriesHeaderView headerView;
    private SeriesDescriptionView descriptionView;
    private final Resources resources;
    /**
     * Layout params of contentLayout, kept so onMeasure can rewrite the width. They stay null
     * until the first bind, which keeps onMeasure from touching contentLayout earlier.
     */
    private FrameLayout.LayoutParams contentLayoutParams;
    /**
     * Runs the delayed cover task. It is replaced on each scheduleCoverLoad and cancelled by
     * reset.
     */
    private Timer timer;

    /**
     * Contract to provide actions and updates of sort and filter functionality.
     * Implemented by SeriesFragment and fires when user changed one of the sort of filter type.
     */
    public interface SortAndFilterListener {
        /**
         * Sort types as mapped in the sort radio listener: 0 A to Z, 1 Z to A, 2 newest release
         * first, 3 oldest release first, 4 the editors option.
         */
        void setSortType(int sortBy);
        /**
         * Filter types as mapped in the filter radio listener: 0 all, 1 owned, 2 on device.
         */
        void setFilterType(int filterBy);
    }

    // fades out the click mask when a sheet gets collapsed or hidden
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        // Shared by both sheets, so collapsing or hiding either one, whether by the mask, a radio
        // choice or a drag, fades the mask out.
        @Override public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                fadeOutMask();
            }
        }

        @Override public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    public SeriesFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // we are handling two list, one for original list of items and one for displayed list to provide sort and filter functionality
        displayedItems = new LinkedList<>();

        // Cached once here and read by onMeasure and the radio listeners.
        resources = getResources();
    }

    /**
     * The loading and error views are found at once, since the error may come before any bind.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        loadingView = findViewById(R.id.loading);
        errorView = findViewById(R.id.series_error_view);
    }

    private void fadeInMask() {
        // Fades the mask from transparent to opaque in 250 ms. Visibility is set at animation
        // start because the mask is GONE while no sheet is open, and a GONE view would not show
        // the fade.
        ObjectAnimator maskAnimation = ObjectAnimator.ofFloat(clickMask, "alpha", 0f, 1f);

        maskAnimation.setDuration(250);
        maskAnimation.addListener(new AnimatorListenerAdapter() {

            @Override public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                clickMask.setVisibility(View.VISIBLE);
            }
        });

        maskAnimation.start();
    }

    private void setViewMode(final int mode) {
        // Grid mode lays out three columns.
        final int numberOfColumns = 3;
        final Context context = getContext();

        // the layout manager swap is posted to run on a later pass of the message loop

        new Handler().post(new Runnable() {
            @Override public void run() {
                // Falls back to the top when no layout manager exists yet, which is the case on
                // the first call after bind inflates a fresh recycler.
                int scrollToIndex = 0;
                // applying new layout manager to recycler view after list or grid option is selected by user.

                if (recyclerView.getLayoutManager() != null) {
                    // The cast also holds in grid mode, since GridLayoutManager extends
                    // LinearLayoutManager. The first fully visible position is carried over so the
                    // user stays near the same item after switching.
                    scrollToIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                }

                // Mode 0 is list and 1 is grid; any other value leaves the recycler unchanged.
                switch (mode) {
                    case 0: {
                        RecyclerView.LayoutManager rvLayoutManager =
                                new LinearLayoutManager(context);
                        rvLayoutManager.setAutoMeasureEnabled(true);
                        recyclerView.setLayoutManager(rvLayoutManager);
                        recyclerView.setAdapter(listAdapter);
                        recyclerView.scrollToPosition(scrollToIndex);
                        break;
                    }
                    case 1: {
                        RecyclerView.LayoutManager rvLayoutManager =
                                new GridLayoutManager(context, numberOfColumns);
                        rvLayoutManager.setAutoMeasureEnabled(true);
                        recyclerView.setLayoutManager(rvLayoutManager);
                        recyclerView.setAdapter(gridAdapter);
                        recyclerView.scrollToPosition(scrollToIndex);
                        break;
                    }
                }
            }
        });
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Skipped until bind has stored the content layout params.
        if (contentLayoutParams != null && resources != null) {
            int orientation = resources.getConfiguration().orientation;
            // Content width is the larger of 80% of the parent and either 480 px in landscape or
            // the full parent width in portrait. Portrait 1080 gives max(1080, 864) = 1080 with
            // margin 0. Landscape 1920 gives max(480, 1536) = 1536 with margin (1920 - 1536) / 2 =
            // 192. Landscape 500 gives max(480, 400) = 480 with margin 10.
            int contentWidth = (int) Math.max(orientation == Configuration.ORIENTATION_LANDSCAPE ? 480 : parentWidth, parentWidth * 0.8f);
            int leftMargin = (parentWidth - contentWidth) / 2;

            // adjusting layout width to given parent width and adjusting left margin to center it on the screen

            contentLayoutParams.width = contentWidth;
            contentLayout.setLayoutParams(contentLayoutParams);
            contentLayout.setX(leftMargin);
        }
        // The params change before the superclass measures, so the new width is used in this same
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * animateVisibility skips null views, so before the first bind only the loading and error
     * views respond.
     */
    public void setViewState(ViewState state) {
        // hide all content view holders then show one that current state corresponds to.
        animateVisibility(loadingView, false);
        animateVisibility(errorView, false);
        animateVisibility(contentLayout, false);

        switch (state) {
            case LOADING:
                animateVisibility(loadingView, true);
                break;
            case CONTENT:
                animateVisibility(contentLayout, true);
                break;
            case ERROR:
                animateVisibility(errorView, true);
                break;
            default:
                break;
        }
    }

    private void fadeOutMask() {
        // Mirror of fadeInMask. The mask turns GONE only when the 250 ms fade ends, so it stays
        // visible and keeps taking touches during the fade.
        ObjectAnimator maskAnimation = ObjectAnimator.ofFloat(clickMask, "alpha", 1f, 0f);

        maskAnimation.setDuration(250);
        maskAnimation.addListener(new AnimatorListenerAdapter() {

            @Override public void onAnimationEnd(Animator animation) {
                clickMask.setVisibility(View.GONE);
            }
        });

        maskAnimation.start();
    }

    @Override public void openSortSheet() {
        // opening sort picker sheet on user action. firstly filter sheet will be collapsed then sort sheet will be expanded.
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Both behaviors exist only after bind, so this must not be called before it.
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Tells accessibility services that the opened sheet took focus.
        sortSheet.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        fadeInMask();
    }

    /**
     * Rebuilds displayedItems from items in their source order, so any earlier sort is not kept;
     * requires bind to have set items and both adapters. With A owned, B not owned and C without
     * ownership data, type 1 leaves [A], because a null ownership counts as not owned.
     */
    public void applyFilter(int filterType) {
        // filter records based on user selection
        displayedItems.clear();
        // update filter that user selected
        selectedFilter = filterType;

        switch (filterType) {
            case 0:
                // show everything on the list. just copy list of all items without applying any filter
                displayedItems.addAll(items);
                break;

            case 1:
                // show only items user owns on the list.
                LinkedList<PurchaseItem> copy = ListUtils.copy(items);

                for (PurchaseItem item : copy) {
                    Ownership ownership = item.getOwnership();

                    if (ownership != null && ownership.isOwned()) {
                        displayedItems.add(item);
                    }
                }
                break;

            case 2:
                // show only items which are downloaded on the device
                LinkedList<PurchaseItem> itemsCopy = ListUtils.copy(items);

                for (PurchaseItem item : itemsCopy) {
                    // Only items whose asset status is complete count as on the device; every
                    // other status is left out.
                    if (item.status == AssetProvider.Status.complete) {
                        displayedItems.add(item);
                    }
                }
                break;
            default:
                // An unknown type shows the full list, but the unknown value stays in
                // selectedFilter and sort type 4 reuses it.
                Log.d(TAG, "Unknown filter type");
                // by default add all items
                displayedItems.addAll(items);
                break;
        }

        // Both adapters are refreshed although only one is attached, so a later view mode switch
        // shows the same list.
        gridAdapter.setWorks(displayedItems);
        listAdapter.setWorks(displayedItems);
    }

    public boolean closeSheets() {
        // The behaviors are set in bind, so this returns false before the first bind.
        if (filterSheetBehavior == null || sortSheetBehavior == null) {
            return false;
        }

        // Returns true only if at least one sheet was expanded. Both are then collapsed, and the
        // shared callback fades out the mask.
        if (filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            return true;
        }

        return false;
    }

    /**
     * Counts as loading while the loading view shows.
     */
    public boolean isLoading() {
        // A null loading view, as before inflation finishes, also counts as loading.
        return loadingView == null || loadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Removes every child of contentLayout, including the recycler and empty view. It also drops
     * the three inflated views so the next bind inflates new ones.
     */
    public void clearViews() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }

        if (headerView != null) {
            headerView.clear();
            headerView = null;
        }

        if (descriptionView != null) {
            descriptionView.clear();
            descriptionView = null;
        }

        if (episodeSectionHeader != null) {
            episodeSectionHeader.clear();
            episodeSectionHeader = null;
        }
    }

    /**
     * Also cancels a pending cover load, so its timer thread ends when the screen is destroyed.
     */
    public void reset() {
        clearViews();
        if (headerView != null) {
            headerView.clear();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void bind(SeriesFragment callback, final Series series, LinkedList<PurchaseItem> items,
                                            int defaultSort, int defaultFilter) {
        // Runs first, even when the arguments turn out null, so a repeated bind never adds a
        // second set of child views to contentLayout.
        reset();
        final Context context = getContext();

        // On a null argument the old content is already gone, but the view state is left as it
        // was.
        if (series == null || items == null || callback == null) {
            // nothing to show without series, items and callback
            return;
        }

        // contentLayout, the cover view and the layout params are looked up only once, because
        // clearViews empties contentLayout but keeps the reference.
        if (contentLayout == null) {
            // init varialbles from layout with the first time bind call.
            contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
            coverView = (ImageView) findViewById(R.id.cover);
            contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        // cover image urls of the series
        Map<String, String> cover = series.cover;

        if (cover != null) {
            String coverUrl = ImageUrls.pick(cover, 1.7777777910232544, 640.0);

            // The cover is loaded by a delayed task rather than right away. With no cover map no
            // task is scheduled, and reset has already cancelled any earlier one.
            scheduleCoverLoad(coverUrl);
        }

        // Children are added in a fixed order: series header, description, section header, then
        // the recycler with the empty view below it.
        headerView = (SeriesHeaderView) inflater.inflate(R.layout.view_series_header, contentLayout, false);
        headerView.bind(series);
        contentLayout.addView(headerView);

        descriptionView = (SeriesDescriptionView) inflater.inflate(R.layout.view_series_description, contentLayout, false);
        descriptionView.bind(series);
        contentLayout.addView(descriptionView);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored view mode: 0 list, 1 grid, defaulting to list.
        int defaultViewMode = sharedPrefs.getInt("SeriesViewMode", 0);

        FrameLayout emptyView = (FrameLayout) inflater.inflate(R.layout.view_empty_recycler_state, contentLayout, false);
        recyclerView = (SeriesRecyclerView) inflater.inflate(R.layout.view_work_recycler_view, contentLayout, false);
        recyclerView.setHasFixedSize(true);
        // SeriesRecyclerView shows this empty view in place of itself whenever its attached
        // adapter reports zero items.
        recyclerView.setEmptyView(emptyView);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        this.sortAndFilterListener = callback;

        // init displayed list of items that allows to sort and filter items.
        this.items = items;
        // The caller's list is kept by reference as items and is only read here. displayedItems is
        // the working list that filters and sorts change.
        displayedItems.clear();
        displayedItems.addAll(items);

        listAdapter = new WorkListAdapter(context, displayedItems);
        gridAdapter = new WorkGridAdapter(context, displayedItems);

        // header view contains series segment and sort fiter buttons
        episodeSectionHeader = (SeriesEpisodeSectionHeaderView) inflater.inflate(R.layout.view_series_episode_section_header, contentLayout, false);

        episodeSectionHeader.setMode(defaultViewMode);
        episodeSectionHeader.setModeListener(new SeriesEpisodeSectionHeaderView.ModeListener() {

            @Override public void onModeChanged(int mode) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                // Only a real change is stored, applied and tracked, so picking the current mode
                // again does nothing.
                if (sp.getInt("SeriesViewMode", 0) != mode) {
                    sp.edit().putInt("SeriesViewMode", mode).apply();
                    setViewMode(mode);

                    // send user segment action. list or grid.
                    String selectionMode = mode == 0 ? "list" : "grid";
                    // Any mode other than 0 is reported as grid.
                    Analytics.getInstance().trackSeriesViewMode(series.id, selectionMode);
                }
            }
        });

        episodeSectionHeader.setSortAndFilterListener(this);
        contentLayout.addView(episodeSectionHeader);

        // Shown before the layout manager is set, which setViewMode posts to a later pass anyway.
        setViewState(ViewState.CONTENT);

        // When list mode is forced, the stored preference is left unchanged.
        if (Application.settings.isListModeOnly()) {
            // view mode is fixed to the list
            setViewMode(0);
        } else {
            setViewMode(defaultViewMode);
        }

        contentLayout.addView(recyclerView);
        contentLayout.addView(emptyView);

        sortSheet = (NestedScrollView) findViewById(R.id.bottom_sort_sheet);
        // BottomSheetBehavior.from throws if the sheet's layout params carry no
        // BottomSheetBehavior, so the sheet must be a child of this coordinator with that
        // behavior.
        sortSheetBehavior = BottomSheetBehavior.from(sortSheet);
        sortSheetBehavior.setBottomSheetCallback(bottomSheetCallback);

        filterSheet = (NestedScrollView) findViewById(R.id.bottom_sheet_filter);
        filterSheetBehavior = BottomSheetBehavior.from(filterSheet);
        filterSheetBehavior.setBottomSheetCallback(bottomSheetCallback);

        clickMask = findViewById(R.id.click_mask);

        // The mask consumes every touch by returning true, so content under an open sheet gets
        // none. A down or move collapses whichever sheet is expanded, and the sheet callback then
        // fades the mask out.
        clickMask.setOnTouchListener(new OnTouchListener() {

            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        if (filterSheetBehavior != null && filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }

                        if (sortSheetBehavior != null && sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                }

                return true;
            }
        });

        sortRadioGroup = (RadioGroup) findViewById(R.id.sorting_radio_group);
        sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The sort button icon is tinted for every choice, and only the editors option
                // clears it below. This listener uses index 1 for the sort button and the filter
                // listener uses 2.
                episodeSectionHeader.setIconColorFilter(1);
                // update button content for accessibility
                String contentDescription = "";
                if (resources != null) {
                    contentDescription = resources.getString(R.string.sort_by_label);
                } else {
                    return;
                }

                // Each case sorts the list first and then tells the fragment the type. An id not
                // listed sorts nothing but still sets the generic sort label and collapses the
                // sheet.
                switch (checkedId) {
                    case R.id.checkBox_a_to_z: {
                        sortItems(0);
                        contentDescription = resources.getString(R.string.sort_by_a_to_z_description);
                        sortAndFilterListener.setSortType(0);
                        break;
                    }

                    case R.id.checkBox_release_new_first: {
                        sortItems(2);
                        contentDescription = resources.getString(R.string.sort_by_release_new_first_description);
                        sortAndFilterListener.setSortType(2);
                        break;
                    }

                    case R.id.checkBox_release_old_first: {
                        sortItems(3);
                        contentDescription = resources.getString(R.string.sort_by_release_old_first_description);
                        sortAndFilterListener.setSortType(3);
                        break;
                    }

                    case R.id.checkBox_editors: {
                        sortItems(4);
                        episodeSectionHeader.clearIconColorFilter(1);
                        contentDescription = resources.getString(R.string.sort_by_label);
                        sortAndFilterListener.setSortType(4);
                        break;
                    }

                    case R.id.checkBox_z_to_a: {
                        sortItems(1);
                        contentDescription = resources.getString(R.string.sort_by_z_to_a_description);
                        sortAndFilterListener.setSortType(1);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                episodeSectionHeader.setButtonContentDescription(1, contentDescription);
                // Collapsing fires the shared sheet callback, which fades the mask out.
                sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        filterRadioGroup = (RadioGroup)findViewById(R.id.filtering_radio_group);
        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The filter icon is tinted for owned and on-device, and show all clears it.
                episodeSectionHeader.setIconColorFilter(2);
                String contentDescription = "";
                if (resources != null) {
                    contentDescription = resources.getString(R.string.filter_label);
                } else {
                    return;
                }

                // An id not listed leaves the list as it was but still sets the generic filter
                // label and collapses the sheet.
                switch (checkedId) {
                    case R.id.filter_show_all: {
                        applyFilter(0);
                        episodeSectionHeader.clearIconColorFilter(2);
                        contentDescription = resources.getString(R.string.filter_label);
                        sortAndFilterListener.setFilterType(0);
                        break;
                    }

                    case R.id.filter_show_owned: {
                        applyFilter(1);
                        contentDescription = resources.getString(R.string.filter_show_owned_description);
                        sortAndFilterListener.setFilterType(1);
                        break;
                    }

                    case R.id.filter_on_device: {
                        applyFilter(2);
                        contentDescription = resources.getString(R.string.filter_on_device_description);
                        sortAndFilterListener.setFilterType(2);
                        break;
                    }
                }

                episodeSectionHeader.setButtonContentDescription(2, contentDescription);
                filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Runs last because it needs both radio groups and their listeners in place.
        applyFilterAndSort(defaultFilter, defaultSort);
    }

    /**
     * Filters before sorting because sortItems orders displayedItems, the filtered list. The
     * check() calls that follow fire the listeners set in bind whenever the checked button
     * changes. That runs applyFilter or sortItems again and reports the type to the fragment.
     */
    private void applyFilterAndSort(int defaultFilter, int defaultSort) {
        applyFilter(defaultFilter);
        sortItems(defaultSort);

        switch (defaultFilter) {
            case 1:
                filterRadioGroup.check(R.id.filter_show_owned);
                break;
            case 2:
                filterRadioGroup.check(R.id.filter_on_device);
                break;
            case 0:
            // Any unknown filter checks show all, matching the full list applyFilter produced for
            // it.
            default:
                filterRadioGroup.check(R.id.filter_show_all);
        }

        switch (defaultSort) {
            case 0:
                sortRadioGroup.check(R.id.checkBox_a_to_z);
                break;
            case 4:
                sortRadioGroup.check(R.id.checkBox_editors);
                break;
            case 1:
                sortRadioGroup.check(R.id.checkBox_z_to_a);
                break;
            case 2:
                sortRadioGroup.check(R.id.checkBox_release_new_first);
                break;
            case 3:
                sortRadioGroup.check(R.id.checkBox_release_old_first);
                break;
            // An unknown sort type checks the editors option. If that changes the checked button,
            // its listener runs sortItems(4), which restores source order after sortItems left the
            // list unsorted.
            default:
                sortRadioGroup.check(R.id.checkBox_editors);
                break;
        }
    }

    /**
     * Any pending task is cancelled first so at most one cover task waits. A cancelled Timer
     * cannot take new tasks, hence a new Timer each time. The task runs on the Timer's own
     * background thread after 500 ms.
     */
    private void scheduleCoverLoad(String url) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new CoverLoadTask(getContext(), coverView, url), 500);
    }

    /**
     * Fades a view in or out and sets its final visibility at once. Nothing happens for a null
     * view, for hiding a view already GONE, or for showing one already VISIBLE. An INVISIBLE view
     * being hidden still plays the fade-out and ends as GONE.
     */
    private void animateVisibility(View view, boolean show) {
        if (view == null) {
            return;
        }

        if (show || view.getVisibility() != View.GONE) {
            if (show && view.getVisibility() == View.VISIBLE) {
                // already visible, nothing to animate
                return;
            }

            int animationId = show ? android.R.anim.fade_in : android.R.anim.fade_out;
            Animation anim = AnimationUtils.loadAnimation(getContext(), animationId);

            view.startAnimation(anim);
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same as openSortSheet with the two sheets' roles swapped, and it likewise needs the
     * behaviors set in bind.
     */
    @Override public void openFilterSheet() {
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        filterSheet.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        fadeInMask();
    }

    /**
     * Reorders the list without changing the radio selection or notifying the fragment.
     */
    @Override public void onSortChanged(int sortType) {
        sortItems(sortType);
    }

    /**
     * Sorts displayedItems in place. Collections.sort is stable, so items with equal keys keep
     * their current relative order. Any other sortBy leaves the order untouched but still
     * refreshes both adapters.
     */
    public void sortItems(int sortBy) {
        switch (sortBy) {
            case 0:
                // sort items based on their name and rewrite them in to displayed items list.
                Collections.sort(displayedItems, new Comparator<PurchaseItem>() {
                    public int compare(PurchaseItem left, PurchaseItem right) {
                        // Ascending by sortableName with case counted, so uppercase sorts before
                        // lowercase, e.g. "Zeta" before "alpha".
                        return left.work.sortableName.compareTo(right.work.sortableName);
                    }
                });
                break;

            case 1:
                Collections.sort(displayedItems, new Comparator<PurchaseItem>() {
                    public int compare(PurchaseItem left, PurchaseItem right) {
                        // Descending by sortableName, ignoring case; the operands are swapped to
                        // reverse the order.
                        return right.work.sortableName.compareToIgnoreCase(left.work.sortableName);
                    }
                });
                break;

            case 2:
                Collections.sort(displayedItems, new Comparator<PurchaseItem>() {
                    public int compare(PurchaseItem left, PurchaseItem right) {
                        // Newest release first by swapping operands; case 3 uses the same key
                        // ascending.
                        return right.work.released.compareTo(left.work.released);
                    }
                });
                break;
            case 3:
                Collections.sort(displayedItems, new Comparator<PurchaseItem>() {
                    public int compare(PurchaseItem left, PurchaseItem right) {
                        return left.work.released.compareTo(right.work.released);
                    }
                });
                break;
            case 4:
                // Restores the source order of items, then filters again with the last selected
                // filter. applyFilter rebuilds displayedItems and pushes it to both adapters
                // itself.
                displayedItems.clear();
                displayedItems.addAll(items);
                // reapply filter after items are ordered
                applyFilter(selectedFilter);
                break;
        }

        gridAdapter.setWorks(displayedItems);
        listAdapter.setWorks(displayedItems);
    }
}
