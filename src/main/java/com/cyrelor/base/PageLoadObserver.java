/*
 * Waits on a page's download state for loadPage. When the page is ready and still pending, it
 * clears the pending id and has PageLoadRunnable close the controls and switch pages on the UI
 * thread.
 */
package com.cyrelor.base;

import android.app.Activity;

import com.cyrelor.base.assets.AssetProvider;

import java.util.Observable;
import java.util.Observer;

/**
 * An observer for waiting for a page to become ready to load.
 */

class PageLoadObserver implements Observer {
    final AbstractPlayerFragment host;
    final String pageId;
    final Activity activity;
    final AbstractPlayerFragment.PageTransition transition;

    PageLoadObserver(AbstractPlayerFragment host, String pageId, Activity activity,
            AbstractPlayerFragment.PageTransition transition) {
        this.host = host;
        this.pageId = pageId;
        this.activity = activity;
        this.transition = transition;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Expects an ItemState observable. It unregisters only after acting, so a superseded page
        // stays observed but ignored.
        AssetProvider.ItemState state = (AssetProvider.ItemState) observable;
        if (state.isReady() && pageId.equals(host.pendingPageId)) {
            host.pendingPageId = null;
            activity.runOnUiThread(new PageLoadRunnable(this));
            observable.deleteObserver(this);
        }
    }
}
