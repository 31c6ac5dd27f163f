/*
 * Shows the intro work in an IntroFragment that fills the content area. When that fragment reports
 * a dismissal, it stores the seen_intro flag in the default preferences and closes.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cyrelor.base.Application;
import com.cyrelor.base.BaseActivity;

/**
 * Plays the bundled intro over the store. Dismissing it marks it seen, so it plays only once.
 */
public class IntroActivity extends BaseActivity implements IntroFragment.DismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, IntroFragment.newInstance(Application.settings.getIntroWorkId()))
                    .commit();
        }
    }

    @Override
    public void onDismiss() {
        // apply writes in the background, so finish need not wait for the disk.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("seen_intro", true)
                .apply();
        finish();
    }
}
