/*
 * Keeps process-wide state in statics that onCreate resets: the loaded settings, the device type,
 * the backend config holder, and the update and sign-up flags. It also keeps per-instance launch
 * counts that persist in shared preferences. ConfigState fetches the backend config with at most
 * one request in flight, sets updateRequired and updateAvailable from the installed version code,
 * and then notifies its observers. getContext hands the running instance to code that has no
 * Context of its own, so it returns null until onCreate has run.
 */
package com.cyrelor.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.managers.SessionController;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.List;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * App-wide state: the settings, the backend's config, the update flags, the launch counter and
 * the user's subscriptions.
 */
public class Application extends android.app.Application {

    public enum DeviceType {
        PHONE,
        TABLET,
        TV
    }

    /**
     * Null until onCreate has loaded it.
     */
    public static AppProperties settings;
    /**
     * Replaced in onCreate, so each new Application starts with no config and no request in
     * flight.
     */
    public static ConfigState configState = new ConfigState();
    public static DeviceType deviceType = DeviceType.PHONE;
    /** Set from the backend's config: this version is below the minimum. */
    public static boolean updateRequired;
    /** Set from the backend's config: a newer version exists. Cleared once the dialog is shown. */
    public static boolean updateAvailable;
    /** The sign-up prompt is shown at most once per process. */
    public static boolean signUpPrompted;

    private static Application instance;

    /**
     * Launches counted so far, this one included; the first launch gives 1.
     */
    public int launchCount;
    public long firstLaunchTime;
    /**
     * The same controller is returned by getSessionController and getSubscriptionManager.
     */
    private final SessionController sessionController = new SessionController();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code reached from the lines below can already call
        // getContext.
        instance = this;
        settings = AppProperties.load(this);
        configState = new ConfigState();
        updateRequired = false;
        updateAvailable = false;
        // Every static flag is reset, so the process starts with no update known and no sign-up
        // prompt shown.
        signUpPrompted = false;
        deviceType = detectDeviceType();

        SharedPreferences prefs = getSharedPreferences("launches", MODE_PRIVATE);
        // The stored count is read and this launch is added before it is written back: a first
        // launch reads 0 and stores 1, and the next launch stores 2.
        launchCount = prefs.getInt("launch_count", 0) + 1;
        // The current time is only the default, so it is stored on the first launch and the stored
        // value is read back after that.
        firstLaunchTime = prefs.getLong("first_launch_time", System.currentTimeMillis());
        prefs.edit().putInt("launch_count", launchCount).putLong("first_launch_time", firstLaunchTime).apply();
    }

    private DeviceType detectDeviceType() {
        // Leanback is checked first, so a TV with a large screen is classed as TV rather than
        // TABLET.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return DeviceType.TV;
        }
        // Masks out the screen size bucket, so LARGE and XLARGE screens count as tablets and SMALL
        // and NORMAL screens count as phones.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceType.TABLET : DeviceType.PHONE;
    }

    /**
     * True on large screens, which use the script-size assets rather than the phone-size ones.
     */
    public static boolean isLargeScreen() {
        // TV also counts as large, since only PHONE is excluded.
        return deviceType != DeviceType.PHONE;
    }

    public static Context getContext() {
        return instance;
    }

    public static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        // NEW_TASK lets a Context that is not an Activity start the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    /**
     * The backend's list replaces what was known; null forgets it.
     */
    public void setUserSubscriptions(List<UserSubscription> subscriptions) {
        sessionController.setSubscriptions(subscriptions);
    }

    public SessionController getSubscriptionManager() {
        return sessionController;
    }

    /**
     * Holds the backend's config once it has arrived and tells its observers.
     */
    public static class ConfigState extends Observable {
        public AppConfig appConfig;
        private boolean loading;

        /**
         * Fetches the config once; also sets the update flags from it.
         */
        public void load(final Context context) {
            // Returns early while a config is held or a request is pending, so each screen can
            // call this on creation and still only start one fetch.
            if (appConfig != null || loading) {
                return;
            }
            loading = true;
            ApiClientFactory.getApiClient(context).config().enqueue(new Callback<AppConfig>() {
                @Override
                public void onResponse(Call<AppConfig> call, Response<AppConfig> response) {
                    // loading is cleared on every outcome, so a failed or empty reply lets the
                    // next call retry.
                    loading = false;
                    if (response.isSuccessful() && response.body() != null) {
                        appConfig = response.body();
                        int version = versionCode(context);
                        // For example, installed 12 with minimum 14 and latest 15 sets both flags,
                        // while installed 15 sets neither.
                        updateRequired = version < appConfig.minimumVersion;
                        updateAvailable = version < appConfig.latestVersion;
                        // Observers are only told when a config has been stored.
                        setChanged();
                        notifyObservers();
                    }
                }

                @Override
                public void onFailure(Call<AppConfig> call, Throwable t) {
                    loading = false;
                }
            });
        }

        private static int versionCode(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Returning 0 puts the app below any positive minimum, so updateRequired becomes
                // true.
                return 0;
            }
        }
    }
}
