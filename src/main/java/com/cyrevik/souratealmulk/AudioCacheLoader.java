/*
 * Reads the audio cache map in the background. It takes a file name from the intent, reads that
 * private file, parses it as JSON through AudioCacheMap.fromJson, and answers with exactly one
 * broadcast carrying the same name: LOADED with the map, or ERROR.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map from the app's files and broadcasts it as LOADED; a name with no file
 * yet gives an empty map, and an unreadable file gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
        // The reply echoes the file name so a receiver can tell which map it concerns.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyrevik.souratealmulk.extra.FILENAME", filename);
        try {
            AudioCacheMap map;
            try (FileInputStream in = openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                map = AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            reply.setAction("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.cyrevik.souratealmulk.extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply.setAction("com.cyrevik.souratealmulk.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
