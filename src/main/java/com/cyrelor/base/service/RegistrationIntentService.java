/*
 * Registers this device's push token with the backend on the IntentService worker thread. It then
 * records in default preferences whether the backend accepted the token, and announces the end
 * with a local broadcast. The flag is written before the broadcast is sent.
 */
package com.cyrelor.base.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.push.PushStandIn;

import java.io.IOException;

/**
 * Registers this device's push token with the backend, stores the outcome in pref
 * "sentTokenToServer" and then sends the local broadcast "registrationComplete".
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationService";

    public RegistrationIntentService() {
        super(TAG);
    }

    public static void startRegistration(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when the request throws an IOException or the response is unsuccessful, so a
        // failed attempt overwrites an earlier true.
        boolean sent = false;
        try {
            sent = ApiClientFactory.getApiClient(this).registerDevice(PushStandIn.token(this)).execute().isSuccessful();
        } catch (IOException e) {
            Log.w(TAG, "device registration failed", e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("sentTokenToServer", sent)
                .apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
