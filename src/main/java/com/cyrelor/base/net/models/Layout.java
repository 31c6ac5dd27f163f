/*
 * Pairs a slot list with a layout detail for each of the portrait and landscape orientations, and
 * parcels them so a whole layout can move between components. Slots go as typed lists and details
 * as nested Parcelables, in this order: portrait list, portrait detail, landscape list, landscape
 * detail. The two-argument constructor sets only the details and leaves both slot lists null.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class Layout implements Parcelable {

    public List<Slot> portrait;
    public LayoutDetail portraitDetail;
    public List<Slot> landscape;
    public LayoutDetail landscapeDetail;

    public Layout() {}

    public Layout(LayoutDetail portraitDetail, LayoutDetail landscapeDetail) {
        this.portraitDetail = portraitDetail;
        this.landscapeDetail = landscapeDetail;
    }

    /**
     * The read order mirrors writeToParcel; readParcelable uses LayoutDetail's class loader to
     * find its CREATOR and returns null where null was written.
     */
    protected Layout(Parcel in) {
        portrait = in.createTypedArrayList(Slot.CREATOR);
        portraitDetail = in.readParcelable(LayoutDetail.class.getClassLoader());
        landscape = in.createTypedArrayList(Slot.CREATOR);
        landscapeDetail = in.readParcelable(LayoutDetail.class.getClassLoader());
    }

    public static final Creator<Layout> CREATOR = new Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel in) {
            return new Layout(in);
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Layout)) { return false; }

        Layout layout = (Layout) o;

        // All four fields are compared null-safely, so two layouts are equal only when both
        // orientations match in their slots and their details.
        boolean portraitDetailEquals = portraitDetail == null ? layout.portraitDetail == null : portraitDetail.equals(layout.portraitDetail);
        boolean portraitEquals = portrait == null ? layout.portrait == null : portrait.equals(layout.portrait);
        boolean landscapeDetailEquals = landscapeDetail == null ? layout.landscapeDetail == null : landscapeDetail.equals(layout.landscapeDetail);
        boolean landscapeEquals = landscape == null ? layout.landscape == null : landscape.equals(layout.landscape);

        return  portraitDetailEquals &&
                portraitEquals &&
                landscapeDetailEquals &&
                landscapeEquals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A slot list is written with Slot's own writeToParcel, and
        // createTypedArrayList(Slot.CREATOR) reads it back.
        dest.writeTypedList(portrait);
        dest.writeParcelable(portraitDetail, 0);
        dest.writeTypedList(landscape);
        dest.writeParcelable(landscapeDetail, 0);
    }
}
