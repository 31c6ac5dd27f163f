package com.cyrelor.base.core.util;

import java.util.Collections;

public final class CollectionUtils {
    private CollectionUtils() {}

    /** The iterable, or an empty one for null. */
    public static <T> Iterable<T> nullSafe(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }
}
