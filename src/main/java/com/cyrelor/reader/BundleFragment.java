/*
 * Shows a bundle's contents as a list with a purchase header and drives the purchase of that
 * bundle. Loader 0 fetches the bundle's sections through CollectionLoader2. When they arrive,
 * onLoadFinished fills the adapter, takes the bundle's PurchaseHelper, binds the header and only
 * then starts loader 1, an IabLoader that fetches details for the bundle's SKUs. Purchases the
 * helper requests go back through that same loader 1, so a purchase can only proceed once
 * inventory loading has been started. The id and type come from saved state or the arguments, and
 * the id keys a notification subscription while the fragment is resumed.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.PurchaseHelper;
import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.core.util.TextUtils2;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.notifications.NotificationIntents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class BundleFragment extends ListScreenFragment
        implements PurchaseHelper.PurchaseListener {

    private static final String TAG = BundleFragment.class.getSimpleName();

    /**
     * Bundle id and type handed to CollectionLoader2; either may be null if neither saved state
     * nor arguments hold it.
     */
    private String extraId;
    private String extraType;
    private ItemAdapter adapter;
    private BundleItemHeaderView headerView;
    /**
     * Assigned only by a successful section load; the IAB callbacks and onPurchaseRequested read
     * it, which is why the inventory loader starts after the assignment.
     */
    private PurchaseHelper purchaseHelper;
    private ItemBundle itemBundle;
    /**
     * The hosting activity, cast in onViewCreated; it receives the bundle's cover map once the
     * bundle is loaded.
     */
    private ParamsListener paramsListener;

    /**
     * Uses the same keys that onSaveInstanceState writes, so onActivityCreated reads either bundle
     * the same way.
     */
    public static BundleFragment newInstance(String id, String type) {
        BundleFragment fragment = new BundleFragment();
        Bundle args = new Bundle();
        args.putString("extra_id", id);
        args.putString("extra_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment keeps the values it last
        // saved rather than its launch values.
        Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();

        if (b != null) {
            extraId = b.getString("extra_id");
            extraType = b.getString("extra_type");
        }

        // init collection loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<SectionLayouts.Sections> onCreateLoader(int id, Bundle args) {
        // Switches to the loading state only if it is not already showing.
        if (loadingView.getVisibility() != View.VISIBLE) {
            showState(ViewState.LOADING);
        }

        return new CollectionLoader2(getActivity(), extraId, extraType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.createContentView(inflater, container, savedInstanceState,
                R.layout.fragment_browse);
    }

    @Override
    public void onLoaderReset(Loader<SectionLayouts.Sections> loader) {
        // Drops the rows so the list no longer holds the reset loader's data.
        adapter.setElements(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the subscribe in onResume, so this bundle's notifications are followed only
        // while the fragment is resumed.
        NotificationIntents.getInstance().unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no id there is nothing to subscribe to; the set holds just the bundle id.
        if (extraId != null) {
            NotificationIntents.getInstance().subscribe(getActivity(), java.util.Collections.singleton(extraId));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("extra_id", extraId);
        outState.putString("extra_type", extraType);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The host activity must implement ParamsListener, otherwise this cast throws
        // ClassCastException.
        paramsListener = (ParamsListener) getActivity();

        // add header view
        headerView = (BundleItemHeaderView)
                inflater.inflate(R.layout.fragment_bundle_item_header, null);
        // The header is added before setListAdapter because older ListView versions reject headers
        // added after an adapter is set.
        listView.addHeaderView(headerView);

        adapter = new ItemAdapter(activity, false, true, new ItemAdapter.ItemClickListener() {
            @Override
            public void openItem(Item item, int row, int position) {
                BundleFragment.this.openItem(item, row, position);
            }
        });
        setListAdapter(adapter);
        listView.setRecyclerListener(adapter);
    }

    @Override
    public void onLoadFinished(Loader<SectionLayouts.Sections> loader, SectionLayouts.Sections data) {
        // Portrait shows primaryRows and other orientations secondaryRows, but the empty check
        // below always counts primaryRows.
        boolean isPortrait = getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        if (data.error == null) {
            adapter.setElements(isPortrait ? data.primaryRows : data.secondaryRows);
            // A successful load here is expected to be a BundleSections; the cast throws for any
            // other type.
            SectionLayouts.BundleSections sections = (SectionLayouts.BundleSections) data;

            purchaseHelper = sections.handler;
            purchaseHelper.setListener(this);
            itemBundle = sections.bundle;

            headerView.bind(itemBundle, sections.handler);
            paramsListener.onParams(itemBundle.cover);

            // Must follow the assignments of purchaseHelper and itemBundle, since the IAB loader
            // callbacks read both.
            loadIabInventory();

            final Activity activity = getActivity();
            if (activity == null) {
                showState(ViewState.ERROR);
            } else {
                Item collection = sections.bundle;
                activity.setTitle(TextUtils2.orEmpty(collection != null ? collection.name : null));

                // A null row list counts as zero and shows the empty state.
                int collectionSize = sections.primaryRows != null ? sections.primaryRows.size() : 0;
                if (collectionSize == 0) {
                    showState(ViewState.EMPTY_LIST);
                } else {
                    showState(ViewState.LIST);
                }
            }
        } else {
            showState(ViewState.ERROR);
        }
    }

    private void loadIabInventory() {
        final LoaderManager loaderManager = getLoaderManager();
        if (loaderManager == null) {
            return;
        }

        // Id 1 is the loader that onPurchaseRequested looks up; initLoader reuses an existing
        // loader with this id instead of creating another, so a repeated section load does not
        // restart the inventory query.
        loaderManager.initLoader(1, null, new LoaderManager.LoaderCallbacks<IabLoader.IabResult>() {
            @Override
            public Loader<IabLoader.IabResult> onCreateLoader(int id, Bundle args) {
                Log.v(TAG, "onCreateIabLoader: id = " + id);
                // Maps the lowercased bundle SKU to the set of all the bundle's SKUs, lowercased
                // with Locale.US so keys do not vary with the device locale; for example skus
                // "Pack_A" and "Pack_B" with findSkuKey returning "Pack_A" give {"pack_a":
                // {"pack_a", "pack_b"}}.
                HashMap<String, HashSet<String>> requestedItems = new HashMap<>();

                // Only a paid, non-free bundle requests inventory. Otherwise the map stays empty,
                // and it also stays empty when findSkuKey returns null.
                if (itemBundle.paid && !itemBundle.isFree()) {
                    String bundleSku = IabLoader.findSkuKey(itemBundle.id, itemBundle.skus);
                    if (bundleSku != null) {
                        HashSet<String> iabList = new HashSet<>();
                        for (String sku : itemBundle.skus) {
                            iabList.add(sku.toLowerCase(Locale.US));
                        }
                        requestedItems.put(bundleSku.toLowerCase(Locale.US), iabList);
                    }
                }

                return new IabLoader(getActivity(), requestedItems);
            }

            @Override
            public void onLoadFinished(Loader<IabLoader.IabResult> loader, IabLoader.IabResult data) {
                Log.v(TAG, "onIabLoadFinished: id=" + extraId);

                if (data.error == null) {
                    // Each SKU is lowercased the same way as the request keys, so the lookups in
                    // data.skuDetails match. SKUs missing from skuDetails are left unchanged.
                    for (String sku : purchaseHelper.work.skus) {
                        String id = sku.toLowerCase(Locale.US);
                        if (data.skuDetails != null && data.skuDetails.containsKey(id)) {
                            purchaseHelper.setSkuDetails(id, data.skuDetails.get(id));
                        }
                    }
                } else {
                    // On error, the helper is marked failed before the user is told, so the buy
                    // button is disabled.
                    purchaseHelper.markIabFailed();
                    Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<IabLoader.IabResult> loader) {
                Log.d(TAG, "onIabLoaderReset: id=" + extraId);
            }
        });
    }

    @Override
    public void onPurchaseRequested(PurchaseHelper helper, PurchaseCallback callback) {
        Item work = purchaseHelper.work;
        Log.d(TAG, "onPurchase: work.id=" + work.id);

        LoaderManager loaderManager = getLoaderManager();
        // Looks up the inventory loader started by loadIabInventory; if none exists the purchase
        // fails at once through the callback.
        IabLoader loader = (IabLoader) loaderManager.<IabLoader.IabResult>getLoader(1);
        if (loader == null) {
            callback.onPurchaseFailed();
        } else {
            // Uses the helper's work item for the id and SKUs, and passes whether that item is
            // free.
            loader.purchase(getActivity(), work.id, work.skus, callback, work.isFree());
        }
    }

    @Override
    public void showAlreadyOwnedDialog() {
        // Wraps the activity in the dialog theme so the builder styles the dialog with it.
        Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_Cyrelor_Dialog);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.bundle_owned_title)
                .setMessage(R.string.bundle_owned_message)
                .setPositiveButton(R.string.ok_label, null)
                .create();
        alertDialog.show();
    }

    @Override
    public void showPurchaseError(Item bundle) {
        // The bundle's name is formatted into the error_purchase message.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error_iab))
                .setMessage(getString(R.string.error_purchase, bundle.name))
                .setPositiveButton(getString(R.string.ok_label), null)
                .create().show();
    }

    /**
     * Implemented by the hosting activity to receive the loaded bundle's cover map.
     */
    public interface ParamsListener {
        void onParams(Map<String, String> params);
    }
}
