package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Intent;

/**
 * On action AudioCacheUpdater.action.SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not the current one, then broadcasts AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // SKELETON: started with ContextCompat.startForegroundService, so call startForeground promptly on API 26+
    }
}
