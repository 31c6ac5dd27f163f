/*
 * Represents a catalog entry that is passed between Android components as a Parcelable: names,
 * description, cover maps, pricing, SKUs and subscription entries. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. Link and Video append their own
 * fields after Item's, so any change here shifts the format of both subclasses. getSku and isFree
 * work out purchase state from paid, priceTier and skus. equals compares most fields, while
 * hashCode uses only id, type and name, which equal items always share.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrelor.base.net.ParcelMaps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Item implements Parcelable {

    public String id;
    public String type;
    public String name;
    public String subName;
    public String fullName;
    public String sortableName;
    public String description;
    public Map<String, String> cover;
    public Map<String, String> originalCover;
    public float originalAspectRatio;
    public String slug;
    public String updated;
    public String badge;
    /**
     * Boxed so that it can be absent; writeValue and readValue carry a null through parceling.
     */
    public Boolean paid;
    public List<SubscriptionItem> subscriptions;
    /**
     * Boxed like paid, so that a missing tier stays null instead of turning into 0.
     */
    public Integer priceTier;
    public List<String> skus;

    public Item() {}

    /**
     * The read order differs from the declaration order: paid comes before slug, and the
     * subscription list comes before priceTier and skus, matching writeToParcel exactly.
     */
    protected Item(Parcel in) {
        id = in.readString();
        type = in.readString();
        name = in.readString();
        subName = in.readString();
        fullName = in.readString();
        sortableName = in.readString();
        description = in.readString();
        cover = ParcelMaps.readStringMap(in);
        originalCover = ParcelMaps.readStringMap(in);
        originalAspectRatio = in.readFloat();
        // readValue with Boolean's class loader gives back either the Boolean or the null that
        // writeValue stored.
        paid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        slug = in.readString();
        updated = in.readString();
        badge = in.readString();
        subscriptions = in.createTypedArrayList(SubscriptionItem.CREATOR);
        priceTier = (Integer) in.readValue(Integer.class.getClassLoader());
        skus = in.createStringArrayList();
    }

    /**
     * Builds a plain Item; Link and Video have their own creators so that their extra fields are
     * read as well.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the first SKU only for a paid item with a non-empty list, so paid=true with skus
     * ["a","b"] gives "a"; otherwise it returns null. paid is unboxed here, so it must be set.
     */
    public String getSku() {
        if (paid && skus != null && !skus.isEmpty()) {
            return skus.get(0);
        }
        return null;
    }

    /**
     * Free when priceTier is exactly 0 or paid is false; paid=true with priceTier=0 counts as
     * free, and paid=true with priceTier=2 does not. When priceTier is 0 the check stops early, so
     * paid is not read.
     */
    public boolean isFree() { return (priceTier != null && priceTier == 0) || !paid; }

    /* shallow copy; badge, priceTier and skus are not copied */
    public Item(Item item) {
        id = item.id;
        type = item.type;
        name = item.name;
        subName = item.subName;
        fullName = item.fullName;
        sortableName = item.sortableName;
        description = item.description;
        // The map and list references are shared with the source item, so mutating them through
        // either item changes both.
        cover = item.cover;
        originalCover = item.originalCover;
        originalAspectRatio = item.originalAspectRatio;
        paid = item.paid;
        slug = item.slug;
        updated = item.updated;
        subscriptions = item.subscriptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Item)) { return false; }

        Item item = (Item) o;

        // Each field is compared null-safely: two nulls match, and null against a value does not.
        // badge, priceTier and subscriptions take no part in equality.
        boolean idEquals = id == null ? item.id == null : id.equals(item.id);
        boolean typeEquals = type == null ? item.type == null : type.equals(item.type);
        boolean nameEquals = name == null ? item.name == null : name.equals(item.name);
        boolean subNameEquals = subName == null ? item.subName == null : subName.equals(item.subName);
        boolean fullNameEquals = fullName == null ? item.fullName == null : fullName.equals(item.fullName);
        boolean sortableNameEquals = sortableName == null ? item.sortableName == null : sortableName.equals(item.sortableName);
        boolean descriptionEquals = description == null ? item.description == null : description.equals(item.description);
        boolean slugEquals = slug == null ? item.slug == null : slug.equals(item.slug);
        boolean updatedEquals = updated == null ? item.updated == null : updated.equals(item.updated);
        boolean paidEquals = paid == null ? item.paid == null : paid.equals(item.paid);
        boolean coverEquals = cover == null ? item.cover == null : cover.equals(item.cover);
        boolean originalCoverEquals = originalCover == null ? item.originalCover == null : originalCover.equals(item.originalCover);
        // Exact float comparison, so 1.5 and 1.5000001 count as different ratios.
        boolean originalAspectRatioEquals = originalAspectRatio == item.originalAspectRatio;
        boolean skusEquals = skus == null ? item.skus == null : skus.equals(item.skus);

        return  idEquals &&
                typeEquals &&
                nameEquals &&
                subNameEquals &&
                fullNameEquals &&
                sortableNameEquals &&
                descriptionEquals &&
                slugEquals &&
                updatedEquals &&
                paidEquals &&
                coverEquals &&
                originalCoverEquals &&
                originalAspectRatioEquals &&
                skusEquals;
    }

    @Override
    public int hashCode() {
        // All three hashed fields are also in equals, so equal items hash alike; items that differ
        // only in other fields can share a hash.
        return Objects.hash(id, type, name);
    }

    @Override
    public String toString() {
        // Prints "id: fullName" with the name cut to its first 40 characters, so a 55-character
        // name shows 40 of them; when fullName is null it prints the id alone.
        return fullName != null
                ? String.format(Locale.US, "%s: %s", id, fullName.substring(0, Math.min(fullName.length(), 40)))
                : id;
    }

    /**
     * Fields are written in the exact order the Parcel constructor reads them, so a new field
     * needs the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(subName);
        dest.writeString(fullName);
        dest.writeString(sortableName);
        dest.writeString(description);
        // ParcelMaps writes the map in the layout that its readStringMap expects back.
        ParcelMaps.writeStringMap(dest, flags, cover);
        ParcelMaps.writeStringMap(dest, flags, originalCover);
        dest.writeFloat(originalAspectRatio);
        dest.writeValue(paid);
        dest.writeString(slug);
        dest.writeString(updated);
        dest.writeString(badge);
        // Pairs with createTypedArrayList(SubscriptionItem.CREATOR) in the reading constructor.
        dest.writeTypedList(subscriptions);
        dest.writeValue(priceTier);
        dest.writeStringList(skus);
    }
}
