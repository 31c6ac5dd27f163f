/*
 * Item that also carries a list of child Items and a Layout. equals compares only the layout and
 * the children; it does not call super.equals, so inherited Item fields are ignored. The parcel
 * holds the base Item data, then the child list, then the layout, and the Parcel constructor reads
 * them back in the same order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Category extends Item {

    public List<Item> objects;
    public Layout layout;


    public Category() {
    }

    /**
     * Copies the base Item fields and leaves objects and layout null; CategoryDeserializer fills
     * them in afterwards.
     */
    public Category(Item item) {
        super(item);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Category)) {
            return false;
        }

        Category other = (Category)obj;
        boolean eq = true;

        eq = eq && (this.layout == null ? other.layout == null : this.layout.equals(other.layout));
        eq = eq && (this.objects == null ? other.objects == null : this.objects.equals(other.objects));

        return eq;
    }


    /************************************************************/
    /* Parcelable methods
    /************************************************************/

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.objects);
        dest.writeParcelable(this.layout, 0);
    }

    protected Category(Parcel in) {
        super(in);
        // Children are rebuilt with Item.CREATOR, so Link or Video children come back as plain
        // Items; a list written as null reads back as null.
        this.objects = in.createTypedArrayList(Item.CREATOR);
        this.layout = in.readParcelable(Layout.class.getClassLoader());
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
