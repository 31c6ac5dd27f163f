/*
 * Wraps a list of string-to-string maps, and can be built from a list or from a single map. equals
 * and hashCode both depend only on that list. The list is written with writeList and read back
 * into a new ArrayList.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageMapList implements Parcelable {

    public List<Map<String, String>> images;

    public ImageMapList(Map<String, String> images) {
        this.images = new ArrayList<>();
        // The single map becomes the only element of a new list.
        this.images.add(images);
    }

    public ImageMapList(List<Map<String, String>> images){
        // The list is stored by reference, so later changes by the caller show up here.
        this.images = images;
    }

    public ImageMapList() {
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }

        if(! (obj instanceof ImageMapList)){
            return false;
        }

        ImageMapList other = (ImageMapList)obj;
        boolean eq = true;

        eq = eq && (this.images == null ? other.images == null : this.images.equals(other.images));

        return eq;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null list, which keeps hashCode in line with equals treating two null
        // lists as equal.
        return images == null ? 0 : images.hashCode();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.images);
    }

    protected ImageMapList(Parcel in) {
        this.images = new ArrayList<>();
        // Reads into a new ArrayList, so the rebuilt object never shares a list with the original.
        in.readList(this.images, List.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImageMapList> CREATOR = new Parcelable.Creator<ImageMapList>() {
        public ImageMapList createFromParcel(Parcel source) {
            return new ImageMapList(source);
        }

        public ImageMapList[] newArray(int size) {
            return new ImageMapList[size];
        }
    };
}
