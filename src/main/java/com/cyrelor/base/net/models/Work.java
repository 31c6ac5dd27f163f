/*
 * Models a work with its release date, series, next and related works, region restrictions and
 * preview images, and derives from these whether it can be read now. availability checks the
 * region first and the release date second, so a region block wins over a missing or future date.
 * The Parcel constructor mirrors writeToParcel field by field after the Item fields.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One readable work (an issue). It may belong to a series and point at the next work and related
 * works.
 */
public class Work extends Item {

    public enum Availability {
        AVAILABLE,
        NOT_AVAILABLE_REGION,
        NOT_AVAILABLE
    }

    public Series series;
    public boolean rightToLeft;
    public Date released;
    public Features features;
    public Work nextWork;
    public List<Work> related;
    public Restrictions restrictions;
    public List<Map<String, String>> previewImages;

    /**
     * Starts subscriptions as an empty list, so code that walks it, such as
     * SessionController.getWorkIds, finds no null for works built this way.
     */
    public Work() {
        subscriptions = new ArrayList<>();
    }

    public boolean hasNextWork() {
        return nextWork != null;
    }

    public boolean hasRelatedWork() {
        return related != null && !related.isEmpty();
    }

    /**
     * A work is announced before its release date.
     */
    public boolean preRelease() {
        // Compared against the current time on each call, so the answer changes once the date
        // passes.
        return released != null && released.after(new Date());
    }

    /**
     * The device's country must pass the restrictions; a work without a release date, or not yet
     * released, is not available.
     */
    public Availability availability() {
        if (restrictions != null) {
            String country = Locale.getDefault().getCountry();
            // The include list restricts only when non-empty, and then the country must be in it;
            // the country must also not be in the exclude list. For example, country FR with
            // includedGeos [US] gives NOT_AVAILABLE_REGION even after release.
            if ((restrictions.includedGeos != null && !restrictions.includedGeos.isEmpty() && !restrictions.includedGeos.contains(country))
                    || (restrictions.excludedGeos != null && restrictions.excludedGeos.contains(country))) {
                return Availability.NOT_AVAILABLE_REGION;
            }
        }
        if (released == null || preRelease()) {
            return Availability.NOT_AVAILABLE;
        }
        return Availability.AVAILABLE;
    }

    public ImageMapList getPreviewImagesAsImageMapList() {
        // A missing list becomes an empty one, so the ImageMapList is never built from null.
        return new ImageMapList(previewImages != null ? previewImages : new ArrayList<Map<String, String>>());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(series, flags);
        dest.writeByte((byte) (rightToLeft ? 1 : 0));
        // writeValue stores the time as a boxed Long or null, so a missing release date survives
        // parceling as null.
        dest.writeValue(released != null ? released.getTime() : null);
        dest.writeParcelable(features, flags);
        dest.writeParcelable(nextWork, flags);
        dest.writeTypedList(related);
        dest.writeParcelable(restrictions, flags);
        dest.writeList(previewImages);
    }

    @SuppressWarnings("unchecked")
    protected Work(Parcel in) {
        super(in);
        series = in.readParcelable(Series.class.getClassLoader());
        rightToLeft = in.readByte() != 0;
        Long time = (Long) in.readValue(Long.class.getClassLoader());
        released = time != null ? new Date(time) : null;
        features = in.readParcelable(Features.class.getClassLoader());
        nextWork = in.readParcelable(Work.class.getClassLoader());
        related = in.createTypedArrayList(Work.CREATOR);
        restrictions = in.readParcelable(Restrictions.class.getClassLoader());
        previewImages = in.readArrayList(Map.class.getClassLoader());
    }

    public static final Parcelable.Creator<Work> CREATOR = new Parcelable.Creator<Work>() {
        public Work createFromParcel(Parcel source) {
            return new Work(source);
        }

        public Work[] newArray(int size) {
            return new Work[size];
        }
    };
}
