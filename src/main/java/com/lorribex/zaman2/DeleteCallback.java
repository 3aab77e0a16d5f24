/*
 * Carries the service, URI and path through FileDeleteTask. On the main thread it applies the
 * result to the service's cache and sends the matching broadcast.
 */
package com.lorribex.zaman2;

/**
 * Finishes AudioCacheService.deleteItem once FileDeleteTask has run.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    public DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    /**
     * A deleted file leaves its entry unavailable and READY, as deleteItem does for a file that
     * is already gone.
     */
    void onDeleteFinished(boolean deleted) {
        // deleted is false if any single path failed, because FileDeleteTask ANDs the results.
        if (deleted) {
            service.setAvailable(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else {
            // On failure the entry's availability and status stay as they were.
            service.broadcastErrorMessage(fromUri, "Could not delete " + toPath);
        }
    }
}
