package com.cyrelor.base.core.util;

import java.util.LinkedList;
import java.util.List;

public final class ListUtils {
    private ListUtils() {}

    /** A new list with the same elements; empty for null. */
    public static <T> LinkedList<T> copy(List<T> list) {
        return list == null ? new LinkedList<T>() : new LinkedList<>(list);
    }
}
