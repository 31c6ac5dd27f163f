package com.cyrelor.base.content;

import android.content.Context;

import com.cyrelor.base.loaders.BaseAsyncLoader;

/**
 * A background loader that tells whether a load is running, from the forced start until its
 * result or its cancellation arrives.
 */
public abstract class BaseLoader<T> extends BaseAsyncLoader<T> {
    private volatile boolean loading;

    public BaseLoader(Context context) {
        super(context);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onForceLoad() {
        loading = true;
        super.onForceLoad();
    }

    @Override
    public void deliverResult(T data) {
        loading = false;
        super.deliverResult(data);
    }

    @Override
    public void onCanceled(T data) {
        loading = false;
        super.onCanceled(data);
    }
}
