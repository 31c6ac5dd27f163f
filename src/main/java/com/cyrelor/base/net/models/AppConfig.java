package com.cyrelor.base.net.models;

/**
 * The backend's configuration for this app: extra navigation and the app versions it supports.
 */
public class AppConfig {
    public Navigation navigation;
    /** Versions below this one must update. */
    public int minimumVersion;
    /** The newest version in the store. */
    public int latestVersion;
}
