package com.cyrelor.reader;

/**
 * What a My Books list shows: exactly one of these at a time.
 */
public enum ListState {
    LOADING,
    LIST,
    EMPTY_LIST,
    ERROR,
    USER_NOT_LOGGED_IN,
}
