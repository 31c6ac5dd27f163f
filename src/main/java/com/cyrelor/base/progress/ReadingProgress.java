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
public final class ReadingProgress {
    private static ReadingProgress instance;

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Where to resume: pageId is the page last shown, previousPageId the one shown before it.
     */
    public static final class Position {
        public String pageId;
        public String previousPageId;
    }

    public static final class SavedState {
        /**
         * Pages left by links, newest at the tail.
         */
        public final LinkedList<String> pageHistory;

        SavedState(LinkedList<String> pageHistory) {
            this.pageHistory = pageHistory;
        }
    }

    private ReadingProgress(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("reading_progress", Context.MODE_PRIVATE);
    }

    /**
     * One store per running application.
     */
    public static synchronized ReadingProgress get(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new ReadingProgress(appContext);
        }
        return instance;
    }

    /**
     * The record of the work; an empty one for a work never read (the player always asks with
     * create set).
     */
    public Position getPosition(String workId, boolean create) {
        Position position = new Position();
        position.pageId = prefs.getString("page:" + workId, null);
        position.previousPageId = prefs.getString("previous:" + workId, null);
        return position;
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
    public SavedState getSavedState(String workId) {
        String history = prefs.getString("history:" + workId, null);
        if (history == null) {
            return null;
        }
        LinkedList<String> pages = new LinkedList<>();
        if (!history.isEmpty()) {
            pages.addAll(Arrays.asList(history.split(",")));
        }
        return new SavedState(pages);
    }

    /**
     * Page ids are stored joined by commas.
     */
    public void saveHistory(String workId, LinkedList<String> history) {
        prefs.edit().putString("history:" + workId, TextUtils.join(",", history)).apply();
    }
}
