/*
 * Requests run on the IntentService worker thread, and each one writes a snapshot of the live map
 * to disk. AudioCacheUpdater reuses write and startForeground, so both services persist the same
 * way and post the same notification. The map must be registered with AudioCacheService before the
 * request starts, or nothing is written. Other threads may keep changing the map during a save, so
 * write serializes it under the map's own lock.
 */
package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under the FILENAME extra (AudioCacheService.getCacheMap) to that app file, then broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (no map registered) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The key is shared by the loader, the saver, the updater and their broadcasts.
     */
    static final String EXTRA_FILENAME = "com.ixlerel.dev5495.app60969.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with ContextCompat.startForegroundService, so it goes foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground before the first intent is handled meets the deadline that Android O
        // and later set for services started this way.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // With no map registered, nothing is written and the existing file stays as it was.
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                write(this, filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                // After a failed write, the previous file on disk is still whole.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev5495.app60969.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes map's entries (ParcelableMaps, oldest first) to the app file filename, replacing it whole.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            // A synchronizedMap must be locked by hand while iterated. Otherwise a concurrent
            // setStatus or obtain could change it mid-write.
            synchronized (map.items) {
                ParcelableMaps.writeParcelableMap(map.items, parcel);
            }
            // AtomicFile writes to a new file and swaps it in on finishWrite, so readers see
            // either the old file or the new one, never a partial one.
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                out.write(parcel.marshall());
                file.finishWrite(out);
            } catch (IOException e) {
                // failWrite discards the partial file; rethrowing lets onHandleIntent report
                // ERROR.
                file.failWrite(out);
                throw e;
            }
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The foreground notification of the cache file writers, on AudioCacheService's "audio_cache" channel.
     */
    static void startForeground(Service service) {
        // Below O no notification is posted, since a started service there needs no foreground
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build();
            // Both writers pass the same notification id, so the saver and the updater share a
            // single notification.
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }
}
