/*
 * Loads a saved cache map on the IntentService worker thread and hands it to AudioCacheService. It
 * then reports the outcome by a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR.
 */
package com.belbevex.nellakharismaalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files, registers the map it holds with
 * AudioCacheService, and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String event = "LOADED";
        // FileNotFoundException is a kind of IOException, so its catch must come first; the map is
        // registered only when reading succeeds, and a file holding no valid map ends as ERROR.
        try {
            AudioCacheService.registerCacheMap(name, AudioCacheMap.readFrom(getFileStreamPath(name)));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.belbevex.nellakharismaalbum.AudioCacheLoader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
