// Stand-in for the Play Billing library (not served here): only the members the app calls.
// It answers unpaid: setup succeeds, no purchase is ever owned, a purchase flow ends without one.
package com.android.billingclient.api;

/**
 * Every SKU the stand-in is asked about is offered at one plain price.
 */
public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return "$0.99";
    }

    public String getTitle() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + type + " " + getPrice();
    }
}
