// Stand-in for the Play Billing library (not served here): only the members the app calls.
// It answers unpaid: setup succeeds, no purchase is ever owned, a purchase flow ends without one
// (only a test's own call to testOnlyGrantNextPurchase makes the next flow end with a purchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers without contacting Google Play: setup and any feature check report OK, no purchase is
 * ever owned, and no purchase screen is shown, unlike the real client.
 */
public abstract class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static volatile boolean grantNextPurchase;

    /** Only tests call this: the next purchase flow ends with a purchase of its SKU. */
    public static void testOnlyGrantNextPurchase() {
        grantNextPurchase = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult isFeatureSupported(String feature);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new StandIn(listener);
        }
    }

    private static final class StandIn extends BillingClient {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener listener;

        StandIn(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(final BillingClientStateListener stateListener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
                }
            });
        }

        /**
         * An empty body here, while the real client closes its service connection.
         */
        @Override
        public void endConnection() {
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return new BillingResult(BillingResponseCode.OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<Purchase>());
        }

        @Override
        public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
            final List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku, params.getSkuType()));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
                }
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
            final boolean granted = grantNextPurchase;
            grantNextPurchase = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && granted) {
                        List<Purchase> purchases = new ArrayList<>();
                        purchases.add(new Purchase(params.getSkuDetails().getSku()));
                        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
                    } else if (listener != null) {
                        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                    }
                }
            });
            return new BillingResult(BillingResponseCode.OK);
        }
    }
}
