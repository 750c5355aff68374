/*
 * Runs once per stream URL on a background thread. It builds the status-page URL, reads the whole
 * page into memory, strips the markup and parses the seven fields. The result is delivered on the
 * UI thread to the one listener that was set. Every failure handled here turns into the shared
 * empty instance rather than null.
 */
package com.mivorio.dev413647.app930293;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's state from its Shoutcast status page, /7.html on the stream's host and port:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE inside the page's body,
 * the song being everything after the 6th comma. A page that can't be read or parsed gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends MetadataFetchTask<String, ShoutcastInfo> {

    /**
     * Receives the info alone, without a track.
     */
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * Each constructor sets exactly one of these two listeners and leaves the other null.
     */
    private final Listener listener;
    private final MetadataListener metadataListener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
        this.metadataListener = null;
    }

    public ShoutcastInfoTask(MetadataListener metadataListener) {
        this.listener = null;
        this.metadataListener = metadataListener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // A Shoutcast server answers /7.html with the stream itself unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
                // Splitting into at most 7 parts keeps commas inside the song title. For example,
                // "<body>3,1,5,32,2,64,A, B</body>" gives "A, B" as the last field.
                String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    return ShoutcastInfo.empty();
                }
                int[] counts = new int[6];
                for (int i = 0; i < counts.length; i++) {
                    // Any field that is not a number throws a NumberFormatException, which gives
                    // the empty info.
                    counts[i] = Integer.parseInt(fields[i].trim());
                }
                return new ShoutcastInfo(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], fields[6]);
            } finally {
                // Runs on the early returns as well, so each connection is released.
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            // A bad URL (MalformedURLException) is an IOException too, so it also gives the empty
            // info.
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // When both kinds of listener are possible, a Listener takes priority. A MetadataListener
        // receives the info with a null track item.
        if (listener != null) {
            listener.onShoutcastInfo(info);
        } else if (metadataListener != null) {
            metadataListener.onTrackInfo(null, info);
        }
    }
}
