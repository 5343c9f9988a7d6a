package com.ixlerel.dev5495.app60969;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: uri -> CacheItem, bounded by a capacity, saved by AudioCacheSaver and read back by
 * AudioCacheLoader. Reached from the main thread and from the screens' sync tasks, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when AudioCacheMap deleted (or failed to delete) an evicted entry's file.
     */
    public interface CacheDeleteCallback {
        void onDeleted(String uri, String filePath, boolean success);
    }

    /** Stands for "no map"; AudioCacheService replaces it with a fresh map in onCreate. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    final int capacity;
    /** Entries in access order, oldest first. */
    final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>(16, 0.75f, true));
    CacheStatusListener statusListener;
    CacheDeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes in the entries of other that this map does not hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        // SKELETON: the cache developer decides which side wins for a uri both hold
        if (other == null || other == this) return;
        synchronized (other.items) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The map holds an entry for uri. */
    public boolean isCached(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The entry for uri, or CacheItem.empty(). */
    public CacheItem getCacheItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The entry for uri, created when missing (and then the oldest unprotected entries beyond capacity are evicted).
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // SKELETON: evict beyond capacity, deleting files through deleteCallback
        }
        return item;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getCacheItem(uri).state;
    }

    /**
     * Creates the entry when needed and tells statusListener when the state changes.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        if (uri == null || uri.length() == 0) return;
        CacheItem item = obtain(uri);
        boolean changed = item.state != state;
        item.state = state;
        if (changed && statusListener != null) statusListener.onStatusChanged(uri, state);
    }

    public int getProgress(String uri) {
        return getCacheItem(uri).progress;
    }

    public void setProgress(String uri, int progress) {
        if (uri == null || uri.length() == 0) return;
        obtain(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    public void setProtected(String uri, boolean protect) {
        if (uri == null || uri.length() == 0) return;
        obtain(uri).protectedFlag = protect;
    }

    /**
     * The entry for uri names a downloaded file (its presence on disk is checked by the callers).
     */
    public boolean hasFile(String uri) {
        return false; // SKELETON
    }

    /** Full path of the cached file of uri; "" when none. */
    public String getFilePath(String uri) {
        return getCacheItem(uri).filePath;
    }

    /** File name of the cached file of uri; "" when none. */
    public String getFileName(String uri) {
        return getCacheItem(uri).fileName;
    }

    /** Stores the path (and its file name) for uri. */
    public void setFilePath(String uri, String filePath) {
        if (uri == null || uri.length() == 0) return;
        CacheItem item = obtain(uri);
        item.filePath = filePath != null ? filePath : "";
        item.fileName = item.filePath.substring(item.filePath.lastIndexOf('/') + 1);
    }

    /**
     * A fresh path for downloading uri into, inside getCacheDirectory().
     */
    public String createFilePath(String uri) {
        return ""; // SKELETON
    }

    /**
     * The folder that holds the cached files.
     */
    public String getCacheDirectory() {
        return ""; // SKELETON
    }
}
