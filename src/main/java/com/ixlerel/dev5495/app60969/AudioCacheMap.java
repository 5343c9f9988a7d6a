package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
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

    /** The folder of the downloaded files, shared by every map; AudioCacheService sets it (setCacheDirectory). */
    private static String cacheDirectory = "";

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
     * Takes in the entries of other (the map in use). For a uri both hold, other's entry wins unless only this
     * map's entry holds a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        synchronized (items) {
            synchronized (other.items) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem mine = items.get(entry.getKey());
                    if (mine == null || entry.getValue().protectedFlag || !mine.protectedFlag) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            evict(null);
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
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
                evict(uri);
            }
            return item;
        }
    }

    /**
     * Removes the oldest unprotected entries (never keep's) while the map exceeds its capacity; an evicted entry's
     * file is deleted and deleteCallback told. Called with items locked.
     */
    private void evict(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.protectedFlag || entry.getKey().equals(keep)) continue;
            iterator.remove();
            File file = new File(item.filePath);
            if (item.filePath.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null) deleteCallback.onDeleted(entry.getKey(), item.filePath, success);
            }
        }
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
        return getCacheItem(uri).protectedFlag;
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
     * A fresh path for downloading uri into, inside getCacheDirectory(): the file name the uri ends in, prefixed
     * with a number when a file of that name exists or another entry uses the path.
     */
    public String createFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists() || isPathOfOther(uri, file.getAbsolutePath()); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathOfOther(String uri, String filePath) {
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (filePath.equals(entry.getValue().filePath) && !entry.getKey().equals(uri)) return true;
            }
        }
        return false;
    }

    /**
     * The folder that holds the cached files.
     */
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * Puts the cached files in the app's external Podcasts folder, or in its internal one without external storage.
     */
    static void setCacheDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null) dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
        cacheDirectory = dir.getAbsolutePath();
    }
}
