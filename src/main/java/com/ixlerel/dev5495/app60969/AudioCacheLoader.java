package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Intent;

/**
 * Reads the cache file named by the FILENAME extra into a new AudioCacheMap, registers it (AudioCacheService.registerCacheMap), then broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON
    }
}
