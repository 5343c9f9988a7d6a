package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * On action AudioCacheUpdater.action.SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not the current one, then broadcasts AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with ContextCompat.startForegroundService, so it goes foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    /**
     * The file's registered map is updated when there is one, else the map read from the file (or a new one).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ixlerel.dev5495.app60969.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) map = AudioCacheLoader.read(this, filename);
            if (map == null) map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.setFilePath(key, intent.getStringExtra("com.ixlerel.dev5495.app60969.extra.PATH"));
            map.setProtected(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlerel.dev5495.app60969.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
