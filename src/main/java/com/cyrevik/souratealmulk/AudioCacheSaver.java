/*
 * Writes the audio cache map in the background. It takes a file name and a parcelled map from the
 * intent, writes the map's JSON as UTF-8 to that private file (MODE_PRIVATE replaces earlier
 * contents), and broadcasts one reply carrying the name.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a cache map to the app's files under the given name and broadcasts SAVED, or ERROR when
 * it cannot.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.cyrevik.souratealmulk.extra.AUDIO_CACHE");
        Intent reply = new Intent("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyrevik.souratealmulk.extra.FILENAME", filename);
        try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } catch (IOException | JSONException | RuntimeException e) {
            reply.setAction("com.cyrevik.souratealmulk.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
