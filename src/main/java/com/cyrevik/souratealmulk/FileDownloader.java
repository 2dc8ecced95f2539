/*
 * Every start intent is handled in turn on one worker thread: it checks the target, opens an HTTP
 * connection, rejects non-2xx replies and listed MIME types, copies the body into a ".part" file
 * beside the target and renames it into place. Cancels are noted on the main thread in a set that
 * the copy loop polls. Every broadcast carries FROM_URI, TO_PATH and AUTOPLAY.
 */
package com.cyrevik.souratealmulk;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. CANCEL is taken in onStartCommand on the main thread, so it
 * stops a download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.cyrevik.souratealmulk.FileDownloader.action.CANCEL";

    /**
     * The main thread adds to this set and the worker thread reads it and removes from it, hence
     * the synchronized set. A uri stays marked until its own CANCEL intent comes off the queue.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("com.cyrevik.souratealmulk.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // The cancel has reached every download queued before it.
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra("com.cyrevik.souratealmulk.extra.TO_PATH");
        String accept = intent.getStringExtra("com.cyrevik.souratealmulk.extra.ACCEPT_HEADER");
        boolean autoPlay = intent.getBooleanExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.cyrevik.souratealmulk.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyrevik.souratealmulk.extra.UNACCEPTABLE_MIME_TYPES");

        // The DOWNLOADING broadcast is a copy of this base reply, and the final action is then set
        // on the base, so both carry the same extras.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyrevik.souratealmulk.extra.FROM_URI", from);
        reply.putExtra("com.cyrevik.souratealmulk.extra.TO_PATH", to);
        reply.putExtra("com.cyrevik.souratealmulk.extra.AUTOPLAY", autoPlay);
        File target = new File(to);
        // The body goes into TO_PATH plus ".part", so a failed or cancelled download leaves no
        // half file under the target name.
        File part = new File(to + ".part");
        try {
            // An existing target without OVERWRITE ends in ERROR before any connection, with no
            // DOWNLOADING broadcast.
            if (target.exists() && !overwrite) {
                throw new IOException("File exists: " + to);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Integer division keeps only the class of the status: 200 and 206 give 2 and
                // pass, while 304 gives 3 and 404 gives 4, both ending in ERROR.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + ": " + from);
                }
                String type = connection.getContentType();
                if (type != null && unacceptable != null) {
                    // Parameters are cut off before the lookup: "audio/mpeg; charset=x" is
                    // compared as "audio/mpeg".
                    String mime = type.split(";")[0].trim();
                    if (unacceptable.contains(mime)) {
                        throw new IOException("Unacceptable content type " + mime + ": " + from);
                    }
                }
                sendBroadcast(new Intent(reply).setAction("com.cyrevik.souratealmulk.FileDownloader.broadcast.DOWNLOADING"));
                File dir = target.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // The cancel check runs once per buffer, so a cancel stops the copy within
                    // 8192 bytes.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (cancelled.contains(from)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancel that lands after the last buffer still counts: the part file is deleted and
            // CANCELLED is sent.
            if (cancelled.contains(from)) {
                part.delete();
                reply.setAction("com.cyrevik.souratealmulk.FileDownloader.broadcast.CANCELLED");
            } else if (part.renameTo(target) || (target.delete() && part.renameTo(target))) {
                reply.setAction("com.cyrevik.souratealmulk.FileDownloader.broadcast.DOWNLOADED");
            } else {
                throw new IOException("Cannot write " + to);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            reply.setAction("com.cyrevik.souratealmulk.FileDownloader.broadcast.ERROR");
            reply.putExtra("com.cyrevik.souratealmulk.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(reply);
    }
}
