package com.lorribex.zaman2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    /**
     * A reply counts only when its file name equals savingFileName.
     */
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lorribex.zaman2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
            if (fname != null && fname.equals(service.savingFileName)) {
                service.broadcastSaved(fname);
                service.saving = false;
                service.savingFileName = "";
                // Saved, cancelled and error all end the save and then start any pending load. A
                // file queued by queueLoad is therefore loaded even if the save failed.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.lorribex.zaman2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
            if (fname != null && fname.equals(service.savingFileName)) {
                service.broadcastCancelled(fname);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.lorribex.zaman2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
            if (fname != null && fname.equals(service.savingFileName)) {
                // Sends the generic ERROR broadcast, whose FILE extra is empty.
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
