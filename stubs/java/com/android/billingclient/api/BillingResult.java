// Stand-in for the Play Billing library (not served here): only the members the app calls.
// It answers unpaid: setup succeeds, no purchase is ever owned, a purchase flow ends without one.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
