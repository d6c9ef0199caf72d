package com.cyremex.newsongs;

public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
        return ShoutcastInfo.empty();
    }
}
