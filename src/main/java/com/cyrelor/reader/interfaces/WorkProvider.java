package com.cyrelor.reader.interfaces;

import com.cyrelor.base.PurchaseItem;

import java.util.LinkedList;

/**
 * An adapter that shows a list of works, one PurchaseItem each.
 */
public interface WorkProvider {
    void setWorks(LinkedList<PurchaseItem> works);
}
