/*
 * Declares what a client bound to the audio cache can call: it can change an item's progress,
 * status and saved flag, queue, start and cancel downloads, and look up or delete items by
 * reference URL. It can also read the cache directory and merge a cache file or switch to another
 * one.
 */
package com.belbevex.nellakharismaalbum;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {
    void setItemProgress(String itemName, int progress);

    void setItemProgressStatus(String itemName, int progress, CacheItem.Status status);

    void setItemStatus(String itemName, CacheItem.Status status);

    void setItemSaved(String itemName, boolean saved);

    boolean queueDownload(String referenceUrl, boolean overwrite, boolean autoPlay,
                          PendingIntent autoplayIntent);

    String getCacheDirectory();

    void mergeCacheFile(String name);

    void setCurrentFile(String newFileName);

    boolean download(String url);

    void cancelDownload(String referenceUrl);

    boolean deleteItem(String referenceUrl);

    CacheItem getCacheItem(String referenceUrl);

    boolean hasItem(String referenceUrl);

    boolean isItemStored(String referenceUrl);

    String getItemPath(String referenceUrl);

    String getItemName(String referenceUrl);
}
