/*
 * Handles each intent on the IntentService worker thread. It reads an AudioItem, an optional asset
 * folder and a sound type from extras named with PREFIX, copies the track's bytes into a media
 * store entry in that type's public folder, then makes that entry the type's default sound. On Q
 * and later the media store creates the entry and the bytes go through its output stream; earlier
 * versions write the file directly and then register its path. Any IOException or RuntimeException
 * changes the result to ERROR, and exactly one broadcast with the default category is sent either
 * way.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset inside the
 * playlist's folder, a file, or a remote file) into the matching public folder through the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and both reply actions are built from this prefix, so senders and listeners
     * must use the same string.
     */
    private static final String PREFIX = "com.cyrevik.souratealmulk.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing item extra leaves item null, and its first use inside the try throws
        // NullPointerException, which the catch turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone, and any type other than notification or alarm
        // selects the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // For the three standard types exactly one of these flags is true, and IS_MUSIC is
            // always false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder, and the copy goes into it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                // open is called inside this try, so the media store stream is still closed when
                // opening the source fails; copy closes both streams when it finishes.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(open(item, folder), out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream below throws FileNotFoundException and the reply is ERROR.
                dir.mkdirs();
                File target = new File(dir, name);
                // A file with the same name in that folder is overwritten.
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(open(item, folder), out);
                }
                // Before Q the row is tied to the written file through its absolute path in the
                // DATA column.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + target);
                }
            }
            // Runs only after a row was inserted, because both branches throw when insert returns
            // null.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    /**
     * Takes ownership of both streams and closes them on success or failure; the loop ends when
     * read returns -1, since the 8192-byte buffer never makes it return 0.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Asset urls are resolved from the assets root, with the folder in front when one is given:
     * folder "list1" and url "a.mp3" open "list1/a.mp3", while a null or empty folder opens
     * "a.mp3". A url that is neither an asset nor remote is opened as a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(item.url);
    }
}
