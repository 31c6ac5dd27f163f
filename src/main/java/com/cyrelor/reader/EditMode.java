package com.cyrelor.reader;

import java.util.LinkedList;

/**
 * Edit mode of the My Books lists, shared by the on-device and subscription tabs.
 */
public class EditMode {
    private static boolean editing;

    public static boolean isEditing() {
        return editing;
    }

    public static void toggleEditing() {
        editing = !editing;
    }

    /**
     * Called with null once the loader's data is gone; nothing reads the rows, so none are kept.
     */
    public static void setItems(LinkedList<?> items) {
    }
}
