package com.cyremex.newsongs;

import java.util.concurrent.ConcurrentHashMap;

/** The cache index: url to item. */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getState(String url) {
        return getItem(url).state;
    }

    boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    String getFilePath(String url) {
        return getItem(url).fileName;
    }

    void setFilePath(String url, String path) {
    }

    String createFilePath(String url) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    void setStatus(String url, CacheItem.Status status) {
    }

    void setStored(String url, boolean stored) {
    }

    void setProgress(String url, int progress) {
    }

    void merge(AudioCacheMap other) {
    }
}
