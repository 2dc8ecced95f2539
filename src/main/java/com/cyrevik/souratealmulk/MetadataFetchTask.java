package com.cyrevik.souratealmulk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page (7.html) and reports it as a
 * ShoutcastInfo, or ShoutcastInfo.empty() when there is none.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(AdvancedLoadHandler handler) {
        super(handler);
    }

    @Override
    protected Object fetch(String streamUrl) {
        url = streamUrl;
        ShoutcastInfo info = null;
        try {
            URL status = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // Servers answer browsers with the page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
                info = ShoutcastInfo.parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info != null ? info : ShoutcastInfo.empty();
    }
}
