package com.ixlerel.dev5495.app60969;

/**
 * Told by AudioCacheMap whenever the state of a cached uri changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
