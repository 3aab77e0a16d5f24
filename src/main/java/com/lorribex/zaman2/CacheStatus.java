/*
 * Saved by name in the index JSON, so renaming a constant stops older files from loading.
 */
package com.lorribex.zaman2;

/**
 * The state of one entry of the audio cache.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
