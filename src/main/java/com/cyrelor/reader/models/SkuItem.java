package com.cyrelor.reader.models;

import com.android.billingclient.api.SkuDetails;

/**
 * One plan on the subscription screen: the store's details, whether the user owns it, and its
 * SKU type.
 */
public class SkuItem {
    public final SkuDetails details;
    public final boolean owned;
    public final String type;

    public SkuItem(SkuDetails details, boolean owned, String type) {
        this.details = details;
        this.owned = owned;
        this.type = type;
    }
}
