/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A load reads a file
 * through PlaylistStore and rejects it when it is older than a maximum age. An expand appends
 * tracks built from four string-array resources to the current playlist through PlaylistExpander,
 * and can then save the result. A save writes the current playlist to a named file, so EXPAND and
 * SAVE need a prior successful LOAD or a setCurrentPlaylist call. Every status change is also
 * written to shared preferences, which the static query methods read, and a CANCEL intent is acted
 * on in onStartCommand on the main thread rather than waiting in the queue.
 */
package com.lorribex.zaman2;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists.
 * The expanded playlist is broadcast but can also be saved locally.
 */
public class Audio66957_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status under the key STATUS;
     * setStatus writes it and getStatus reads it, so the status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.lorribex.zaman2.Audio66957.PlaylistManager";
    /**
     * Actions and broadcasts carry this class's own prefix, while the extra keys below share one
     * prefix with no class segment.
     */
    private static final String ACTION_PREFIX = "com.lorribex.zaman2.Audio66957.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.lorribex.zaman2.Audio66957.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.lorribex.zaman2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorribex.zaman2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorribex.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorribex.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.lorribex.zaman2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorribex.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorribex.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorribex.zaman2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes each new store or expander visible there, so a cancel reaches the one in use.
     */
    private volatile PlaylistStore fileStore;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and not cleared anywhere in this class, so once set it stays
     * true for every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is one value for this class, shared by the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio66957_PlaylistManager() {
        super(Audio66957_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the playlist shared by all instances of this service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads fileName into a new PlaylistStore and returns its playlist only when the load was
     * neither cancelled nor failed and the file is young enough; any other outcome returns null,
     * with the status telling why. The store is kept in fileStore so a cancel can mark it while
     * the load is in progress.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileStore = new PlaylistStore();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // A cancelled load leaves the status at LOADING, as set by onHandleIntent, and
                // returns null. A failed one gives ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) { // check if aborted loading
                    // With the default limit of 86,400,000 ms, a file stamped two days ago has age
                    // 172,800,000 and is STALE. A timestamp in the future gives a negative age and
                    // is also STALE. A limit of 0 or below turns the check off, so any age counts
                    // as FRESH.
                    long fileAge = now - fileStore.timestamp;
                    if (maxAgeMilliSecs > 0L && (fileAge < 0L || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status through any context and gives UNKNOWN when nothing is stored yet,
     * so callers can query the state without a reference to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio66957_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * name, or an IOException from save ends as ERROR_SAVING, followed by the error broadcast at
     * the bottom.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            // SAVING is set before the store exists, so onDestroy, which skips cancelling the
            // store during SAVING, leaves this write to finish.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new PlaylistStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(i);
                    // Returning here keeps the success path from reaching the error broadcast
                    // below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        }
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously on the
     * calling worker thread; the STATUS key must match the one getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status as the reason, so callers run setStatus
     * first; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

    /**
     * This and the two checks below read the persisted status, so they report the last state
     * written even when no instance of the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During SAVING the store is left alone; otherwise a pending or running load is marked
        // CANCELLED directly through its state field.
        if (status != PlaylistStatus.SAVING) { // save operation should not be interrupted
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = TaskState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // LOAD queued before an EXPAND finishes and sets the current playlist first.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY) ; // 1 day default
                // A missing or empty file name fails at once, before any store is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist came back; it can come from the flag, the store or the expander
                    // field.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist on receipt sees this playlist.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set first so isExpanding and the other checks report the expand
                // while it runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is read before any cancel check, so every later error broadcast can name
                // the playlist.
                final String playlistId = playlist.getId();
                // Each id falls back to 0 when its extra is absent, and the lookups below need all
                // four to name string-array resources, or the expansion ends as ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test, so with the save flag set it
                // still reaches savePlaylist, which then ends as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist modifiedPlaylist = null;
                // A cancel received before this point ends the expand before any expander is
                // built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                        if (expander != null) {
                            // A cancel that came after the check above missed this expander.
                            if (cancelled) {
                                expander.cancel();
                            }
                            try {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries over the current playlist's description, artwork,
                                // category and tracks, then appends the entries read from the four
                                // resource arrays.
                                modifiedPlaylist = expander
                                        .setDescription(playlist.getDescription())
                                        .setArtwork(playlist.getArtwork())
                                        .setCategory(playlist.getCategory())
                                        .setTracks(playlist.getTracks())
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            } catch (Resources.NotFoundException nfe) {
                                // modifiedPlaylist stays null
                            }
                        }
                    }
                }
                // A cancelled expander outranks any result, so a playlist built just before the
                // cancel is dropped and the current playlist stays as it was.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (modifiedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (modifiedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, for the same reason as after a load.
                    setCurrentPlaylist(modifiedPlaylist);
                    i.putExtra(EXTRA_PLAYLIST_ID, modifiedPlaylist.getId());
                    sendBroadcast(i);
                    // The save runs after the EXPANDED broadcast, so receivers see that first,
                    // then PLAYLIST_SAVED or ERROR, with the status moving on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(modifiedPlaylist, fileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio66957_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while an earlier intent is still being handled instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stops work that has not started, while marking the store and cancelling the
            // expander reach work already in progress.
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels a pending or running
            // expander or load again.
            stopSelf();
        }
        // The CANCEL intent still reaches the queue through super, where onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
