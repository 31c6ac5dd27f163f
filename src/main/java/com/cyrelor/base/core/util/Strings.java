package com.cyrelor.base.core.util;

import java.util.Collections;
import java.util.List;

public final class Strings {
    private Strings() {}

    /** The list, or an empty one for null. */
    public static List<String> toList(List<String> list) {
        return list == null ? Collections.<String>emptyList() : list;
    }
}
