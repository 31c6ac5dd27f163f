/*
 * Holds two string lists, includedGeos and excludedGeos, and parcels them in that order. Reading
 * and writing must keep this order, or the lists would swap places after a round trip. equals
 * compares both lists null-safely.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Restrictions implements Parcelable {

    public List<String> includedGeos;
    public List<String> excludedGeos;

    public Restrictions() {}

    /**
     * Included is read before excluded, matching writeToParcel.
     */
    protected Restrictions(Parcel in) {
        includedGeos = in.createStringArrayList();
        excludedGeos = in.createStringArrayList();
    }

    public static final Creator<Restrictions> CREATOR = new Creator<Restrictions>() {
        @Override
        public Restrictions createFromParcel(Parcel in) {
            return new Restrictions(in);
        }

        @Override
        public Restrictions[] newArray(int size) {
            return new Restrictions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Restrictions)) { return false; }

        Restrictions restrictions = (Restrictions) o;

        // A null list equals only another null, so an empty list and a null list are not equal.
        boolean includedGeosEquals = includedGeos == null ? restrictions.includedGeos == null : includedGeos.equals(restrictions.includedGeos);
        boolean excludedGeosEquals = excludedGeos == null ? restrictions.excludedGeos == null : excludedGeos.equals(restrictions.excludedGeos);

        return  includedGeosEquals &&
                excludedGeosEquals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a marker that createStringArrayList turns back into null, so
        // null and empty stay distinct.
        dest.writeStringList(includedGeos);
        dest.writeStringList(excludedGeos);
    }
}
