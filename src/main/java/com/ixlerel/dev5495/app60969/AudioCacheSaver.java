package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Intent;

/**
 * Writes the AudioCacheMap registered under the FILENAME extra (AudioCacheService.getCacheMap) to that app file, then broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON: started with ContextCompat.startForegroundService, so call startForeground promptly on API 26+
    }
}
