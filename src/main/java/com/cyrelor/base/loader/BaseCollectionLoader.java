package com.cyrelor.base.loader;

import android.content.Context;

import com.cyrelor.base.async.RequestLoader;
import com.cyrelor.base.net.models.Collection;

/**
 * A loader of one collection. loadCollection() starts the request, which ends in
 * deliverCollection or deliverError; RequestLoader keeps the last result.
 */
public abstract class BaseCollectionLoader<T> extends RequestLoader<T> {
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
    protected void fetch() {
        loadCollection();
    }
}
