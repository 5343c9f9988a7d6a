/*
 * Load requests are handled one at a time on the IntentService's worker thread. read turns the
 * file's bytes back into a Parcel and refills a fresh map. AudioCacheUpdater also calls read
 * directly. The MERGE_AND_DELETE flag is never acted on here; it is copied from the request into
 * the broadcast for the receiver.
 */
package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra into a new AudioCacheMap, registers it (AudioCacheService.registerCacheMap), then broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Echoed only: read from the request and put into the broadcast.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev5495.app60969.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The action suffix ends up as exactly one of LOADED, FILE_NOT_FOUND or ERROR.
        String result = "LOADED";
        try {
            AudioCacheMap map = read(this, filename);
            if (map != null) {
                // A map is registered only when the file existed and parsed.
                AudioCacheService.registerCacheMap(filename, map);
            }
            else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Covers both a failed file read and unparsable data, which read wraps; nothing is
            // registered.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlerel.dev5495.app60969.AudioCacheLoader.broadcast." + result);
        // A receiver's filter must list CATEGORY_DEFAULT, since filter matching needs every
        // category the intent carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag is false when the request omitted it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map written by AudioCacheSaver.write to the app file filename, or null when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        byte[] data;
        try {
            // AtomicFile reads back a whole file even if a write was interrupted; a missing file
            // becomes a null map, not an error.
            data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        } catch (FileNotFoundException e) {
            return null;
        }
        // The map gets the default capacity and no delete callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        Parcel parcel = Parcel.obtain();
        try {
            // unmarshall leaves the position at the end, so it is rewound before reading.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            // Entries go straight into items, bypassing obtain, so no eviction runs while reading.
            ParcelableMaps.readParcelableMapInto(map.items, parcel, CacheItem.class);
        } catch (RuntimeException e) {
            // Parcel failures are RuntimeExceptions; wrapping them makes a corrupt file report
            // ERROR.
            throw new IOException("Unreadable cache file " + filename, e);
        } finally {
            parcel.recycle();
        }
        return map;
    }
}
