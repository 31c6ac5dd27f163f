package com.cyrelor.reader.interfaces;

/**
 * Hears the sort order chosen: 0 A to Z, 1 Z to A (a series also knows 2 newest, 3 oldest, 4
 * editors' order).
 */
public interface SortChangeListener {
    void onSortChanged(int sortType);
}
