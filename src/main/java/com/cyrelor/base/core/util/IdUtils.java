package com.cyrelor.base.core.util;

public final class IdUtils {
    private IdUtils() {}

    /** The id without a "type:" prefix. */
    public static String toRawId(String id) {
        return id.substring(id.lastIndexOf(':') + 1);
    }
}
