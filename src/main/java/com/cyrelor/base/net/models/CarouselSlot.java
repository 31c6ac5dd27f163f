/*
 * Slot that keeps an ordered list of Items. It can be built from a Carousel's default slot width
 * and ratio together with the carousel's overlay. When parcelled, the items come after the base
 * slot fields.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;

import java.util.LinkedList;

public class CarouselSlot extends AbstractSlot {

    public LinkedList<Item> items;


    public CarouselSlot(Carousel carousel) {
        this(carousel.defaultSlot.width, carousel.defaultSlot.ratio, carousel.overlay);
    }

    public CarouselSlot(float width, float ratio, String overlay) {
        super(width, ratio, overlay);
        this.items = new LinkedList<>();
    }

    @Override
    public void addItem(Item item) {
        items.add(item);
    }

    @Override
    public int itemCount() {
        return items.size();
    }

    @Override
    public AbstractSlot copy() {
        // The copy keeps the dimensions and overlay but starts with a new, empty item list.
        return new CarouselSlot(width, ratio, overlay);
    }


    /************************************************************/
    /* Parcelable methods
    /************************************************************/

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Items are written after the base fields, which matches the read order in the Parcel
        // constructor.
        dest.writeTypedList(items);
    }

    protected CarouselSlot(Parcel in) {
        super(in);
        this.items = new LinkedList<>();
        // Each item is rebuilt with Item.CREATOR, so subclass data of an Item is not recreated
        // from the parcel.
        in.readTypedList(items, Item.CREATOR);
    }

    public static final Creator<CarouselSlot> CREATOR = new Creator<CarouselSlot>() {
        public CarouselSlot createFromParcel(Parcel source) {
            return new CarouselSlot(source);
        }

        public CarouselSlot[] newArray(int size) {
            return new CarouselSlot[size];
        }
    };
}
