/*
 * Main drawer screen that starts Crashlytics crash reporting, listens on the app-local broadcast
 * bus for "registrationComplete", and starts RegistrationIntentService when the inherited
 * isRegistrationAvailable check allows it. The receiver is created once in onCreate. It is
 * registered in onCreate and again in onResume, and unregistered in onPause, so it listens only
 * while the activity is in the foreground.
 */
package com.cyrelor.reader.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.reader.DrawerActivity;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends DrawerActivity
{
    /**
     * Tracks whether registrationReceiver is currently registered. onCreate and onResume both call
     * registerRegistrationReceiver, and this flag makes sure the receiver is registered only once.
     */
    private AtomicBoolean registered = new AtomicBoolean();
    private BroadcastReceiver registrationReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //---- Crashlytics
        Fabric.with(this, new Crashlytics());
        
        // Registration receiver
        registrationReceiver = new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The flag is read but not acted upon
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };
        // Registering before the service is started below lets a completion broadcast sent during
        // startup be received; the onResume that follows onCreate finds the flag set and skips.
        registerRegistrationReceiver();

        if (isRegistrationAvailable())
        {
            //---- Notifications
            Intent intent = new Intent(this, RegistrationIntentService.class);
            RegistrationIntentService.startRegistration(this, intent);
        }
    }
    
    private void registerRegistrationReceiver()
    {
        if (!registered.get())
        {
            // Local registration receives only broadcasts sent through LocalBroadcastManager
            // inside this app, not system-wide ones.
            LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
            registered.set(true);
        }
    }
    
    @Override
    protected void onPause()
    {
        // Unregistering and clearing the flag go together: if the flag stayed true, the next
        // onResume would skip registration and the receiver would never return after a pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        registered.set(false);
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        registerRegistrationReceiver();
    }

    
}
