/*
 * Holds the list of extra navigation entries, each a type, id and title in ExtraItem.
 */
package com.cyrelor.base.net.models;

import java.util.List;

public class Navigation {
    public static final class ExtraItem {
        public String type;
        public String id;
        public String title;
    }

    public List<ExtraItem> extraItems;

}
