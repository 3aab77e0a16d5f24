package com.lorribex.zaman2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    /**
     * Every branch acts only for URIs present in the current map. Progress for a URI absent from a
     * map that was loaded later is ignored.
     */
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
            if (fromUri != null
                    && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.lorribex.zaman2.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }
        if ("com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
            if (fromUri != null
                    && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.lorribex.zaman2.extra.TO_PATH");
                    // Marks the file usable and DOWNLOADED. AUTOPLAY is passed through, so
                    // listeners know whether to start playback.
                    service.cache.setAvailable(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lorribex.zaman2.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
        } else if ("com.lorribex.zaman2.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
            if (fromUri != null
                    && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    // A cancelled download only changes the status; the service sends no broadcast
                    // for it.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
        } else if ("com.lorribex.zaman2.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
            if (fromUri != null
                    && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.lorribex.zaman2.extra.ERROR_MESSAGE");
                    // A non-empty message is sent through broadcastErrorFile, which carries it in
                    // the FILE extra. Otherwise the generic ERROR broadcast goes out with an empty
                    // FILE.
                    if (error != null && error.length() > 0) {
                        service.broadcastErrorFile(error);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
