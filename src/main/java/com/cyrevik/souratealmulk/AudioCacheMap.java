/*
 * Keeps one cache record per uri (path, downloaded flag, state, progress) in insertion order, plus
 * the folder that new files go into. Writers go through entry(), which creates a record on first
 * use. Readers go through getItem(), which returns a new empty record for an unknown uri without
 * storing it. State changes reach the single listener, if one is set. The whole map round-trips
 * through toJson() and fromJson(), which serve both the parcel and the saved file.
 */
package com.cyrevik.souratealmulk;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map itself: one CacheItem per uri. It travels between AudioCacheService and its
 * loader and saver as a Parcelable, and is stored as JSON. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheServiceHolder, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private String cacheDir;
    /**
     * Neither toJson nor the parcel writes it, so a map rebuilt from either has no listener until
     * one is set again.
     */
    private transient CacheStatusListener listener;

    public AudioCacheMap() {
        // The app's own cache folder on external storage, known without a Context.
        this.cacheDir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyrevik.souratealmulk/cache/audio").getPath();
    }

    /**
     * Get-or-create under the map's lock, so two callers asking for the same new uri share one
     * record.
     */
    private synchronized CacheItem entry(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    private void notifyStatus(String from, CacheItem.CacheState status) {
        if (listener != null) {
            listener.onStatusChanged(from, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // An unknown uri gets a new empty record on each call, and changes made to it are lost;
        // only the setters store data.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setStatusListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String from, int progress) {
        // Progress alone does not reach the listener; only the setters that change the state
        // notify it.
        entry(from).progress = progress;
    }

    @Override
    public void setProgressStatus(String from, int progress, CacheItem.CacheState status) {
        CacheItem item = entry(from);
        item.progress = progress;
        item.state = status;
        notifyStatus(from, status);
    }

    @Override
    public void setStatus(String from, CacheItem.CacheState status) {
        entry(from).state = status;
        notifyStatus(from, status);
    }

    @Override
    public void setPath(String from, String path) {
        // A null path is stored as an empty string, matching CacheItem's default, so getFileName
        // never gets null.
        entry(from).path = path != null ? path : "";
    }

    @Override
    public void setDownloaded(String from, boolean downloaded) {
        entry(from).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String from) {
        CacheItem item = items.get(from);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String from) {
        return getItem(from).state;
    }

    @Override
    public String getPath(String from) {
        return getItem(from).path;
    }

    @Override
    public String getFileName(String from) {
        return new File(getPath(from)).getName();
    }

    /**
     * A file in the cache folder named after the uri's hash and keeping its extension; a number
     * is added while that name is taken, so each call gives a file that does not exist yet.
     */
    @Override
    public String generatePath(String key) {
        String name = Integer.toHexString(key.hashCode());
        String last = key.substring(key.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot) : "";
        File file = new File(cacheDir, name + extension);
        // Only checks which files exist and creates none. For example, with <hash>.mp3 already
        // present the result ends in <hash>-1.mp3.
        for (int i = 1; file.exists(); i++) {
            file = new File(cacheDir, name + "-" + i + extension);
        }
        return file.getPath();
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("path", item.path)
                    .put("downloaded", item.downloaded).put("state", item.state.name())
                    .put("progress", item.progress));
        }
        return new JSONObject().put("dir", cacheDir).put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A document without dir falls back to the constructor's default folder. A missing items
        // array or an item without uri throws JSONException.
        map.cacheDir = json.optString("dir", map.cacheDir);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.entry(o.getString("uri"));
            item.path = o.optString("path");
            item.downloaded = o.optBoolean("downloaded");
            // A missing state reads as NONE, while an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(o.optString("state", CacheItem.CacheState.NONE.name()));
            item.progress = o.optInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The parcel carries the same JSON text as the saved file. A JSON failure is rethrown
            // unchecked because writeToParcel cannot throw checked exceptions.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
