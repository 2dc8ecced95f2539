package com.cyrevik.souratealmulk;

/**
 * The tags of an audio file; a tag the file lacks is null. Files carry no description tag that
 * the media retriever reads, so description stays null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
