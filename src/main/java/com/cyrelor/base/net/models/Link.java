/*
 * An Item that also carries a list of URLs, appended to Item's parcel format after all the
 * inherited fields.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Link extends Item {

    public List<String> urls;

    public Link() {}

    /**
     * super(in) must run first so that Item's fields are read before the URL list, as
     * writeToParcel writes them.
     */
    protected Link(Parcel in) {
        super(in);
        urls = in.createStringArrayList();
    }

    /**
     * With its own creator, unparceling builds a Link and reads urls; Item's creator would stop
     * after the inherited fields.
     */
    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Link)) { return false; }

        Link link = (Link) o;

        boolean urlsEquals = urls == null ? link.urls == null : urls.equals(link.urls);
        // Equal only when the inherited fields and the URL lists both match; hashCode is inherited
        // and uses id, type and name.
        return  super.equals(o) &&
                urlsEquals;
    }

    @Override
    public String toString() {
        return id + " urls = " + urls;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(urls);
    }
}
