package com.cyrelor.base.browse;

/**
 * Shows a category, collection or bundle list in the host's browse area.
 */
public interface BrowseNavigator {
    /**
     * A null id shows the host's own starting content.
     */
    void showBrowse(String id, String type, String title, Boolean isFromDrawer);
}
