/*
 * Saves a registered cache map to its file from a foreground IntentService and reports SAVED or
 * ERROR by local broadcast. onStartCommand raises the service to the foreground on the main thread
 * for every start, before the intent reaches the worker thread that writes the map.
 * AudioCacheUpdater reuses putInForeground for the same purpose.
 */
package com.belbevex.nellakharismaalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Runs in the foreground: writes the map AudioCacheService registered under EXTRA_FILENAME to
 * that file in the app's files, and answers SAVED or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService in the foreground. */
    static void putInForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, so the service is in the foreground before each queued write
        // begins, as startForegroundService requires.
        putInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        // ERROR is also the answer when no map is registered under the name. The failure is only
        // printed, and unlike the other cache services the broadcast carries just the file name,
        // not the rest of the request.
        String event = "ERROR";
        try {
            if (map != null) {
                map.writeTo(getFileStreamPath(name));
                event = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.belbevex.nellakharismaalbum.AudioCacheSaver.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name));
    }
}
