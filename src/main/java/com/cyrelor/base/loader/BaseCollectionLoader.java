package com.cyrelor.base.loader;

import android.content.Context;
import android.content.Loader;
import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.net.models.Collection;

/**
 * A loader of one collection. loadCollection() starts the request, which ends in
 * deliverCollection or deliverError. The last result is kept and handed out again on start.
 */
public abstract class BaseCollectionLoader<T> extends Loader<T> {
    /** The main-thread handler handed on to what the result carries. */
    protected final Handler options = new Handler(Looper.getMainLooper());

    private T result;

    public BaseCollectionLoader(Context context) {
        super(context);
    }

    protected abstract void deliverError(Throwable e);

    protected abstract void deliverCollection(Collection collection, boolean cached);

    /**
     * Without a source of its own, the loader delivers an empty collection.
     */
    protected void loadCollection() {
        deliverCollection(new Collection(), false);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            super.deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        loadCollection();
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        result = null;
    }
}
