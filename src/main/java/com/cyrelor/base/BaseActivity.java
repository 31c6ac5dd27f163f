package com.cyrelor.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. Creating the first one also fetches the backend's config.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void createWithLayout(Bundle savedInstanceState, @LayoutRes int layoutId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        Application.configState.load(this);
    }

    /**
     * Whether this device can register for push notifications.
     */
    protected boolean isRegistrationAvailable() {
        return true;
    }
}
