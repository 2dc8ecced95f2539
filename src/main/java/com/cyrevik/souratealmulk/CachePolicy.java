package com.cyrevik.souratealmulk;

import android.os.Environment;

/**
 * What the device allows the audio cache right now: cached files can be used while external
 * storage is readable, and files can be downloaded or deleted only while it is writable.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
