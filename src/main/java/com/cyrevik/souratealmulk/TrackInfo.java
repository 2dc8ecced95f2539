package com.cyrevik.souratealmulk;

/**
 * The tags of an audio file; a field the file lacks is empty.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
