package com.cyrelor.base.loaders;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.cyrelor.base.async.RequestLoader;
import com.cyrelor.base.billing.PurchaseCallback;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.PurchaseParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the store (Play Billing) for the details, price included, of the SKUs of paid items, and
 * runs purchases: a free item is claimed with the backend, a paid one goes through the store's
 * purchase flow.
 */
public class IabLoader extends RequestLoader<IabLoader.IabResult> implements PurchasesUpdatedListener {

    /**
     * Either error is set, or skuDetails holds the store's details keyed by lowercased SKU.
     */
    public static class IabResult {
        public final String error;
        public final Map<String, SkuDetails> skuDetails;

        public IabResult(String error) {
            this.error = error;
            this.skuDetails = new HashMap<>();
        }

        public IabResult(Map<String, SkuDetails> skuDetails) {
            this.error = null;
            this.skuDetails = skuDetails;
        }
    }

    private final Map<String, ? extends Set<String>> skusByKey;
    private BillingClient billingClient;
    private Map<String, SkuDetails> details = new HashMap<>();
    private PurchaseCallback pendingCallback;

    /**
     * The SKUs to query are the values of the map; its keys come from findSkuKey.
     */
    public IabLoader(Context context, Map<String, ? extends Set<String>> skusByKey) {
        super(context);
        this.skusByKey = skusByKey;
    }

    /**
     * The main SKU of an item: the one ending in the item's id, else the first; null without SKUs.
     */
    public static String findSkuKey(String id, List<String> skus) {
        if (skus == null || skus.isEmpty()) {
            return null;
        }
        for (String sku : skus) {
            if (id != null && sku.toLowerCase(Locale.US).endsWith(id.toLowerCase(Locale.US))) {
                return sku;
            }
        }
        return skus.get(0);
    }

    @Override
    protected void fetch() {
        final List<String> skus = new ArrayList<>();
        for (Set<String> set : skusByKey.values()) {
            skus.addAll(set);
        }
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getContext()).setListener(this).enablePendingPurchases().build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setup) {
                if (setup.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    deliverResult(new IabResult(String.valueOf(setup.getResponseCode())));
                } else if (skus.isEmpty()) {
                    deliverResult(new IabResult(new HashMap<String, SkuDetails>()));
                } else {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus)
                            .setType(BillingClient.SkuType.INAPP).build();
                    billingClient.querySkuDetailsAsync(params, (result, list) -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            deliverResult(new IabResult(String.valueOf(result.getResponseCode())));
                            return;
                        }
                        Map<String, SkuDetails> found = new HashMap<>();
                        if (list != null) {
                            for (SkuDetails sku : list) {
                                found.put(sku.getSku().toLowerCase(Locale.US), sku);
                            }
                        }
                        details = found;
                        deliverResult(new IabResult(found));
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                deliverResult(new IabResult("billing disconnected"));
            }
        });
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * A free item is claimed with the backend; a paid one goes through the store's purchase flow
     * for its first SKU with known details. The callback hears how either ended.
     */
    public void purchase(Activity activity, String id, List<String> skus, final PurchaseCallback callback,
                         boolean isFree) {
        if (isFree) {
            String sku = skus != null && !skus.isEmpty() ? skus.get(0) : id;
            ApiClientFactory.getApiClient(activity)
                    .claimFree(new FreePurchaseParams(sku, activity.getPackageName()))
                    .enqueue(recorded(callback));
            return;
        }
        SkuDetails sku = null;
        for (int i = 0; sku == null && skus != null && i < skus.size(); i++) {
            sku = details.get(skus.get(i).toLowerCase(Locale.US));
        }
        if (billingClient == null || sku == null) {
            callback.onPurchaseFailed();
            return;
        }
        pendingCallback = callback;
        BillingResult launched = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(sku).build());
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            pendingCallback = null;
            callback.onPurchaseFailed();
        }
    }

    /** Hears the backend's answer to a claim or a purchase: recorded, or not. */
    private static Callback<CyrelorPurchase> recorded(final PurchaseCallback callback) {
        return new Callback<CyrelorPurchase>() {
            @Override
            public void onResponse(Call<CyrelorPurchase> call, Response<CyrelorPurchase> response) {
                if (response.isSuccessful()) {
                    callback.onPurchased();
                } else {
                    callback.onPurchaseFailed();
                }
            }

            @Override
            public void onFailure(Call<CyrelorPurchase> call, Throwable t) {
                callback.onPurchaseFailed();
            }
        };
    }

    /**
     * The end of the purchase flow started by purchase: a purchase, which the backend records
     * before the callback hears of it, or none.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        PurchaseCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback == null) {
            return;
        }
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null
                && !purchases.isEmpty()) {
            Purchase purchase = purchases.get(0);
            ApiClientFactory.getApiClient(getContext())
                    .purchase(new PurchaseParams(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature()))
                    .enqueue(recorded(callback));
        } else {
            callback.onPurchaseFailed();
        }
    }
}
