/*
 * Keeps the audio cache in memory as an insertion-ordered map from source URI to CacheItem. Every
 * setter goes through item(), which creates an entry on first use. Getters go through getItem(),
 * which returns a fresh default item and adds nothing. Only setStatus notifies the listener. The
 * JSON text built by toString and read by fromJson carries the map across a Parcel and into the
 * index file that AudioCacheLoader and AudioCacheSaver handle.
 */
package com.lorribex.zaman2;

import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache in memory, one CacheItem per source URI. A setter adds the entry of a URI it
 * does not hold yet. One JSON text (toString, fromJson) serves as the parcel and as the saved
 * index file:
 * {"uri": {"path": "...", "status": "DOWNLOADED", "available": true, "progress": 0}, ...}.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Rebuilds the map from the single string that writeToParcel wrote. Malformed JSON becomes
     * BadParcelableException because createFromParcel cannot throw a checked exception.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps first-insertion order, so toString writes entries in the order their
     * URIs were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Neither parcelled nor saved, so a map rebuilt by fromJson or CREATOR starts with no
     * listener.
     */
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: writing any field of an unknown URI adds an entry with the CacheItem defaults
     * (empty path, NONE, not available, progress 0).
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The app's own cache folder on external storage, which needs no Context to find.
     */
    @Override
    public String getCacheDirectory() {
        // Only builds the path string; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorribex.zaman2/cache/audio").getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int cachePercentAvailable) {
        item(fromUri).progress = cachePercentAvailable;
    }

    @Override
    public void setStatusAndValue(String fromUri, int value, CacheStatus status) {
        // Progress is written before the status, so a listener called from setStatus already sees
        // the new value through getItem.
        setProgress(fromUri, value);
        setStatus(fromUri, status);
    }

    /**
     * The listener hears only a status that differs from the one held.
     */
    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        CacheItem item = item(fromUri);
        // Enum constants compare by identity, so setting DOWNLOADING twice in a row notifies only
        // once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setAvailable(String fromUri, boolean available) {
        item(fromUri).available = available;
    }

    @Override
    public boolean contains(String fromUri) {
        // True even for an entry that a setter created with defaults, unlike isCached, which also
        // needs available.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // An unknown URI reads as not cached through the default item.
        return getItem(fromUri).available;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getDisplayName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return (name != null) ? name : fromUri;
    }

    /**
     * A file in the cache directory named by a hash of the URI, so each URI has its own file.
     */
    @Override
    public String createPath(String fromUri) {
        // nameUUIDFromBytes gives an MD5-based type 3 UUID, so the same URI always maps to the
        // same 36-character name.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * The JSON text form, as parcelled and saved.
     */
    @Override
    public String toString() {
        // Every field is written, so fromJson can read each key with a required getter.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("available", item.available)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // put throws only for a null key, which no setter is given.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * Package-private; AudioCacheLoader and CREATOR use it. Every entry must be an object holding
     * all four keys, and a missing key or one that cannot be coerced throws JSONException, which
     * fails the whole parse rather than skipping that entry.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject value = json.getJSONObject(uri);
            // Fields are set directly instead of through the setters, so no listener call is made
            // while loading.
            CacheItem item = map.item(uri);
            item.path = value.getString("path");
            item.status = CacheStatus.valueOf(value.getString("status"));
            item.available = value.getBoolean("available");
            item.progress = value.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map travels as one string, which CREATOR reads back.
        dest.writeString(toString());
    }
}
