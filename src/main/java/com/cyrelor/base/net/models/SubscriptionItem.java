/*
 * Parcelable pair of a subscription id and name attached to an item; SessionController matches
 * this id against a user subscription's subscription field to decide which downloaded works are
 * covered.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subscription that includes an item.
 */
public class SubscriptionItem implements Parcelable {
    public String id;
    public String name;

    public SubscriptionItem() {}

    /**
     * Reads id then name, the order writeToParcel writes them.
     */
    protected SubscriptionItem(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public static final Creator<SubscriptionItem> CREATOR = new Creator<SubscriptionItem>() {
        @Override
        public SubscriptionItem createFromParcel(Parcel in) {
            return new SubscriptionItem(in);
        }

        @Override
        public SubscriptionItem[] newArray(int size) {
            return new SubscriptionItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
