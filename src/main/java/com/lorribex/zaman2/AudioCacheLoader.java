/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named private file
 * whole, parses it with AudioCacheMap.fromJson and sends exactly one broadcast, carrying either
 * the rebuilt map or the ERROR action.
 */
package com.lorribex.zaman2;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the index file FILENAME from the app's private files and broadcasts LOADED with the cache
 * as AUDIO_CACHE, or ERROR when the file is missing or unreadable, each with that FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
        // The intent starts as LOADED and is switched to ERROR on failure, so one broadcast always
        // goes out and it always carries FILENAME.
        Intent bcast = new Intent("com.lorribex.zaman2.AudioCacheLoader.broadcast.LOADED");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FILENAME", fileName);
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // All bytes are collected before decoding, so a UTF-8 character split across two
            // 8192-byte reads still decodes correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            // Malformed text, a non-object entry or a missing key throws JSONException, which
            // turns the broadcast into ERROR with no map attached.
            AudioCacheMap cache = AudioCacheMap.fromJson(text.toString(StandardCharsets.UTF_8.name()));
            bcast.putExtra("com.lorribex.zaman2.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            bcast.setAction("com.lorribex.zaman2.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(bcast);
    }
}
