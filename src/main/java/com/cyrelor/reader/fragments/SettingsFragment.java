/*
 * Settings screen built from the pref_general preferences resource and shown under its own
 * toolbar. onCreateView wraps the list made by the base class in the fragment_settings layout and
 * hands that layout's toolbar to the host. The host must therefore be a DrawerActivity, or the
 * cast fails.
 */
package com.cyrelor.reader.fragments;

import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.graphicpop.reader.asia.R;
import com.cyrelor.reader.DrawerActivity;

public class SettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.pref_general, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The preference list goes below the toolbar the other drawer screens have.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        // The base list is created with the wrapper as its parent, then added after the layout's
        // existing children, such as the toolbar.
        layout.addView(super.onCreateView(inflater, layout, savedInstanceState));
        DrawerActivity activity = (DrawerActivity) getActivity();
        activity.setupToolbar((Toolbar) layout.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setIcon(R.drawable.logo);
        return layout;
    }
}
