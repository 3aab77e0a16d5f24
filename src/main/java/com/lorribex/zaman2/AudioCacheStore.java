/*
 * Contract for the audio cache that AudioCacheMap implements: getters and setters keyed by URI, a
 * listener for status changes, and helpers that derive a display name and a local file path inside
 * getCacheDirectory from a source URI.
 */
package com.lorribex.zaman2;

/**
 * The audio cache: one entry per source URI, holding the local file path, status, availability and
 * progress of that audio.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    void setProgress(String fromUri, int cachePercentAvailable);

    void setStatusAndValue(String fromUri, int value, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setPath(String fromUri, String path);

    void setAvailable(String fromUri, boolean available);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);

    String getPath(String fromUri);

    String getDisplayName(String fromUri);

    String createPath(String fromUri);
}
