// Stand-in for the Play Billing library (not served here): only the members the app calls.
// It answers unpaid: setup succeeds, no purchase is ever owned, a purchase flow ends without one.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
