/*
 * Opens the URL given as the first parameter with a metadata retriever and returns its own tags
 * through readTags.
 */
package com.cyremex.newsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the own tags of a track at a URL. */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // When setDataSource fails, the retriever is released here; on success, readTags
            // releases it.
            release(retriever);
            error = e;
            return ShoutcastInfo.empty();
        }
    }
}
