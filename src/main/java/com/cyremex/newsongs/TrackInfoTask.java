/*
 * Subclasses fetch in doInBackground and store any exception in error. onPostExecute then passes
 * the info and that error to the callback on the main thread, replacing a null info with the empty
 * one. readTags and release let subclasses free each retriever whether reading tags worked or
 * setting the source failed.
 */
package com.cyremex.newsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info for the track info dialog. The callback gets an info
 * (the shared empty one on failure) and the error, if any; a cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    public interface Callback {
        void onTrackInfo(ShoutcastInfo info, Exception error);
    }

    protected final Callback callback;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask orders these calls, so the
     * write is visible there.
     */
    protected Exception error;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Reads the artist, album and year tags of the retriever's data source, then releases it. */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // Release runs even when reading throws, so the retriever is unusable after this call.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info != null ? info : ShoutcastInfo.empty(), error);
        }
    }
}
