/*
 * Mutable record of one cached track's status, file name, download flag and progress, with one
 * shared empty instance.
 */
package com.cyremex.newsongs;

/** One entry of the cache index. */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    public Status state = Status.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /**
     * Returns the same instance on every call.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
