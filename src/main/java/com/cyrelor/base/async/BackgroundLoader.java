package com.cyrelor.base.async;

import android.content.Context;

import com.cyrelor.base.assets.Snapshot;
import com.cyrelor.base.loaders.BaseAsyncLoader;

/**
 * Base of loaders that parse a script on a worker thread; the parsed Snapshot is kept for the
 * next start.
 */
public abstract class BackgroundLoader extends BaseAsyncLoader<Snapshot> {

    public BackgroundLoader(Context context) {
        super(context);
    }
}
