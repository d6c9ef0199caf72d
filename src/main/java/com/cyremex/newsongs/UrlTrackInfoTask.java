package com.cyremex.newsongs;

public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return ShoutcastInfo.empty();
    }
}
