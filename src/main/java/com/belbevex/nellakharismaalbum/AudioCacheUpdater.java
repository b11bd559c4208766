/*
 * Marks one downloaded item as stored and DOWNLOADED in the named cache file and saves that file,
 * from a foreground IntentService worker thread. A registered map is used when there is one, so
 * its listeners hear the change and its in-memory state stays current. Otherwise the map is read
 * from the file only to be written back.
 */
package com.belbevex.nellakharismaalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Runs in the foreground: records a download that belongs to another cache file
 * (AUDIO_CACHE_FILENAME) in that file's map, registered or read from the file, saves the file,
 * and answers SAVED with KEY, PATH and the autoplay extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.putInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.belbevex.nellakharismaalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belbevex.nellakharismaalbum.extra.KEY");
        String event = "SAVED";
        try {
            File file = getFileStreamPath(name);
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                // A map read here is not registered; it exists only to be written back.
                map = AudioCacheMap.readFrom(file);
            }
            // saved is set before setStatus notifies any listener, so the listener sees the file
            // as stored.
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            event = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.belbevex.nellakharismaalbum.AudioCacheUpdater.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
