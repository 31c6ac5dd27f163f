/*
 * Records a user's subscription: SKU, name, validity, subscription, id and a platform code taken
 * from the four int constants. Equality depends on the SKU alone.
 */
package com.cyrelor.base.net.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserSubscription {
    public static final int APPLE = 1;
    public static final int GOOGLE = 2;
    public static final int MICROSOFT = 3;
    public static final int STRIPE = 4;

    /**
     * Retained only in source, for marking int values that are platform codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlatformProvider {}

    public String sku;
    public String name;
    public boolean isValid;
    public String subscription;
    public String id;
    final int platform;

    public UserSubscription(String sku, String name, boolean isValid, String subscription, String id, int platform) {
        this.sku = sku;
        this.name = name;
        this.isValid = isValid;
        this.subscription = subscription;
        this.id = id;
        this.platform = platform;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserSubscription)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Two subscriptions match whenever their SKUs are equal, whatever their platform or
        // validity; the argument's sku must be non-null.
        return ((UserSubscription) obj).sku.equals(sku);
    }
}
