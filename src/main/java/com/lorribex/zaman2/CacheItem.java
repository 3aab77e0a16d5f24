/*
 * Mutable record that AudioCacheMap changes in place. A new item starts with an empty path, NONE,
 * not available and progress 0.
 */
package com.lorribex.zaman2;

/**
 * One entry of the audio cache. available is true once the file at path holds the whole audio.
 */
public class CacheItem {
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean available;
    public int progress;

    /**
     * The item reported for a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
