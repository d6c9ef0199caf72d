/*
 * Runs on the AsyncTask worker thread. It builds the status page URL from the stream uri, requests
 * it, reads the whole body and parses it. Any failure is stored in error and the shared empty info
 * is returned, and TrackInfoTask hands both to the callback on the main thread.
 */
package com.cyremex.newsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station info: the /7.html page of the stream's server (scheme, host and
 * port of its uri), asked for with a browser's User-Agent, as SHOUTCAST v1 servers answer that page
 * only to browsers.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.157 Mobile Safari/537.36";

    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // getPort gives -1 when the uri names no port, and the URL then uses the protocol's
            // default. The stream's path and query are dropped, so host:8000/stream asks for
            // host:8000/7.html.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Both timeouts are 15 seconds, so an unresponsive server fails the task instead of
            // holding it indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + connection.getURL());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            }
            // The page names no charset; ISO-8859-1 keeps every byte as one character.
            return ShoutcastInfo.parse(page.toString("ISO-8859-1"));
        } catch (IOException | RuntimeException e) {
            error = e;
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
