/*
 * Reads an asset's title, artist, album and year through MediaMetadataRetriever, as the fetch step
 * of a TrackInfoTask whose handler gets the result. fetch() takes ownership of the descriptor it
 * is given and closes it along with the retriever, whether reading works or not; read() and
 * release() are static so other code can reuse them.
 */
package com.cyrevik.souratealmulk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as its opened descriptor (closed here), into a TrackInfo.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(AdvancedLoadHandler handler) {
        super(handler);
    }

    @Override
    protected Object fetch(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Starts as an empty TrackInfo, so a source the retriever rejects still yields tags (all
        // null) rather than nothing.
        TrackInfo info = new TrackInfo();
        try {
            // An asset descriptor can point into a larger file, so the offset and length bound
            // what the retriever reads.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            info = read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
