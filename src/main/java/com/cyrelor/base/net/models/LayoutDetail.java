/*
 * Describes one orientation's arrangement: a list of slots, a default slot, the overlay and
 * lastOverlay strings, and a carousel, all parcelable. Parcel order is slots, defaultSlot,
 * overlay, lastOverlay, carousel, and reading and writing must keep that order. The two-argument
 * constructor sets only slots and overlay; the other fields start null.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LayoutDetail implements Parcelable {

    public List<Slot> slots;
    public Slot defaultSlot;
    public String overlay;
    public String lastOverlay;
    public Carousel carousel;

    public LayoutDetail() {}

    public LayoutDetail(List<Slot> slots, String overlay) {
        this.slots = slots;
        this.overlay = overlay;
    }

    /**
     * Each nested object comes back through its own CREATOR, found with its class loader; a null
     * written by writeParcelable reads back as null.
     */
    protected LayoutDetail(Parcel in) {
        slots = in.createTypedArrayList(Slot.CREATOR);
        defaultSlot = in.readParcelable(Slot.class.getClassLoader());
        overlay = in.readString();
        lastOverlay = in.readString();
        carousel = in.readParcelable(Carousel.class.getClassLoader());
    }

    public static final Creator<LayoutDetail> CREATOR = new Creator<LayoutDetail>() {
        @Override
        public LayoutDetail createFromParcel(Parcel in) {
            return new LayoutDetail(in);
        }

        @Override
        public LayoutDetail[] newArray(int size) {
            return new LayoutDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof LayoutDetail)) { return false; }

        LayoutDetail layoutDetail = (LayoutDetail) o;

        // defaultSlot is not compared, so two details that differ only in their default slot are
        // equal.
        boolean slotsEquals = slots == null ? layoutDetail.slots == null : slots.equals(layoutDetail.slots);
        boolean overlayEquals = overlay == null ? layoutDetail.overlay == null : overlay.equals(layoutDetail.overlay);
        boolean lastOverlayEquals = lastOverlay == null ? layoutDetail.lastOverlay == null : lastOverlay.equals(layoutDetail.lastOverlay);
        boolean carouselEquals = carousel == null ? layoutDetail.carousel == null : carousel.equals(layoutDetail.carousel);

        return  slotsEquals &&
                overlayEquals &&
                lastOverlayEquals &&
                carouselEquals;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(slots);
        // Nested parcelables get the caller's flags unchanged.
        dest.writeParcelable(defaultSlot, flags);
        dest.writeString(overlay);
        dest.writeString(lastOverlay);
        dest.writeParcelable(carousel, flags);
    }
}
