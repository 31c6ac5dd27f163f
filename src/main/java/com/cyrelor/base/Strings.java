package com.cyrelor.base;

/**
 * String resources that name the asset size folders.
 */
public final class Strings {
    private Strings() {}

    public static final int script_size = R.string.script_size;
    public static final int phone_size = R.string.phone_size;
}
