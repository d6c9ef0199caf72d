/*
 * Reads the tags of one bundled asset on the task's background thread, handing the asset's offset
 * and length to a MediaMetadataRetriever.
 */
package com.cyremex.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled asset's own tags; the task closes the descriptor it is given. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Try-with-resources closes the descriptor on success and on failure alike. Any failure,
        // including one from closing, records the error and yields empty info.
        try (AssetFileDescriptor afd = params[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            release(retriever);
            error = e;
            return ShoutcastInfo.empty();
        }
    }
}
