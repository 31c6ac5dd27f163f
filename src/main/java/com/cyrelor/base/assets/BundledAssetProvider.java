/*
 * Serves content packed into the app's assets, reading only from the subfolder named by a size
 * string chosen for large screens or phones. getStatus reports the shared complete Status when
 * that subfolder exists for an id, and null otherwise. openIndex and openAsset read id/size/name
 * and pass the stream through StreamDecryptor. One instance is created lazily and shared.
 */
package com.cyrelor.base.assets;

import android.content.res.AssetManager;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BundledAssetProvider implements AssetProvider {

    /**
     * Folder name looked up under each id, read once from string resources when the instance is
     * built.
     */
    private final String sizeSuffix;

    private static BundledAssetProvider instance;

    private BundledAssetProvider() {
        final int sizeId = Application.isLargeScreen() ? R.string.script_size : R.string.phone_size;
        this.sizeSuffix = Application.getContext().getString(sizeId);
    }

    public static synchronized BundledAssetProvider getInstance() {
        if (instance == null) {
            instance = new BundledAssetProvider();
        }
        return instance;
    }

    private String findAssetPath(String id) throws IOException {
        final AssetManager assetManager = Application.getContext().getAssets();
        final String[] sizes = assetManager.list(id);
        boolean found = false;
        // Only membership matters; for example, if the entries of id are phone and tablet and the
        // suffix is tablet, the result is id/tablet.
        for (final String s : sizes) {
            if (s.equals(sizeSuffix)) {
                found = true;
            }
        }
        return found ? id + File.separator + sizeSuffix : null;
    }

    @Override
    public AssetProvider.Status getStatus(String id) {
        try {
            String path = findAssetPath(id);
            // Null means the id has no folder for this size; an IOException from the asset listing
            // also ends in null.
            return (path != null) ? AssetProvider.Status.complete : null;
        } catch (IOException e) {
            Log.e("BundledAssetProvider", "getStatus: failed", e);
        }
        return null;
    }

    public InputStream openShareImage(String id) throws IOException {
        // Read straight from the id folder, outside the size folder, and returned without
        // decryption.
        return Application.getContext().getAssets().open(id + File.separator + "share.jpg");
    }

    private InputStream openRawAsset(String id, String name) throws IOException {
        final AssetManager assetManager = Application.getContext().getAssets();
        final String path = findAssetPath(id);
        return assetManager.open(path + File.separator + name);
    }

    @Override
    public InputStream openIndex(String id) throws IOException {
        return openAsset(id, "index.json");
    }

    @Override
    public InputStream openAsset(String id, String name) throws IOException {
        // Closing the returned stream also closes the raw asset stream it wraps.
        return StreamDecryptor.decrypt(openRawAsset(id, name));
    }

}
