package com.cyrevik.souratealmulk;

/**
 * A live stream server's status, as its status page (7.html) gives it:
 * current listeners, status (1 online), peak, maximum and unique listeners, bitrate, song title.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The one instance that stands for "no status". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /** Reads the comma-separated body of a status page; null when it is not one. */
    static ShoutcastInfo parse(String page) {
        String body = page.replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.title = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
