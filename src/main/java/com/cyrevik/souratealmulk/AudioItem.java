package com.cyrevik.souratealmulk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its texts, its url (an asset path, a file, or a remote address) and
 * its kind.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, named as the screens' track type arrays name them. */
    public enum StreamType {
        ASSET, FILE, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The kind named by a track type array entry. */
        static StreamType of(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.REMOTE);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public String url;
    public StreamType stream;

    public AudioItem(String url, String title, String description, StreamType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLocalAsset() {
        return stream == StreamType.ASSET;
    }

    /** Reached over the network: a remote file or a live stream. */
    public boolean isRemote() {
        return stream == StreamType.REMOTE || stream == StreamType.LIVE;
    }

    /** Whether the url means something to others, so shared texts carry it. */
    public boolean isUrlDisplayed() {
        return isRemote();
    }

    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(stream.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
