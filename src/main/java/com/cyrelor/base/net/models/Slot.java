/*
 * A slot that holds at most one Item, on top of AbstractSlot's width, ratio and overlay. The item
 * is parceled after the inherited fields, and copy keeps only the geometry.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Slot extends AbstractSlot {

    private static final int SINGLE_ITEM_SLOT = 1;

    public Item item;

    public Slot(float width, float ratio, String overlay) {
        super(width, ratio, overlay);
    }

    /**
     * super(in) reads AbstractSlot's fields first; the item follows, as in writeToParcel.
     */
    protected Slot(Parcel in) {
        super(in);
        item = in.readParcelable(Item.class.getClassLoader());
    }

    public static final Creator<Slot> CREATOR = new Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int itemCount() {
        return SINGLE_ITEM_SLOT;
    }

    /**
     * Replaces any earlier item instead of adding to it, so the slot keeps only the last one
     * passed.
     */
    @Override
    public void addItem(Item item) {
        this.item = item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
         super.writeToParcel(dest, flags);
         dest.writeParcelable(item, flags);
    }

    @Override
    public AbstractSlot copy() {
        return new Slot(width, ratio, overlay);
    }
}
