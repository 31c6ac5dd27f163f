package com.cyrelor.base;

import android.os.Handler;

import com.cyrelor.base.net.models.ItemBundle;

/**
 * The purchase state SectionLayouts builds for a bundle; BundleFragment uses it as a PurchaseHelper.
 */
public class BundleTask extends PurchaseHelper {
    public BundleTask(int position, ItemBundle bundle, Handler handler) {
        super(position, bundle, handler);
    }
}
