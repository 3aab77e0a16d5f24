/*
 * A StoreListener bound to the service that owns the given loader receiver, reached through its
 * service field.
 */
package com.lorribex.zaman2;

/**
 * The StoreListener of a cache that the loader receiver put in place of the service's own.
 */
public class LoaderStoreListener extends StoreListener {
    public LoaderStoreListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
