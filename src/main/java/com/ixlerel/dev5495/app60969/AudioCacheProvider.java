package com.ixlerel.dev5495.app60969;

/**
 * What the episode list reads from the download cache for each row (AudioCacheService implements it).
 */
public interface AudioCacheProvider {
    /** Saved play position of uri in milliseconds, -1 when none. */
    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);
}
