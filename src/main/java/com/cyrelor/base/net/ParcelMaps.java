/*
 * Writes a map as its size followed by key and value pairs, with -1 standing for null, and reads
 * it back in the same order.
 */
package com.cyrelor.base.net;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * Parcels a nullable String to String map.
 */
public final class ParcelMaps {
    private ParcelMaps() {}

    public static Map<String, String> readStringMap(Parcel in) {
        int size = in.readInt();
        // A negative size marks a null map, while zero gives an empty map, so null and empty stay
        // distinct across the round trip.
        if (size < 0) {
            return null;
        }
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }

    public static void writeStringMap(Parcel dest, int flags, Map<String, String> map) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }
}
