/*
 * Simple holder describing a toolbar menu: a menu resource, a second debug-named menu resource, a
 * title and a visibility flag. Drawer fragments hand it to `configureToolbar`. The getters return
 * the boxed values as stored, so any of them can be null.
 */
package com.cyrelor.reader;

class MenuItemData {
  private Integer menuRes;
  private Integer debugMenuRes;
  private String title;
  private Boolean visible;

  MenuItemData(Integer menuRes, Integer debugMenuRes, String title, Boolean visible) {
    this.menuRes = menuRes;
    this.debugMenuRes = debugMenuRes;
    this.title = title;
    this.visible = visible;
  }

  Boolean isVisible() {
    return visible;
  }

  Integer getMenuRes() {
    return menuRes;
  }

  Integer getDebugMenuRes() {
    return debugMenuRes;
  }

  String getTitle() {
    return title;
  }
}
