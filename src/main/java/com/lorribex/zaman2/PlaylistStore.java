/*
 * Loads or saves one playlist file on the caller's thread and tracks progress in a TaskState that
 * another thread may set to CANCELLED at any time. Every state change goes through moveTo, a
 * compare-and-set loop that never replaces CANCELLED. A cancel therefore stops load at its next
 * checkpoint and is never overwritten by the final DONE or FAILED. A loaded store hands out its
 * playlist through createPlaylist, and a store built from a Playlist writes that same values
 * object with save.
 */
package com.lorribex.zaman2;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Reads (new PlaylistStore()) or writes (new PlaylistStore(playlist)) one playlist file in the
 * app's private files. The file is JSON text: {"timestamp": save time in ms, "playlist": {...}}.
 * The managers call these methods under several names; each name but one calls the other.
 */
public class PlaylistStore {
    /**
     * Updates the volatile state field atomically. The field must stay volatile and keep the name
     * given here, or newUpdater throws when the class initializes.
     */
    private static final AtomicReferenceFieldUpdater<PlaylistStore, TaskState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, TaskState.class, "state");

    /**
     * The main thread sets CANCELLED at any time; moveTo never replaces it.
     */
    volatile TaskState state = TaskState.PENDING;

    /**
     * When the file was saved, in milliseconds since the epoch.
     */
    long timestamp;

    /**
     * Null until a load succeeds or the Playlist constructor sets it.
     */
    private JSONObject values;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        // Takes the playlist's own JSONObject, so changes made to it before save are written too.
        values = playlist.values;
    }

    /**
     * Returns false, changing nothing, once the task is cancelled.
     */
    private boolean moveTo(TaskState next) {
        // Retries when another thread changed the state between the read and the set. A cancel
        // landing there makes compareAndSet fail, and the next pass sees CANCELLED and returns
        // false.
        TaskState current;
        do {
            current = state;
            if (current == TaskState.CANCELLED) {
                return false;
            }
        } while (!STATE.compareAndSet(this, current, next));
        return true;
    }

    /**
     * A missing file throws FileNotFoundException and a read error IOException. Unparsable
     * content only fails the task. A cancel stops it before the read or before the parse.
     */
    public void load(Context context, String filename) throws IOException {
        // A store cancelled before load returns quietly with values unchanged; callers can tell
        // this apart from a failure with isCancelled.
        if (!moveTo(TaskState.LOADING)) {
            return;
        }
        // Starts as FAILED to cover unparsable JSON; an IOException also passes through the
        // finally with FAILED before it propagates.
        TaskState end = TaskState.FAILED;
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            // Second cancel checkpoint: text already read is dropped, and the fields stay as they
            // were.
            if (!moveTo(TaskState.PARSING)) {
                return;
            }
            JSONObject file = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
            // Both keys are required. Because timestamp is set before playlist is read, a file
            // holding only a timestamp updates timestamp, leaves values unchanged and ends FAILED.
            timestamp = file.getLong("timestamp");
            values = file.getJSONObject("playlist");
            end = TaskState.DONE;
        } catch (JSONException e) {
            // Not rethrown, so after the call the only sign of bad content is hasFailed().
            e.printStackTrace();
        } finally {
            // Ignored if a cancel came in; otherwise DONE only when both keys were read.
            moveTo(end);
        }
    }

    public void open(Context context, String filename) throws IOException {
        load(context, filename);
    }

    public void readHeader(Context context, String filename) throws IOException {
        load(context, filename);
    }

    public void readFromFile(Context context, String filename) throws IOException {
        load(context, filename);
    }

    /**
     * The loaded playlist, or null when nothing was loaded.
     */
    public Playlist createPlaylist(Context context) {
        // Each call wraps the same values object in a new Playlist.
        return (values != null) ? new Playlist(values) : null;
    }

    public Playlist toPlaylist(Context context) {
        return createPlaylist(context);
    }

    public Playlist getPlaylist(Context context) {
        return createPlaylist(context);
    }

    public Playlist read(Context context) {
        return createPlaylist(context);
    }

    public Playlist readPlaylist(Context context) {
        return createPlaylist(context);
    }

    /**
     * Writes the file stamped with the current time. A save is not skipped when cancelled, as the
     * managers let a running save finish.
     */
    public void save(Context context, String filename) throws IOException {
        // The result is ignored, and a cancelled store stays CANCELLED throughout the write,
        // because moveTo never leaves that state.
        moveTo(TaskState.SAVING);
        TaskState end = TaskState.FAILED;
        // Taken once, so the time written into the file equals the timestamp field set after the
        // write.
        long now = System.currentTimeMillis();
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // The whole text is built in memory before a single write.
            String text = new JSONObject().put("timestamp", now).put("playlist", values).toString();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // Set only after the write succeeds, so a failed save keeps the previous timestamp.
            timestamp = now;
            end = TaskState.DONE;
        } catch (JSONException e) {
            // The finally block sets FAILED before this exception leaves the method, as it does
            // for an IOException from opening or writing.
            throw new IOException(e);
        } finally {
            moveTo(end);
        }
    }

    public void write(Context context, String filename) throws IOException {
        save(context, filename);
    }

    public void writeToFile(Context context, String filename) throws IOException {
        save(context, filename);
    }

    public boolean hasFailed() {
        // FAILED covers a missing file, a read or write error and unparsable content.
        return state == TaskState.FAILED;
    }

    public boolean isFailed() {
        return hasFailed();
    }

    public boolean hasError() {
        return hasFailed();
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isLoading() {
        return state == TaskState.LOADING;
    }

    public boolean isParsing() {
        return state == TaskState.PARSING;
    }

    public boolean isSaving() {
        return state == TaskState.SAVING;
    }

    public boolean isRunning() {
        // False for PENDING, DONE, FAILED and CANCELLED.
        return isLoading() || isParsing() || isSaving();
    }
}
