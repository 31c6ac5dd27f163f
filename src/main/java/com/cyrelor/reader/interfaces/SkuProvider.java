package com.cyrelor.reader.interfaces;

import com.cyrelor.reader.models.SkuItem;

/**
 * An adapter that shows subscription plans, one SkuItem a row.
 */
public interface SkuProvider {
    SkuItem getSku(int position);
}
