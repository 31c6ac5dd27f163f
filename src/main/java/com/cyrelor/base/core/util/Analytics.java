/*
 * Keeps the app's usage events in one shared instance and writes each one as a debug log line
 * under the tag Analytics, made of the event name and its values. Most methods pass their
 * arguments straight through. The sign-up events instead attach the series or work id stored
 * earlier by setSeriesId or setWorkId, so those setters must run first or the line carries null.
 */
package com.cyrelor.base.core.util;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * The app's usage events. No analytics service is linked into this build, so each event is
 * written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Created when the class loads; with the private constructor, this is the one instance that
     * getInstance returns.
     */
    private static final Analytics instance = new Analytics();

    /**
     * Read only by signUpAccepted, signUpDeclined and signUpLater, and keeps its last value until
     * it is set again.
     */
    private String seriesId;
    /**
     * Read only by logSignUpSignIn, logSignUpCancelled and logSignUpLater, and keeps its last
     * value until it is set again.
     */
    private String workId;

    private Analytics() {}

    public static Analytics getInstance() {
        return instance;
    }

    private void track(String event, Object... values) {
        // Arrays.toString gives a bracketed, comma-separated form, so trackCategoryOpened("c1",
        // "Drama", 2, 5) logs "categoryOpened [c1, Drama, 2, 5]"; a null value prints as null, and
        // a call with no values prints [].
        Log.d(TAG, event + " " + Arrays.toString(values));
    }

    /**
     * An exception passed as error is printed through its toString, so the line shows its class
     * and message but not its stack trace.
     */
    public void logError(String where, Object error) { track("error", where, error); }

    public void trackCategory(String id, Intent intent) { track("category", id, intent); }

    public void trackCollection(String id, Intent intent) { track("collection", id, intent); }

    public void trackCategoryOpened(String id, String name, int row, int position) { track("categoryOpened", id, name, row, position); }

    public void trackCollectionOpened(String id, String name, int row, int position) { track("collectionOpened", id, name, row, position); }

    public void trackSearch() { track("search"); }

    public void trackSearchSucceeded(String query) { track("searchSucceeded", query); }

    public void trackSearchFailed(String query, String message) { track("searchFailed", query, message); }

    public void trackSearchResultSelected(String id, String type) { track("searchResultSelected", id, type); }

    public void trackSeriesOpened(String id) { track("seriesOpened", id); }

    public void trackWorkOpened(String id) { track("workOpened", id); }

    public void trackSeriesViewMode(String seriesId, String mode) { track("seriesViewMode", seriesId, mode); }

    public void trackWorkRemoved(String id) { track("workRemoved", id); }

    public void trackDownloadRemoved(String id) { track("downloadRemoved", id); }

    public void trackOnDeviceViewed() { track("onDeviceViewed"); }

    public void trackInCloudViewed() { track("inCloudViewed"); }

    public void trackLibraryTabViewed() { track("libraryTabViewed"); }

    public void setSeriesId(String seriesId) { this.seriesId = seriesId; }

    public void setWorkId(String workId) { this.workId = workId; }

    public void signUpAccepted() { track("signUpAccepted", seriesId); }

    public void signUpDeclined() { track("signUpDeclined", seriesId); }

    public void signUpLater() { track("signUpLater", seriesId); }

    public void logSignUpSignIn() { track("signUpSignIn", workId); }

    public void logSignUpCancelled() { track("signUpCancelled", workId); }

    /**
     * signUpLater and logSignUpLater log the same event name; the line tells them apart only by
     * whether a series id or a work id follows it.
     */
    public void logSignUpLater() { track("signUpLater", workId); }

    public void logSeriesClick(String workId, String seriesId) { track("seriesClick", workId, seriesId); }

    public void logPreviewClick(String workId) { track("previewClick", workId); }

    public void logCoverClick(String workId) { track("coverClick", workId); }

    public void logScriptView(String workId, String scriptId) { track("scriptView", workId, scriptId); }

    public void logPageIndex(String workId, int index) { track("pageIndex", workId, index); }

    public void logPageView(String workId, String pageId) { track("pageView", workId, pageId); }

    public void trackOrientationChange(int orientation) { track("orientation", orientation); }

    public void trackShare(String workId, String pageId, Intent intent) { track("share", workId, pageId, intent); }

    public void trackEndPageDismissed(String workId) { track("endPageDismissed", workId); }

    public void trackEndPageRestored(String workId) { track("endPageRestored", workId); }

    public void trackEndPageFull(String workId) { track("endPageFull", workId); }

    public void trackEndPageMin(String workId) { track("endPageMin", workId); }
}
