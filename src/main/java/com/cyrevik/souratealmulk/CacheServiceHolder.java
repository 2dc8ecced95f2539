package com.cyrevik.souratealmulk;

/**
 * A map of cached audio files keyed by their uri. AudioCacheMap holds the entries and
 * AudioCacheService forwards each call to its current map.
 */
public interface CacheServiceHolder {

    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    CacheItem getItem(String from);

    String getCacheDirPath();

    void setStatusListener(CacheStatusListener listener);

    void setProgress(String from, int progress);

    void setProgressStatus(String from, int progress, CacheItem.CacheState status);

    void setStatus(String from, CacheItem.CacheState status);

    void setPath(String from, String path);

    void setDownloaded(String from, boolean downloaded);

    boolean contains(String key);

    boolean isCached(String from);

    CacheItem.CacheState getStatus(String from);

    String getPath(String from);

    String getFileName(String from);

    String generatePath(String key);
}
