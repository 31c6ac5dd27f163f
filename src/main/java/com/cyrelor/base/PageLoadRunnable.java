package com.cyrelor.base;

/**
 * A runnable for running page load on the UI thread.
 */

class PageLoadRunnable implements Runnable {
    final PageLoadObserver observer;

    PageLoadRunnable(PageLoadObserver observer) {
        this.observer = observer;
    }

    /**
     * Closes the controls opened while waiting, then switches with the stored transition.
     */
    @Override
    public void run() {
        observer.host.hideControls();
        observer.host.switchPage(observer.pageId, observer.transition);
    }
}
