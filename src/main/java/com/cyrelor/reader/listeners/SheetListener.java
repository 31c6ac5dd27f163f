package com.cyrelor.reader.listeners;

/**
 * Marks a view that shows the sort and filter sheets of a list.
 */
public interface SheetListener {
}
