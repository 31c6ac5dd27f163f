package com.cyrelor.base.core.util;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The reader's controls: the action bar and the settings panel, shown and hidden together. While
 * they are hidden the page views dim the system bars.
 */
public final class ControlsHelper {
    private final AppCompatActivity activity;
    private final View[] pageViews;
    private final View settingsPanel;
    /**
     * The controls start shown, as the layout has them, until the first closePanel.
     */
    private boolean open = true;

    private ControlsHelper(AppCompatActivity activity, View[] pageViews, View settingsPanel) {
        this.activity = activity;
        this.pageViews = pageViews;
        this.settingsPanel = settingsPanel;
    }

    /**
     * settingsPanel may be null.
     */
    public static ControlsHelper create(AppCompatActivity activity, View[] pageViews, View settingsPanel) {
        return new ControlsHelper(activity, pageViews, settingsPanel);
    }

    /**
     * Opens the controls; false when they were open already.
     */
    public boolean openPanel() {
        if (open) {
            return false;
        }
        open = true;
        apply();
        return true;
    }

    /**
     * Closes the controls; false when they were closed already.
     */
    public boolean closePanel() {
        if (!open) {
            return false;
        }
        open = false;
        apply();
        return true;
    }

    public boolean isPanelOpen() {
        return open;
    }

    /**
     * Gives the system bars back while the reader is not in front.
     */
    public void pause() {
        for (View view : pageViews) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public void resume() {
        apply();
    }

    private void apply() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (open) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
        if (settingsPanel != null) {
            settingsPanel.setVisibility(open ? View.VISIBLE : View.GONE);
        }
        for (View view : pageViews) {
            view.setSystemUiVisibility(open ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
