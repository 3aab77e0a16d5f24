/*
 * Each operation has its own constants. Loading ends in FRESH, STALE, NOT_FOUND, ERROR_LOADING or
 * CANCELLED_LOADING, and saving has no cancelled form.
 */
package com.lorribex.zaman2;

/**
 * What a playlist manager is doing or last did. The managers store its name in their shared
 * preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
