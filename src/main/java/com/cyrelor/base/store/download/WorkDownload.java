package com.cyrelor.base.store.download;

/**
 * A work's copy: whether the download store holds it complete, and the address of its package
 * (null when none is known).
 */
public class WorkDownload {
    public final String downloadUrl;
    private final boolean cached;

    public WorkDownload(boolean cached, String downloadUrl) {
        this.cached = cached;
        this.downloadUrl = downloadUrl;
    }

    public boolean isCached() {
        return cached;
    }
}
