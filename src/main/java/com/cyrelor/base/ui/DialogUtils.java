/*
 * Restyles the button labels of an alert dialog through TextUtils2.formatText; any other Dialog is
 * left untouched.
 */
package com.cyrelor.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import com.cyrelor.base.core.util.TextUtils2;

public final class DialogUtils {
    private DialogUtils() {}

    /**
     * Gives a shown alert dialog's buttons the app's text style.
     */
    public static void styleDialog(Context context, Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) {
            return;
        }
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : buttons) {
            // getButton gives null for a button the dialog does not have, so only the buttons it
            // has are restyled.
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null) {
                button.setText(TextUtils2.formatText(button.getText()));
            }
        }
    }
}
