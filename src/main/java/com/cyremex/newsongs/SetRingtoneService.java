/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, folder
 * and type extras and passes them to setSound. setSound picks the public folder, builds the
 * media-store row, copies the bytes from open() into the stream tied to that row, and then sets
 * the default. Any exception on that path becomes the ERROR broadcast, so a caller learns the
 * outcome only from the local broadcast.
 */
package com.cyremex.newsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store and makes it the system's default sound of that type (RingtoneManager's
 * TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4). Broadcasts RINGTONE_SET, or ERROR with
 * a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action is this prefix plus a short name, so senders and receivers
     * must build the same full strings.
     */
    private static final String PREFIX = "com.cyremex.newsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to a ringtone; any value other than 1, 2 or 4 reaches setSound,
        // throws there and ends in ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null, so the MESSAGE
            // extra is always present.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // The file name is the uri's last path segment, so a/b/tone.wav gives tone.wav; the MIME
        // type is guessed from that name's extension and is null when the extension is unknown.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags matches the chosen type, and IS_MUSIC is false so the
        // copy is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        // The input is opened before any row is inserted, so an unreadable source fails without
        // touching the media store.
        try (InputStream in = open(item, folder)) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder and opens it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = insert(values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(values);
                out = new FileOutputStream(file);
            }
            // The output gets its own try so it is closed, and its bytes flushed, before
            // setActualDefaultRingtoneUri runs; the outer try closes the input.
            try (OutputStream target = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    target.write(buffer, 0, n);
                }
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** A bundled asset under the playlist folder, a remote URL or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the asset path is the uri itself; otherwise it is
            // folder/uri, for example songs/a.wav.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Only a 200 response is read; any other status disconnects and throws with the code
            // in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // A uri starting with / is used as a plain path; anything else, such as a file: uri, is
        // parsed and its path taken.
        return new FileInputStream(item.uri.startsWith("/") ? item.uri : Uri.parse(item.uri).getPath());
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the media store refuses the row; turning that into an
        // IOException sends the ERROR broadcast instead of passing a null uri on.
        if (uri == null) {
            throw new IOException("The media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }
}
