/*
 * Item that groups a list of Category sections. It can be built from an ItemBundle, copying its
 * base fields and all its sections, or from one Category that supplies both the base fields and
 * the only section. equals compares only the section lists. The parcel holds the base Item data
 * followed by the sections.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class Collection extends Item  {

    public List<Category> sections;


    public Collection() {
    }

    public Collection(ItemBundle itemBundle) {
        super(itemBundle);
        this.sections = new LinkedList<>();
        // Sections go into a new list, so later changes to the bundle's list do not reach this
        // Collection.
        this.sections.addAll(itemBundle.sections);
    }

    public Collection(Category mainSection) {
        // The section supplies the base Item fields and is also stored as the first and only
        // section.
        super(mainSection);
        this.sections = new LinkedList<>();
        this.sections.add(mainSection);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Collection)) {
            return false;
        }

        Collection other = (Collection)obj;
        boolean eq = true;

        eq = eq && (this.sections == null ? other.sections == null : this.sections.equals(other.sections));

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
        dest.writeTypedList(this.sections);
    }

    protected Collection(Parcel in) {
        super(in);
        // Category.CREATOR is used so that each section keeps its children and layout.
        this.sections = in.createTypedArrayList(Category.CREATOR);
    }

    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        public Collection createFromParcel(Parcel source) {
            return new Collection(source);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };
}
