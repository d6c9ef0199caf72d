/*
 * An IntentService queues download requests and runs onHandleIntent for one at a time on its
 * worker thread. CANCEL is handled earlier, in onStartCommand, by recording a cancel time per URI
 * in cancelledAt. The worker checks that map before connecting, before each write and after the
 * read loop, so a cancel stops both queued and running downloads. The body is streamed to a .part
 * file that is renamed onto TO_PATH only after a complete, uncancelled read. All outcomes go out
 * as local broadcasts built by result().
 */
package com.cyremex.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast hands the request's extras back.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.cyremex.newsongs.FileDownloader.action.CANCEL";
    /**
     * The broadcast action is this prefix plus a status name, for example BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.cyremex.newsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cyremex.newsongs.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URI to the time of its latest CANCEL. A request made no later than that is cancelled, whether
     * it is running or still queued. onStartCommand writes it on the main thread while the worker
     * reads it.
     */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts here, as it arrives, because onHandleIntent would see it only after the
        // running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP extra the cancel time is now, so every request for this URI
                // made up to this moment counts as cancelled. A later request with a newer
                // TIMESTAMP is not affected.
                cancelledAt.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still enters the IntentService queue, which is why onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI (cancel time
        // of 0 or later) cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any network work, so a request cancelled while it waited never connects.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // An existing file without OVERWRITE is reported as DOWNLOADED without fetching anything.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // The body goes to a side file first, so TO_PATH only ever holds a whole download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code, including 206, ends with ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "Download of " + fromUri + " failed: HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            // Parameters are dropped: "audio/mpeg; charset=x" gives "audio/mpeg". A missing
            // Content-Type gives "", which is refused only if the list contains "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Download of " + fromUri + " refused: the server sent " + mimeType);
                return;
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Tested before writing, so no bytes are written after a cancel. break leaves
                    // the try-with-resources, which closes both streams before the part file is
                    // deleted below.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; after that
                    // at most one PROGRESS goes out every 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Also catches a cancel that arrived during the last read, after the loop had ended
            // normally.
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // With an unknown length the final total is taken as done, so receivers see a full
            // bar: total -1 and done 4096 report 4096 of 4096.
            broadcastProgress(intent, done, total < 0 ? done : total);
            // TO_PATH is replaced only here. If the rename fails, the part file is removed and
            // ERROR is sent.
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            broadcastError(intent, "Download of " + fromUri + " failed: " + e.getMessage());
        } finally {
            // Runs on every path, including the early returns after a bad response code or MIME
            // type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Equal times count as cancelled: a cancel at 1000 stops requests stamped 1000 or earlier.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancelledAt.get(uri);
        return cancelled != null && cancelled >= timestamp;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = result(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = result(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    /** FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the autoplay extras go back as they came. */
    private static Intent result(Intent request, String name) {
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers tell which download a broadcast belongs to.
        if (request.getExtras() != null) {
            result.putExtras(request.getExtras());
        }
        return result;
    }
}
