/*
 * Keeps the last delivered result, so a restarted loader hands it out at once, and runs
 * loadInBackground on a worker thread when nothing is kept or the content changed. Stopping
 * cancels a running load; reset also drops the kept result.
 */
package com.cyrelor.base.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Runs loadInBackground() on a worker thread and keeps the last result for the next start.
 */
public abstract class BaseAsyncLoader<T> extends AsyncTaskLoader<T> {
    private T result;

    public BaseAsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // If a result is kept and the content changed, the old result is shown first and a fresh
        // load then replaces it; a kept null counts as nothing kept.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        result = null;
    }
}
