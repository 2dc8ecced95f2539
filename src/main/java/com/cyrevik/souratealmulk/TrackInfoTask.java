package com.cyrevik.souratealmulk;

import android.os.AsyncTask;

/**
 * A track-info fetch off the main thread. It reports to its AdvancedLoadHandler from there:
 * onDownloadStart, what it found (or an empty result when it failed), then onDownloadEnd. A
 * cancelled fetch reports nothing more.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    protected final AdvancedLoadHandler handler;

    protected TrackInfoTask(AdvancedLoadHandler handler) {
        this.handler = handler;
    }

    /** Fetches and reports what was found; failures report an empty result. */
    protected abstract void fetch(P param);

    @SafeVarargs
    @Override
    protected final Void doInBackground(P... params) {
        handler.onDownloadStart();
        fetch(params[0]);
        if (!isCancelled()) {
            handler.onDownloadEnd();
        }
        return null;
    }
}
