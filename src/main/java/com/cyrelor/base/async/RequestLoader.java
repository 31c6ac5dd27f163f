package com.cyrelor.base.async;

import android.content.Context;
import android.content.Loader;
import android.os.Handler;
import android.os.Looper;

/**
 * A loader whose fetch() starts an asynchronous request that ends in deliverResult. The last
 * result, null included, is kept and handed out again on start.
 */
public abstract class RequestLoader<T> extends Loader<T> {
    /** The main-thread handler handed on to what the result carries. */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private T result;
    private boolean delivered;

    public RequestLoader(Context context) {
        super(context);
    }

    protected abstract void fetch();

    @Override
    protected void onStartLoading() {
        if (delivered) {
            super.deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        fetch();
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        delivered = true;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        result = null;
        delivered = false;
    }
}
