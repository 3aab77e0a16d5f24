package com.lorribex.zaman2;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: a client in this process takes the service from it.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
