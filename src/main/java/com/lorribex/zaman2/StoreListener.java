package com.lorribex.zaman2;

/**
 * Set on the service's cache: each status change goes out as a STATUS_CHANGE broadcast and to
 * the listener that a bound client gave AudioCacheService.setListener.
 */
public class StoreListener implements AudioCacheListener {
    final AudioCacheService service;

    public StoreListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
        if (service.listener != null) {
            service.listener.onStatusChanged(fromUri, status);
        }
    }
}
