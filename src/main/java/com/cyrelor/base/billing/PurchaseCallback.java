package com.cyrelor.base.billing;

/**
 * Hears how a purchase flow (a store purchase or the claim of a free item) ended.
 */
public interface PurchaseCallback {
    /** The item was bought or claimed. */
    void onPurchased();

    /** The flow ended without a purchase. */
    void onPurchaseFailed();
}
