/*
 * Base model for a layout slot, holding a width, an aspect ratio and an optional overlay string.
 * Subclasses decide how items are stored, counted and copied. equals compares only these three
 * fields. The parcel holds width, ratio and overlay in that order, and subclasses write their own
 * data after calling this base.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractSlot implements Parcelable {

    public float width;
    public float ratio;
    public String overlay;

    public AbstractSlot(float width, float ratio, String overlay) {
        this.width = width;
        this.ratio = ratio;
        this.overlay = overlay;
    }

    public abstract void addItem(Item item);
    public abstract int itemCount();
    public abstract AbstractSlot copy();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AbstractSlot)) {
            return false;
        }

        AbstractSlot other = (AbstractSlot)obj;
        boolean eq = true;

        // Floats are compared with ==, so both values must be exactly equal.
        eq = eq && (this.width == other.width);
        eq = eq && (this.ratio == other.ratio);
        eq = eq && (this.overlay == null ? other.overlay == null : this.overlay.equals(other.overlay));

        return eq;
    }


    /************************************************************/
    /* Parcelable methods
    /************************************************************/

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(width);
        dest.writeFloat(ratio);
        dest.writeString(overlay);
    }

    /**
     * The read order must match writeToParcel exactly: width, ratio, then overlay.
     */
    protected AbstractSlot(Parcel in) {
        this.width = in.readFloat();
        this.ratio = in.readFloat();
        this.overlay = in.readString();
    }
}
