/*
 * Collects playlist values in a private JSONObject through chainable setters, several of which
 * share one key. build then produces a Playlist whose tracks are the stub tracks followed by one
 * new track per index of the four string arrays. A small state machine guards the build: moveTo
 * refuses any move once cancel has set CANCELLED, and build checks for a cancel before each new
 * track. The returned Playlist wraps that same JSONObject, and a later build runs again from DONE
 * or FAILED.
 */
package com.lorribex.zaman2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a new playlist from the values a manager copies out of the current one, plus one track
 * for each index of four parallel string arrays (files, titles, descriptions, track types).
 * build() and expand() return null when the arrays differ in length or the expander was
 * cancelled; cancel() is called from the main thread and stops the build between tracks.
 */
public class PlaylistExpander {
    /**
     * Volatile so that isCancelled, which the build loop reads without the lock, sees a cancel
     * made on the main thread. All writes go through the synchronized moveTo and cancel.
     */
    private volatile TaskState state = TaskState.PENDING;
    private final JSONObject values = new JSONObject();
    /**
     * Null until setTracks is called; in that case build adds no leading tracks.
     */
    private JSONArray stubTracks;
    /**
     * Empty by default, so a build without addTracks yields only the stub tracks.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] trackTypes = new String[0];

    /**
     * id and name are put first; a null id or name leaves that key out.
     */
    public PlaylistExpander(String id, String name) {
        put("id", id);
        put("name", name);
    }

    /**
     * A null value leaves the key out.
     */
    private PlaylistExpander put(String key, Object value) {
        try {
            // org.json's put removes the key for a null value, which is how the null rule holds. A
            // later setter replaces an earlier value for the same key.
            values.put(key, value);
        } catch (JSONException e) {
            // Thrown only for a number that JSON cannot hold (NaN or infinite).
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Synchronized with cancel so that a cancel cannot land between the check and the write and
     * then be overwritten. For example, build's final move to DONE cannot undo a cancel.
     */
    private synchronized boolean moveTo(TaskState next) {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    public synchronized void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        // EXPANDING holds only while build runs.
        return state == TaskState.EXPANDING;
    }

    public boolean isExpanding() {
        return isRunning();
    }

    public PlaylistExpander setName(String name) {
        return put("name", name);
    }

    public PlaylistExpander setTitle(String title) {
        return put("title", title);
    }

    public PlaylistExpander setDescription(String description) {
        return put("description", description);
    }

    public PlaylistExpander withDescription(String description) {
        return setDescription(description);
    }

    /**
     * The with overloads choose the key by argument type: String sets description, long timestamp,
     * int playMode, boolean shuffleMode, double startPosition, CharSequence type and JSONObject
     * settings. A String argument matches with(String) as the more specific overload, so passing a
     * String never sets type.
     */
    public PlaylistExpander with(String description) {
        return setDescription(description);
    }

    public PlaylistExpander setCreatedTime(long createdTime) {
        return put("createdTime", createdTime);
    }

    /**
     * An int literal picks with(int) and sets playMode; pass a long such as 5L to set timestamp.
     */
    public PlaylistExpander with(long timestamp) {
        return put("timestamp", timestamp);
    }

    public PlaylistExpander setTrackChoices(JSONArray trackChoices) {
        return put("trackChoices", trackChoices);
    }

    public PlaylistExpander setTrackTransitions(JSONArray trackTransitions) {
        return put("trackTransitions", trackTransitions);
    }

    public PlaylistExpander setDurationStrategies(JSONArray durationStrategies) {
        return put("durationStrategies", durationStrategies);
    }

    public PlaylistExpander setDurationPairs(JSONArray durationPairs) {
        return put("durationPairs", durationPairs);
    }

    public PlaylistExpander setImage(String image) {
        return put("image", image);
    }

    public PlaylistExpander setAuthor(String author) {
        return put("author", author);
    }

    public PlaylistExpander with(int playMode) {
        return put("playMode", playMode);
    }

    public PlaylistExpander with(boolean shuffleMode) {
        return put("shuffleMode", shuffleMode);
    }

    public PlaylistExpander with(double startPosition) {
        // with(Double.NaN) or an infinite value makes put throw IllegalArgumentException.
        return put("startPosition", startPosition);
    }

    public PlaylistExpander setLanguage(String language) {
        return put("language", language);
    }

    public PlaylistExpander setVersion(int version) {
        return put("version", version);
    }

    public PlaylistExpander setExpandable(boolean expandable) {
        return put("expandable", expandable);
    }

    public PlaylistExpander setTrackType(String trackType) {
        return put("trackType", trackType);
    }

    public PlaylistExpander setArtwork(String artwork) {
        return put("artwork", artwork);
    }

    public PlaylistExpander setCategory(String category) {
        return put("category", category);
    }

    public PlaylistExpander with(CharSequence type) {
        return put("type", type);
    }

    public PlaylistExpander with(JSONObject settings) {
        return put("settings", settings);
    }

    /**
     * The current playlist's tracks, kept ahead of the new ones. The array itself is not changed.
     */
    public PlaylistExpander setTracks(JSONArray tracks) {
        stubTracks = tracks;
        return this;
    }

    public PlaylistExpander withTracks(JSONArray tracks) {
        return setTracks(tracks);
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Only the references are kept and the arrays are read at build time, so changes made to
        // them before build show up in the tracks. A second call replaces the earlier arrays
        // rather than adding to them.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    /**
     * setResources, both four-array overloads of withTracks and setTracks, and expand with arrays
     * all forward to addTracks.
     */
    public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        return addTracks(files, titles, descriptions, trackTypes);
    }

    public Playlist build() {
        // Returns null without doing any work if a cancel came first; otherwise the state stays
        // EXPANDING until the finally block.
        if (!moveTo(TaskState.EXPANDING)) {
            return null;
        }
        // Starts as FAILED, so every early return, including a length mismatch, ends in FAILED
        // unless a cancel already holds CANCELLED.
        TaskState end = TaskState.FAILED;
        try {
            int count = files.length;
            // All four arrays must match files in length; for example, 3 files with 2 titles
            // returns null, and the state ends FAILED.
            if (titles.length != count || descriptions.length != count || trackTypes.length != count) {
                return null;
            }
            JSONArray tracks = new JSONArray();
            // Copies element references into a new array; when stubTracks is null the loop stops
            // at once.
            for (int i = 0; stubTracks != null && i < stubTracks.length(); i++) {
                tracks.put(stubTracks.opt(i));
            }
            for (int i = 0; i < count; i++) {
                // Checked once per new track, so a cancel stops the build within one track. The
                // stub copy above is not checked.
                if (isCancelled()) {
                    return null;
                }
                // A null entry in any array leaves that key out of the track, because put removes
                // a key for a null value.
                tracks.put(new JSONObject()
                        .put("file", files[i])
                        .put("title", titles[i])
                        .put("description", descriptions[i])
                        .put("type", trackTypes[i]));
            }
            // The new array replaces any tracks value left by a previous build on the same shared
            // object.
            values.put("tracks", tracks);
            end = TaskState.DONE;
            // The Playlist wraps values itself, so later setters on this expander change the
            // returned playlist too.
            return new Playlist(values);
        } catch (JSONException e) {
            // put throws only for a null key, and every key here is given.
            throw new IllegalStateException(e);
        } finally {
            // Ignored when cancelled, so CANCELLED is never replaced by DONE or FAILED. If a
            // cancel lands after the loop, the playlist is still returned, but the state stays
            // CANCELLED.
            moveTo(end);
        }
    }

    public Playlist expand() {
        return build();
    }
}
