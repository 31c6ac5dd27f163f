package com.cyrelor.base.layout;

/**
 * Page geometry in the script's own units.
 */
public final class PageLayout {

    private PageLayout() {
    }

    /**
     * A page's size, from its "WxH" text.
     */
    public static final class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
