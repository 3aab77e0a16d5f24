/*
 * Receives each real status change that AudioCacheMap.setStatus makes, with the entry's URI.
 */
package com.lorribex.zaman2;

/**
 * Told each time the status of a cache entry changes.
 */
public interface AudioCacheListener {
    void onStatusChanged(String fromUri, CacheStatus status);
}
