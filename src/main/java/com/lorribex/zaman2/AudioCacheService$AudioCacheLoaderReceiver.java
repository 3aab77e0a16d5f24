package com.lorribex.zaman2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    /**
     * Acts only on replies whose file name equals loadingFileName, so a reply for a load that was
     * not requested or was superseded changes nothing.
     */
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lorribex.zaman2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
            if (fname != null && fname.equals(service.loadingFileName)) {
                service.loadedFileName = fname;
                // The loaded map replaces the current one completely, so the next line attaches a
                // listener to it.
                service.cache = (com.lorribex.zaman2.AudioCacheMap) intent.getParcelableExtra("com.lorribex.zaman2.extra.AUDIO_CACHE");
                if (fname.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                service.cache.setListener(new LoaderStoreListener(this));
                service.broadcastLoaded(fname);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.lorribex.zaman2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
            if (fname != null && fname.equals(service.loadingFileName)) {
                service.broadcastCancelled(fname);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.lorribex.zaman2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
            if (fname != null && fname.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
