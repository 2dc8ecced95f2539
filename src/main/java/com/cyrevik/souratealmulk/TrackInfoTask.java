package com.cyrevik.souratealmulk;

import android.os.AsyncTask;

/**
 * A track-info fetch off the main thread. On the main thread it reports to its
 * AdvancedLoadHandler: onDownloadStart, what it found (an empty result when it failed), then
 * onDownloadEnd. A cancelled fetch reports nothing more.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    protected final AdvancedLoadHandler handler;
    /** The url the fetch is about, when it has one. */
    protected String url;

    protected TrackInfoTask(AdvancedLoadHandler handler) {
        this.handler = handler;
    }

    /** Fetches off the main thread: a ShoutcastInfo or a TrackInfo, empty when it fails. */
    protected abstract Object fetch(P param);

    @Override
    protected void onPreExecute() {
        handler.onDownloadStart();
    }

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        return fetch(params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            handler.onReceived((ShoutcastInfo) result, url);
        } else {
            handler.onReceived(result, url);
        }
        handler.onDownloadEnd();
    }
}
