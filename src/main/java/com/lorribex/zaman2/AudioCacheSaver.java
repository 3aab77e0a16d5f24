/*
 * Runs on the IntentService worker thread. It takes the AudioCacheMap extra, writes its JSON text
 * over the named private file and sends one broadcast, SAVED or ERROR, always carrying FILENAME.
 */
package com.lorribex.zaman2;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE extra to the index file FILENAME in the app's private files and
 * broadcasts SAVED, or ERROR, with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.lorribex.zaman2.extra.AUDIO_CACHE");
        // Starts as SAVED and is switched to ERROR on failure, so one broadcast is sent either
        // way.
        Intent bcast = new Intent("com.lorribex.zaman2.AudioCacheSaver.broadcast.SAVED");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FILENAME", fileName);
        // MODE_PRIVATE replaces any earlier content, so the file holds only the latest map.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            // UTF-8 matches the charset that AudioCacheLoader decodes with.
            out.write(cache.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            bcast.setAction("com.lorribex.zaman2.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(bcast);
    }
}
