package com.cyremex.newsongs;

public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        return ShoutcastInfo.empty();
    }
}
