package com.cyrelor.reader.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Gives the subscription screen the billing client once its setup has finished.
 */
public interface BillingConnection {
    BillingClient getBillingClient();

    /**
     * True once the client's setup has succeeded.
     */
    boolean isBillingReady();
}
