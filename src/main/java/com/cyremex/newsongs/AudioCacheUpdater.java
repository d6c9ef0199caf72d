/*
 * Marks one downloaded track in a cache index on a worker thread. It works on the registered map
 * when there is one, otherwise on the file's contents or a new empty map. It then writes the whole
 * index back and broadcasts SAVED or ERROR with the request's extras.
 */
package com.cyremex.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache index file AUDIO_CACHE_FILENAME, which
 * is not the service's current file, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cyremex.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are ignored without any broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.cyremex.newsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyremex.newsongs.extra.KEY");
        String result = "SAVED";
        try {
            // A registered index is the live one; otherwise the file is read, or begun when absent.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Path and flag are set before the status, so a status listener on a registered map
            // already sees a complete item. A null or empty key changes nothing, yet the file is
            // still written.
            map.setFilePath(key, intent.getStringExtra("com.cyremex.newsongs.extra.PATH"));
            map.setStored(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cyremex.newsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
