package com.lorribex.zaman2;

/**
 * The state of one PlaylistStore or PlaylistExpander task. CANCELLED is set from the main thread
 * and is never replaced by a later state.
 */
public enum TaskState {
    PENDING,
    LOADING,
    PARSING,
    SAVING,
    EXPANDING,
    DONE,
    FAILED,
    CANCELLED
}
