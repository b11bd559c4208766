/*
 * Callback interface that receives a cached item's URL and its new status.
 */
package com.belbevex.nellakharismaalbum;

/**
 * Hears each status change of a cached item.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
