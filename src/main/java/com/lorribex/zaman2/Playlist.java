/*
 * Read-only view over a JSONObject of playlist values, built by PlaylistExpander.build and
 * PlaylistStore.createPlaylist. Each getter reads one key with an opt method, so a missing key or
 * a value of the wrong type never throws and gives the default instead. The object is shared, not
 * copied: PlaylistStore(playlist) takes these same values for saving.
 */
package com.lorribex.zaman2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A playlist as the managers see it. All values live in one JSONObject, keyed by the getter
 * names, so PlaylistStore writes and reads them whole. tracks is a JSONArray of
 * {file, title, description, type} objects. A value never given reads as null, 0 or false.
 */
public class Playlist {
    /**
     * Package-private so PlaylistStore can save the object directly; any change to it shows
     * through every getter.
     */
    final JSONObject values;

    Playlist(JSONObject values) {
        this.values = values;
    }

    public String getId() {
        // Falls back to null only when the key is missing; a stored number comes back in string
        // form, so 42 gives "42".
        return values.optString("id", null);
    }

    public String getName() {
        return values.optString("name", null);
    }

    public String getTitle() {
        return values.optString("title", null);
    }

    public String getDescription() {
        return values.optString("description", null);
    }

    public long getCreatedTime() {
        // optLong gives 0 when the key is missing or not numeric.
        return values.optLong("createdTime");
    }

    public JSONArray getTracks() {
        // Null when missing or not an array. PlaylistExpander.build writes any carried-over tracks
        // first, followed by its {file, title, description, type} objects.
        return values.optJSONArray("tracks");
    }

    public JSONArray getTrackChoices() {
        return values.optJSONArray("trackChoices");
    }

    public JSONArray getTrackTransitions() {
        return values.optJSONArray("trackTransitions");
    }

    public JSONArray getDurationStrategies() {
        return values.optJSONArray("durationStrategies");
    }

    public JSONArray getDurationPairs() {
        return values.optJSONArray("durationPairs");
    }

    public String getSource() {
        return values.optString("source", null);
    }

    public String getImage() {
        return values.optString("image", null);
    }

    public String getAuthor() {
        return values.optString("author", null);
    }

    public int getPlayMode() {
        // Gives 0 when missing, and a stored decimal is truncated, so 2.7 gives 2.
        return values.optInt("playMode");
    }

    public boolean getShuffleMode() {
        // False when missing; the strings "true" and "false" are accepted too.
        return values.optBoolean("shuffleMode");
    }

    public double getStartPosition() {
        // The explicit fallback makes a missing start position read as 0 instead of optDouble's
        // default of NaN.
        return values.optDouble("startPosition", 0);
    }

    public long getTimestamp() {
        return values.optLong("timestamp");
    }

    public String getLanguage() {
        return values.optString("language", null);
    }

    public int getVersion() {
        return values.optInt("version");
    }

    public boolean isExpandable() {
        return values.optBoolean("expandable");
    }

    public String getTrackType() {
        return values.optString("trackType", null);
    }

    public String getArtwork() {
        return values.optString("artwork", null);
    }

    public String getCategory() {
        return values.optString("category", null);
    }

    public CharSequence getType() {
        // Declared as CharSequence, but the value is a String from optString, or null.
        return values.optString("type", null);
    }

    public JSONObject getSettings() {
        // Null when missing or not an object.
        return values.optJSONObject("settings");
    }
}
