package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

/**
 * A series and its works (episodes) in the editors' order.
 */
public class Series extends Item {
    public List<Work> works;
    /** The genre the series is filed under. */
    public Item genre;

    public Series() {}

    /**
     * Takes the work's series fields and starts the list with the work itself.
     */
    public Series(Work work) {
        super(work.series);
        badge = work.series.badge;
        genre = work.series.genre;
        works = new LinkedList<>();
        works.add(work);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(works);
        dest.writeParcelable(genre, flags);
    }

    protected Series(Parcel in) {
        super(in);
        works = in.createTypedArrayList(Work.CREATOR);
        genre = in.readParcelable(Item.class.getClassLoader());
    }

    public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {
        public Series createFromParcel(Parcel source) {
            return new Series(source);
        }

        public Series[] newArray(int size) {
            return new Series[size];
        }
    };
}
