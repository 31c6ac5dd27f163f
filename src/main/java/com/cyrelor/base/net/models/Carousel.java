/*
 * Parcelable model of a carousel slot: a default slot, an overlay string and an item count,
 * written and read back in the same field order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A slot that shows up to numberOfItems items, sized by its default slot.
 */
public class Carousel implements Parcelable {
    public Slot defaultSlot;
    public String overlay;
    public int numberOfItems;

    public Carousel() {}

    /**
     * Reads fields in the order writeToParcel writes them; changing one order without the other
     * corrupts every field after it.
     */
    protected Carousel(Parcel in) {
        defaultSlot = in.readParcelable(Slot.class.getClassLoader());
        overlay = in.readString();
        numberOfItems = in.readInt();
    }

    public static final Creator<Carousel> CREATOR = new Creator<Carousel>() {
        @Override
        public Carousel createFromParcel(Parcel in) {
            return new Carousel(in);
        }

        @Override
        public Carousel[] newArray(int size) {
            return new Carousel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Carousel)) { return false; }
        Carousel other = (Carousel) o;
        // Equal when the counts match and the slot and the overlay are each equal or both null.
        return numberOfItems == other.numberOfItems
                && (defaultSlot == null ? other.defaultSlot == null : defaultSlot.equals(other.defaultSlot))
                && (overlay == null ? other.overlay == null : overlay.equals(other.overlay));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null slot or overlay is written as null and read back as null.
        dest.writeParcelable(defaultSlot, flags);
        dest.writeString(overlay);
        dest.writeInt(numberOfItems);
    }
}
