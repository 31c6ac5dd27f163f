package com.cyrelor.reader.fragments;

import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;

import com.graphicpop.reader.asia.R;

public class SettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // When rootKey is non-null, the screen shown is the nested preference screen with that
        // key.
        setPreferencesFromResource(R.xml.pref_general, rootKey);
    }
}
