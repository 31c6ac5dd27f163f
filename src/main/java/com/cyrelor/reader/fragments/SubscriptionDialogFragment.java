/*
 * Dialog that lists subscription products from Play Billing and shows one of three states:
 * loading, the list, or an error. Loading needs both the views and a ready billing connection, and
 * these can arrive in either order. onCreateView starts loading if the connection came first, and
 * onBillingSetupFinished starts it if the views already exist. Loading builds the adapter and a
 * BillingController tied to the parent fragment, then queries SKU details for the controller's
 * subscription ids. The list then shows either only the subscriptions the user already holds or
 * every offered subscription.
 */
package com.cyrelor.reader.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.graphicpop.reader.asia.R;
import com.cyrelor.reader.adapters.SkuListAdapter;
import com.cyrelor.reader.billing.BillingConnection;
import com.cyrelor.reader.billing.BillingContract;
import com.cyrelor.reader.billing.BillingController;
import com.cyrelor.reader.models.SkuItem;
import com.cyrelor.reader.views.SectionSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionDialogFragment extends DialogFragment
{
    static final String TAG = SubscriptionDialogFragment.class.getName();

    private RecyclerView recyclerView;
    private SkuListAdapter adapter;
    private View loadingView;
    private View errorView;
    private BillingConnection billingConnection;
    private BillingController billingController;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        errorView = view.findViewById(R.id.subscription_error);
        recyclerView = (RecyclerView) view.findViewById(R.id.subscription_list);
        loadingView = view.findViewById(R.id.subscription_loading);

        // A connection stored earlier by onBillingSetupFinished means loading was only waiting for
        // these views.
        if (billingConnection != null)
        {
            startLoading();
        }
        return view;
    }


    /**
     * True when the billing client answers the subscriptions feature check with response code 0,
     * the OK code; querySkus uses it to decide whether to look up the user's current
     * subscriptions.
     */
    private boolean isSubscriptionListEmpty()
    {
        return billingConnection.getBillingClient().isFeatureSupported("subscriptions").getResponseCode() == 0;
    }

    private void startLoading()
    {
        // The loading state is shown before the asynchronous query; the response callback later
        // switches to the list or to the error state.
        showState(0);
        querySkuDetails2();
    }
    
    /**
     * Creates the adapter and the billing controller, then queries the
     * subscription SKU details asynchronously.
     */
    private void querySkuDetails2()
    {
        final long start = System.currentTimeMillis();
        Log.d(TAG,"querySkuDetails() got subscriptions and inApp SKU details lists for: " + (System.currentTimeMillis() - start) + "ms");
        // Returns before making any adapter or controller if the fragment has no activity or the
        // activity is finishing.
        if ( (getActivity() == null) || (getActivity().isFinishing()) )
        {
            return;
        }
        
        final List<SkuItem> skus = new ArrayList<>();

        //---- Adapter for the loaded data
        adapter = new SkuListAdapter();

        billingController = createBillingController(adapter, billingConnection);
        adapter.setRowBinder(billingController);

        //---- Loads the data in the background
        querySkus(skus, billingController.getSkuSource().getSkuIds("subs"), "subs");
    }

    /**
     * Called by the host when billing setup ends, and only a ready connection is stored. The error
     * branch calls showState, which uses the views, so this path expects onCreateView to have run.
     */
    public void onBillingSetupFinished(BillingConnection connection)
    {
        if (connection.isBillingReady())
        {
            billingConnection = connection;
            //---- recyclerview is used as the check that onCreateView has been called
            if (recyclerView != null)
            {
                startLoading();
            }
        }
        else
        {
            //---- The billing connection is not available
            showState(2);
        }
    }

    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
    {
        // Forwards to the controller made during loading, so this expects loading to have started.
        billingController.onPurchasesUpdated(responseCode, purchases);
    }


    public void showError()
    {
        showState(2);
    }

    /**
     * Each state shows one of the three views and hides the other two; any value other than 0, 1
     * or 2 changes nothing.
     */
    private void showState(int state)
    {
        switch (state)
        {
            case 0: // Loading
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                break;
            case 1: // Success
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                break;
            case 2: // Error
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The type argument is stored in each SkuItem; the request itself is built for the "subs"
     * type. The callback fills the caller's skus list and then hands it to the adapter.
     */
    private void querySkus(final List<SkuItem> skus, List<String> skuIds, final String type)
    {
        // Query the SKU details async
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();

        builder.setSkusList(skuIds);
        builder.setType("subs");

        SkuDetailsParams getDetailsParams = builder.build();

        BillingClient client = billingConnection.getBillingClient();

        client.querySkuDetailsAsync(getDetailsParams, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails)
            {
                // Any response code other than 0 ends in the error state before anything is added.
                if (billingResult.getResponseCode() != 0)
                {
                    showState(2);
                    return;
                }

                try
                {
                    if (skuDetails != null && !skuDetails.isEmpty())
                    {
                        List<String> subIds = new ArrayList<>();

                        // When the feature check passes, the user's current subscription purchases
                        // are queried synchronously, and their SKU ids decide which details are
                        // kept.
                        if (isSubscriptionListEmpty())
                        {
                            Purchase.PurchasesResult result = billingConnection.getBillingClient().queryPurchases("subs");
                            // Check for result errors
                            if (result.getResponseCode() == 0)
                            {
                                // Add all subs ids
                                for (Purchase sub : result.getPurchasesList())
                                {
                                    subIds.add(sub.getSku());
                                }
                            }
                        }

                        // With held ids, only matching details are listed, each flagged true; for
                        // example, held [b] against offered [a, b] lists only b. With no held ids,
                        // every offered subscription is listed, flagged false.
                        if (!subIds.isEmpty())
                        {
                            for (String subId : subIds)
                            {
                                SkuDetails actualSub = null;

                                // If several details share an id, the last one wins; a held id
                                // with no matching detail is skipped.
                                for (SkuDetails sub : skuDetails)
                                {
                                    if (sub.getSku().equals(subId))
                                    {
                                        actualSub = sub;
                                    }
                                }

                                if (actualSub != null && actualSub.getType().equalsIgnoreCase("subs"))
                                {
                                    skus.add(new SkuItem(actualSub, true, type));
                                }
                            }
                        }
                        else
                        {
                            for (SkuDetails sku : skuDetails)
                            {
                                Log.i(TAG, "Adding sku: " + sku);
                                if (sku.getType().equalsIgnoreCase("subs"))
                                {
                                    skus.add(new SkuItem(sku, false, type));
                                }
                            }
                        }
                    }

                    Context context = getActivity();
                    // An empty result, or a fragment no longer attached to an activity, ends in
                    // the error state instead of an empty list.
                    if (!skus.isEmpty() && context != null)
                    {
                        // Setup runs only while the list has no adapter, so a later load does not
                        // add a second spacing decoration or layout manager.
                        if (recyclerView.getAdapter() == null)
                        {
                            recyclerView.setAdapter(adapter);
                            
                            Resources res = context.getResources();
                            int headerGap = (int)res.getDimension(R.dimen.header_gap);
                            int rowGap = (int)res.getDimension(R.dimen.row_gap);
                            recyclerView.addItemDecoration(new SectionSpacingDecoration(headerGap,rowGap));
                            recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        }

                        adapter.setSkus(skus);
                        showState(1);
                    }
                    else
                    {
                        showState(2);
                    }
                }
                catch (IllegalStateException e)
                {
                    // An IllegalStateException thrown anywhere in processing the response ends in
                    // the error state instead of escaping the callback.
                    showState(2);
                }
            }
        });
    }

    private BillingController createBillingController(SkuListAdapter adapter, BillingConnection connection)
    {
        // The dialog must be a child of a fragment implementing BillingHost; otherwise this throws
        // UnsupportedOperationException, and loading stops before any query is sent.
        Fragment f = getParentFragment();
        if (f instanceof BillingContract.BillingHost)
        {
            return new BillingController(adapter, connection, (BillingContract.BillingHost) f);
        }
        throw new UnsupportedOperationException();
    }
}
