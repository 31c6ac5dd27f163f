package com.cyrelor.reader.ui.display;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The display size, measured once by the first screen that needs it and shared by all.
 */
public class ScreenDimensions {
    private static final ScreenDimensions instance = new ScreenDimensions();

    private boolean initialized;
    private int width;
    private int height;

    /**
     * Sizes in pixels for the current orientation.
     */
    public static class Dimensions {
        /** The width a full-width cover is shown at. */
        public int coverWidth;
    }

    public static ScreenDimensions getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(Resources resources, int widthPx, int heightPx) {
        width = widthPx;
        height = heightPx;
        initialized = true;
    }

    /**
     * The display's long side is its width in landscape, its short side in portrait.
     */
    public Dimensions getDimensions(Resources resources) {
        boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Dimensions dimensions = new Dimensions();
        dimensions.coverWidth = landscape ? Math.max(width, height) : Math.min(width, height);
        return dimensions;
    }
}
