package com.cyrelor.base.progress;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * The reading position of each work, kept in plain shared preferences: the page to resume at, the
 * page shown before it, and the link history.
 */
public final class DownloadManager {
    private static DownloadManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Where to resume: firstPageId is the page last shown, secondPageId the one shown before it.
     */
    public static final class Download {
        public String firstPageId;
        public String secondPageId;
    }

    public static final class DownloadState {
        /**
         * Pages left by links, newest at the tail.
         */
        public final LinkedList<String> pageHistory;

        DownloadState(LinkedList<String> pageHistory) {
            this.pageHistory = pageHistory;
        }
    }

    private DownloadManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("reading_progress", Context.MODE_PRIVATE);
    }

    /**
     * One store per running application.
     */
    public static synchronized DownloadManager get(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new DownloadManager(appContext);
        }
        return instance;
    }

    /**
     * The record of the work; an empty one for a work never read (the player always asks with
     * create set).
     */
    public Download getDownload(String workId, boolean create) {
        Download download = new Download();
        download.firstPageId = prefs.getString("page:" + workId, null);
        download.secondPageId = prefs.getString("previous:" + workId, null);
        return download;
    }

    /**
     * Records a page shown and the one before it.
     */
    public void recordPage(String workId, String pageId, String lastPageId, boolean isLastPage) {
        prefs.edit()
                .putString("page:" + workId, pageId)
                .putString("previous:" + workId, lastPageId)
                .apply();
    }

    /**
     * Saves the page on screen as the one to resume at.
     */
    public void saveProgress(Context context, String workId, String pageId) {
        prefs.edit().putString("page:" + workId, pageId).apply();
    }

    /**
     * Null when no history was saved for the work.
     */
    public DownloadState getSavedState(String workId) {
        String history = prefs.getString("history:" + workId, null);
        if (history == null) {
            return null;
        }
        LinkedList<String> pages = new LinkedList<>();
        if (!history.isEmpty()) {
            pages.addAll(Arrays.asList(history.split(",")));
        }
        return new DownloadState(pages);
    }

    /**
     * Page ids are stored joined by commas.
     */
    public void saveHistory(String workId, LinkedList<String> history) {
        prefs.edit().putString("history:" + workId, TextUtils.join(",", history)).apply();
    }
}
