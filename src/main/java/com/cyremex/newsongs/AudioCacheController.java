/*
 * Declares the operations of the offline audio cache, each keyed by a track URL, plus a listener
 * interface that receives a URL and its new status.
 */
package com.cyremex.newsongs;

/** What the offline cache offers its clients. */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean download(String url);

    boolean delete(String url);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    void setStatus(String url, CacheItem.Status status);

    void setProgress(String url, int progress);

    void setStored(String url, boolean isStored);
}
