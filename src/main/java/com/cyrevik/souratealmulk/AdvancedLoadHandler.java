package com.cyrevik.souratealmulk;

/**
 * What a track-info fetch (a TrackInfoTask) reports: a live stream's status through
 * onReceived(ShoutcastInfo, url), a file's tags (a TrackInfo) through onReceived(Object, url),
 * and onDownloadEnd() when it is done, after a failure too.
 */
public interface AdvancedLoadHandler {

    void onCommitted();

    void onContent(String url);

    void onContent(String url, boolean canHandle);

    void onDownloadStart();

    void onDownloadEnd();

    void onReceived(Object result, String url);

    void onReceived(ShoutcastInfo result, String url);
}
