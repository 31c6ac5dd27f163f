/*
 * Shows one series: a loader fetches the series and its PurchaseItem list by id, binds them to
 * SeriesFragmentView, and on success starts a second loader that asks in-app billing for SKU
 * details of paid, non-free works. Each PurchaseItem reports back through the ItemListener
 * callbacks here, which start purchases through the billing loader and show sign-up,
 * subscription-error and purchase-error dialogs. The sort and filter choices live in fields,
 * survive recreation through the instance state and go to the view on every bind. series and
 * purchaseItems are replaced together in applySeriesData and dropped together in clearData, and
 * the notification subscription follows onResume and onPause and is renewed after data arrives.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.TextUtils2;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.loaders.SeriesLoader;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationIntents;
import com.cyrelor.base.ui.DialogUtils;
import com.cyrelor.reader.ui.display.ScreenDimensions;
import com.cyrelor.reader.views.SeriesFragmentView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class SeriesFragment extends Fragment implements
        PurchaseItem.ItemListener, SeriesFragmentView.SortAndFilterListener {

    /**
     * Identifies the loader for the series data.
     */
    private static final int SERIES_LOADER = 0;

    private static final String LOG_TAG = "SeriesFragment";

    /**
     * Identifies the loader for the work IAB purchase state.
     */
    private static final int IAB_LOADER = 1;

    /**
     * Comes from newInstance's arguments or from saved state; it is the loader's input and the
     * fallback notification id.
     */
    public String seriesId;

    /**
     * Set together with purchaseItems in applySeriesData; null before the first load and after
     * clearData.
     */
    private Series series;

    private SeriesFragmentView fragmentView;

    private LinkedList<PurchaseItem> purchaseItems;

    /**
     * Defaults to 4 on first creation and is restored from saved state afterwards.
     */
    private int sortType;

    /**
     * Defaults to 0 on first creation and is restored from saved state afterwards.
     */
    private int filterType;

    /**
     * Called only after a successful series load, because onCreateLoader reads series.works.
     * initLoader reuses an existing loader with the same id, so a repeat call does not build a new
     * IabLoader.
     */
    private void loadIabInventory() {
        final LoaderManager manager = getLoaderManager();
        if (manager == null) {
            return;
        }

        manager.initLoader(IAB_LOADER, null, new LoaderManager.LoaderCallbacks<IabLoader.IabResult>() {

            @Override
            public void onLoadFinished(Loader<IabLoader.IabResult> loader,
                    IabLoader.IabResult result) {
                Log.v(LOG_TAG, "onIabLoadFinished: id=" + seriesId);

                // Process the result (if possible) and reset load-state.
                if (result.error == null) {
                    // Check each work to see if a purchase has been made.
                    for (PurchaseItem itemState : purchaseItems) {
                        for (String sku : itemState.work.skus) {
                            // Lowercasing with Locale.US keeps keys independent of the device
                            // locale, matching the lowercase keys looked up in skuDetails.
                            final String skuLower = sku.toLowerCase(Locale.US);
                            // Only SKUs the result contains are applied; an item whose SKUs are
                            // all missing keeps its previous state.
                            if (result.skuDetails.containsKey(skuLower)) {
                                itemState.setSkuDetails(skuLower, result.skuDetails.get(skuLower));
                            }
                        }
                    }
                } else {
                    // Reset purchase tracking.
                    for (PurchaseItem itemState : purchaseItems) {
                        // On a billing error every item is marked failed and one toast is shown
                        // for the whole series.
                        itemState.markIabFailed();
                    }

                    final Activity activity = getActivity();
                    Toast.makeText(activity, R.string.error_iab, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public Loader<IabLoader.IabResult> onCreateLoader(int id, Bundle args) {
                Log.v(LOG_TAG, "onCreateIabLoader: id=" + seriesId);

                // Collect the set of SKUs we want to query from IAB for this series (if any).
                final HashMap<String, HashSet<String>> skusByKey = new HashMap<>();
                // Free or unpaid works are never queried. Each queried work is keyed by
                // findSkuKey, works with no key are skipped, and if two works share a key the
                // later work's SKU set replaces the earlier one.
                for (Work work : series.works) {
                    if (work.paid && !work.isFree()) {
                        final String skuKey = IabLoader.findSkuKey(work.id, work.skus);
                        if (skuKey != null) {
                            skusByKey.put(skuKey, new HashSet<>(work.skus));
                        }
                    }
                }

                return new IabLoader(getActivity(), skusByKey);
            }

            @Override
            public void onLoaderReset(Loader<IabLoader.IabResult> loader) {
                Log.v(LOG_TAG, "onIabLoaderReset: id=" + seriesId);
            }
        });
    }

    /**
     * Before data arrives only seriesId is subscribed; once series is set, its id and each work id
     * are. Runs from onResume and after applySeriesData, while onPause unsubscribes.
     */
    private void subscribeToNotifications() {
        if (seriesId == null) {
            return;
        }

        final HashSet<String> idSet = new HashSet<>();
        if (series == null) {
            idSet.add(seriesId);
        } else {
            idSet.add(series.id);
            for (Work work : series.works) {
                idSet.add(work.id);
            }
        }

        // Register to receive notifications for the series OR any of its constituent works.
        NotificationIntents.getInstance().subscribe(getActivity(), idSet);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();
        // Saved state takes precedence over arguments. With neither, seriesId stays null and both
        // sort and filter keep the int default 0.
        if (savedInstanceState != null) {
            seriesId = savedInstanceState.getString("id");
            sortType = savedInstanceState.getInt("extra_sort_type", 4);
            filterType = savedInstanceState.getInt("extra_filter_type", 0);
        } else if (arguments != null) {
            seriesId = arguments.getString("id");
            sortType = 4;
            filterType = 0;
        }

        // Starts the series loader, or reconnects to the existing one after recreation.
        loadSeriesData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the view for this fragment and initialize the view-holder.
        View rootView = inflater.inflate(R.layout.fragment_series, container, false);
        fragmentView = (SeriesFragmentView) rootView.findViewById(R.id.series_fragment_view);

        // Done here because it needs the activity's window manager, which is available once the
        // fragment is attached.
        initDisplaySize();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fragmentView != null) {
            // The view is reset before clearData clears its item views and releases the purchase
            // listeners.
            fragmentView.reset();
        }

        clearData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with subscribeToNotifications in onResume so no subscription outlives the visible
        // fragment.
        NotificationIntents.getInstance().unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();

        subscribeToNotifications();
        // purchaseItems is null until the first load, so a resume before data arrives skips the
        // refresh and rebind.
        if (purchaseItems != null) {
            // Update the state of any statefuls.
            for (int i = 0; i < purchaseItems.size(); i++) {
                purchaseItems.get(i).refresh();
            }

            if (fragmentView != null) {
                // Rebinding passes the current sortType and filterType so the list keeps the
                // user's choices after resume.
                fragmentView.bind(this, series, purchaseItems, sortType, filterType);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onActivityCreated, or the restored fragment loses
        // its series and sort state.
        outState.putString("id", seriesId);
        outState.putInt("extra_sort_type", sortType);
        outState.putInt("extra_filter_type", filterType);
    }

    /**
     * The id goes into arguments rather than a field so a recreated fragment still finds it in
     * onActivityCreated.
     */
    public static SeriesFragment newInstance(String id) {
        SeriesFragment fragment = new SeriesFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each item's listener is released before the list is dropped, so old items stop calling back
     * into this fragment.
     */
    private void clearData() {
        if (fragmentView != null) {
            fragmentView.clearViews();
        }

        // Release the purchase state listeners.
        if (purchaseItems != null) {
            for (PurchaseItem state : purchaseItems) {
                state.release();
            }
        }

        series = null;
        purchaseItems = null;
    }

    private void loadSeriesData() {
        final LoaderManager manager = getLoaderManager();
        if (manager == null) {
            return;
        }

        manager.initLoader(SERIES_LOADER, null,
                new LoaderManager.LoaderCallbacks<SeriesLoader.SeriesResult>() {

                    @Override
                    public void onLoadFinished(Loader<SeriesLoader.SeriesResult> loader,
                            SeriesLoader.SeriesResult result) {
                        Log.v(LOG_TAG, "onDataLoadFinished: id=" + seriesId);

                        // Success applies the data and then starts billing, which needs
                        // series.works; an error only switches the view to ERROR and leaves
                        // current data in place.
                        if (result.error == null) {
                            applySeriesData(result);
                            loadIabInventory();
                        } else if (fragmentView != null) {
                            fragmentView.setViewState(SeriesFragmentView.ViewState.ERROR);
                        }
                    }

                    @Override
                    public Loader<SeriesLoader.SeriesResult> onCreateLoader(int id, Bundle args) {
                        Log.v(LOG_TAG, "onCreateDataLoader: id=" + seriesId);

                        // The loading state is set only if the view is not already loading.
                        if (fragmentView != null && !fragmentView.isLoading()) {
                            fragmentView.setViewState(SeriesFragmentView.ViewState.LOADING);
                        }

                        return new SeriesLoader(getActivity(), seriesId);
                    }

                    @Override
                    public void onLoaderReset(Loader<SeriesLoader.SeriesResult> loader) {
                        // Passing null clears all data and returns before any bind.
                        applySeriesData(null);
                    }
                });
    }

    /**
     * Applies the loaded series data to the view.
     */
    private void applySeriesData(SeriesLoader.SeriesResult result) {
        // Clearing first releases the previous items' listeners before the new items attach to
        // this fragment.
        clearData();

        this.series = result == null ? null : result.series;
        this.purchaseItems = result == null ? null : result.items;
        // nullSafe lets a null list iterate as empty, and null entries are skipped.
        for (PurchaseItem itemState : CollectionUtils.nullSafe(purchaseItems)) {
            if (itemState != null) {
                itemState.setListener(this);
            }
        }
        // With no series the view is not bound and no series-wide subscription is made.
        if (this.series == null) { return; }
        fragmentView.bind(this, this.series, purchaseItems, sortType, filterType);
        subscribeToNotifications();
    }

    /**
     * Initializes the globally available display size (if necessary).
     */
    private void initDisplaySize() {
        // The ScreenDimensions singleton is filled once from the first fragment that has an
        // activity; later calls do nothing.
        final ScreenDimensions dimensions = ScreenDimensions.getInstance();
        if (!dimensions.isInitialized() && getActivity() != null) {
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            dimensions.init(getResources(), size.x, size.y);
        }
    }

    @SuppressLint("CommitTransaction")
    private void showSignUpDialog(final Activity activity) {
        CharSequence title = getText(R.string.sign_up_title);
        CharSequence message = getText(R.string.sign_up_message);
        CharSequence positiveText = getText(R.string.sign_up_positive);
        CharSequence negativeText = getText(R.string.sign_up_negative);
        CharSequence laterText = getText(R.string.sign_up_later);

        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(activity,
                R.style.Theme_Cyrelor_Dialog);
        final Analytics analytics = Analytics.getInstance();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        analytics.setSeriesId(seriesId);
        AlertDialog dialog = new AlertDialog.Builder(themeWrapper)
                .setTitle(TextUtils2.formatTitle(title))
                .setMessage(TextUtils2.formatText(message))
                .setPositiveButton(TextUtils2.formatText(positiveText),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                                dialog.dismiss();
                                getChildFragmentManager().beginTransaction().addToBackStack(null);
                                Intent intent = new Intent(getActivity(), AccountActivity.class)
                                        .putExtra(
                                                "extra_account_intent",
                                                "extra_signin");
                                startActivity(intent);
                                analytics.signUpAccepted();
                            }
                        })
                .setNegativeButton(TextUtils2.formatText(negativeText),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                                dialog.dismiss();
                                analytics.signUpDeclined();
                            }
                        })
                .setNeutralButton(TextUtils2.formatText(laterText),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                analytics.signUpLater();
                            }
                        })
                .setCancelable(false).create();
        dialog.show();
        // Styling runs after show(), once the dialog has been shown.
        DialogUtils.styleDialog(themeWrapper, dialog);
    }

    @Override
    public void setFilterType(int filterType) {
        this.filterType = filterType;
        // The filter rebuilds the list in editors order, so the chosen sort is applied again.
        fragmentView.sortItems(sortType);
    }

    @Override
    public void setSortType(int sortType) {
        // Only stores the value; the next bind or filter change applies it.
        this.sortType = sortType;
    }

    @Override
    public void onWorkChanged(Work work) {
        // Nothing to do.
    }

    /**
     * Returns when there is no activity or the user is logged in. Otherwise the dialog appears
     * only if the preference still allows it and the static Application.signUpPrompted flag is
     * unset, and the flag is set first so repeated calls show one dialog.
     */
    @Override
    public void showSignUpIfNeeded(String workId) {
        final Activity activity = getActivity();
        final UserSession mgr = UserSession.getInstance(activity);
        if (activity == null || mgr.isLoggedIn()) {
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                "ok_to_show_sign_up", true) && !Application.signUpPrompted) {
            Application.signUpPrompted = true;
            showSignUpDialog(activity);
        }
    }

    /**
     * Fails through the callback when the billing loader has not been created, as happens before a
     * successful series load; otherwise the work's id, SKUs and free flag go to
     * IabLoader.purchase.
     */
    @Override
    public void onPurchaseRequested(PurchaseItem item, PurchaseCallback callback) {
        final Item work = item.work;
        Log.i(LOG_TAG, "onPurchase: work.id=" + work.id);

        // Make sure we have a IAB client.
        final IabLoader iabLoader = (IabLoader) getLoaderManager().<IabLoader.IabResult>getLoader(IAB_LOADER);
        if (iabLoader == null) {
            callback.onPurchaseFailed();
            return;
        }

        final boolean isFree = work.isFree();
        iabLoader.purchase(getActivity(), work.id, work.skus, callback, isFree);
    }

    @Override
    public void showSubscriptionError(final Work work, final int notificationId) {
        // Skips the dialog when the fragment is no longer added to an activity.
        if (!isAdded()) {
            return;
        }

        final Context context = getActivity();
        if (context != null) {
            final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
                    R.style.Theme_Cyrelor_Dialog);
            final AlertDialog error = new AlertDialog.Builder(themeWrapper)
                    .setTitle(context.getString(R.string.error_download, work.name))
                    .setMessage(context.getString(R.string.error_subscription, notificationId))
                    .setPositiveButton(context.getString(R.string.remove_button_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The remove button opens a DrawerActivity titled with the
                                    // drawer_my_books string and sets its extra_start_tab extra.
                                    final Intent bookShelf = DrawerActivity.createIntent(context,
                                            null, null, getString(R.string.drawer_my_books),
                                            12, true);
                                    bookShelf.putExtra("extra_start_tab", 2);
                                    context.startActivity(bookShelf);
                                }
                            })
                    .setNegativeButton(context.getString(R.string.dismiss_button_label),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();

            error.show();
        }
    }

    @Override
    public void showPurchaseError(final Work work) {
        // Show the dialog on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(getString(R.string.error_purchase, work.name))
                        .setPositiveButton(getString(R.string.ok_label), null).create().show();
            }
        });
    }

    /**
     * False when there is no view; otherwise returns whatever closeSheets reports.
     */
    public boolean isViewShown()
    {
        return fragmentView != null && fragmentView.closeSheets();
    }
}
