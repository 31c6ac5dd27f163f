package com.cyrelor.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * The about dialog opened from the drawer footer: the app name and its version.
 */
public class AboutFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = getString(R.string.version_label, info.versionName, String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the dialog shows the name only.
        }

        return new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog))
                .setTitle(R.string.app_name)
                .setMessage(version)
                .setPositiveButton(R.string.ok_label, null)
                .create();
    }
}
