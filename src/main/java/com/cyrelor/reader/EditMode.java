package com.cyrelor.reader;

import java.util.LinkedList;

/**
 * Edit mode of the My Books lists, shared by the on-device and subscription tabs.
 */
public class EditMode {
    private static boolean editing;
    private static LinkedList<?> items;

    public static boolean isEditing() {
        return editing;
    }

    public static void toggleEditing() {
        editing = !editing;
    }

    /**
     * The rows being edited; null once the loader's data is gone.
     */
    public static void setItems(LinkedList<?> items) {
        EditMode.items = items;
    }
}
