/*
 * Reads the app's settings from the asset settings.properties and answers them through named
 * getters. A string getter returns null for a key that is missing or set to an empty value. A flag
 * is true only for the text true, in any case, so a missing file leaves every setting unset and
 * every flag off.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * The app's settings, read from assets/settings.properties. An empty value counts as unset.
 */
public class AppProperties extends Properties {
    private static final String TAG = AppProperties.class.getSimpleName();

    public static AppProperties load(Context context) {
        AppProperties properties = new AppProperties();
        try (InputStream in = context.getAssets().open("settings.properties")) {
            // Properties.load on a raw stream reads ISO-8859-1, so the UTF-8 reader is what keeps
            // non-ASCII values intact.
            properties.load(new InputStreamReader(in, Charset.forName("UTF-8")));
        } catch (IOException e) {
            // The failure is only logged and the object is still returned, so callers never see an
            // exception from loading.
            Log.e(TAG, "cannot read settings", e);
        }
        return properties;
    }

    @Override
    public String getProperty(String key) {
        String value = super.getProperty(key);
        // A line such as BASE_URL= gives an empty string from the base map, and that becomes null
        // here, just like an absent key.
        return value == null || value.isEmpty() ? null : value;
    }

    private boolean isEnabled(String key) {
        // parseBoolean(null) is false, so an unset flag stays off; "TRUE" turns a flag on, while
        // "yes" or "1" do not.
        return Boolean.parseBoolean(getProperty(key));
    }

    public String getBaseUrl() { return getProperty("BASE_URL"); }

    public String getLandingId() { return getProperty("LANDING_ID"); }

    public String getLandingType() { return getProperty("LANDING_TYPE"); }

    public String getBrowseCollectionId() { return getProperty("BROWSE_COLLECTION_ID"); }

    public String getBrowseCollectionType() { return getProperty("BROWSE_COLLECTION_TYPE"); }

    public String getIntroWorkId() { return getProperty("INTRO_WORK_ID"); }

    public boolean isOnboardingEnabled() { return isEnabled("ONBOARDING_ENABLED"); }

    public boolean isListModeOnly() { return isEnabled("LIST_MODE_ONLY"); }

    public boolean isShareLinkOverrideEnabled() { return isEnabled("SHARE_LINK_OVERRIDE_ENABLED"); }

    public String getShareLinkOverride() { return getProperty("SHARE_LINK_OVERRIDE"); }

    public boolean isSubscriptionEnabled() { return isEnabled("SUBSCRIPTION_ENABLED"); }

    public boolean isPlayBillingEnabled() { return isEnabled("PLAY_BILLING_ENABLED"); }

    /** index is 1 to 3. */
    public String getSubscriptionSku(int index) { return getProperty("SUBSCRIPTION_SKU_" + index); }

    public String getSubscriptionName() { return getProperty("SUBSCRIPTION_NAME"); }

    public String getSubscriptionPrice() { return getProperty("SUBSCRIPTION_PRICE"); }

    public String getSubscriptionDays() { return getProperty("SUBSCRIPTION_DAYS"); }
}
