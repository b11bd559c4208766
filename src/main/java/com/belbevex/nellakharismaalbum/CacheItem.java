/*
 * Mutable per-URL cache state that AudioCacheMap creates, updates under its lock and saves; a new
 * item is READY, with an empty tempPath, progress 0 and not saved.
 */
package com.belbevex.nellakharismaalbum;

/**
 * One entry of an audio cache: the file cached for a reference URL.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public final String name;
    public String tempPath = "";
    public Status status = Status.READY;
    public int progress;
    /** Its file is stored in the cache. */
    public boolean saved;

    CacheItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    /** The item of an unknown URL. */
    static CacheItem empty() {
        // Returns a new object on each call, so a caller that changes it affects nothing else.
        return new CacheItem("", "");
    }
}
