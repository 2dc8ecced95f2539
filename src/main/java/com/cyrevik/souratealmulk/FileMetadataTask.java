/*
 * Fills a TrackInfo from the tags MediaMetadataRetriever reads from a local path or an http(s)
 * url, then hands the retriever to AssetInfoTask.release.
 */
package com.cyrevik.souratealmulk;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or a remote url into a TrackInfo.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(AdvancedLoadHandler handler) {
        super(handler);
    }

    @Override
    protected Object fetch(String url) {
        this.url = url;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = new TrackInfo();
        try {
            // Remote urls use the overload that takes request headers, here none.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            info = AssetInfoTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            AssetInfoTask.release(retriever);
        }
        return info;
    }
}
