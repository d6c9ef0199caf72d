package com.cyremex.newsongs;

import android.os.AsyncTask;

/** Base of the tasks that fetch a track's info for the track info dialog. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    public interface Callback {
        void onTrackInfo(ShoutcastInfo info, Exception error);
    }

    protected final Callback callback;
    protected Exception error;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info != null ? info : ShoutcastInfo.empty(), error);
        }
    }
}
