// Stand-in for the Play Billing library (not served here): only the members the app calls.
// It answers unpaid: setup succeeds, no purchase is ever owned, a purchase flow ends without one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The purchase as the store describes it: here only its SKU. */
    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\"}";
    }

    /** The store's signature of the original JSON; this stand-in holds no signing key. */
    public String getSignature() {
        return "";
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
