/*
 * Carries out playlist work on the IntentService worker thread, one queued intent at a time. LOAD
 * reads a saved playlist file when it is not older than a limit, EXPAND rebuilds the current
 * playlist with tracks taken from four string-array resources, and SAVE writes the current
 * playlist out. Each stage stores a PlaylistStatus in a field and in private SharedPreferences,
 * which the static helpers poll, and each result goes out as a broadcast with filename, playlist
 * id or status extras. The static current playlist ties the jobs together: LOAD and a successful
 * EXPAND replace it, EXPAND and SAVE use it. A CANCEL is handled in onStartCommand on the main
 * thread, which sets a flag and cancels the store or expander in progress.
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

public class Audio66936_PlaylistManager extends IntentService {
    /**
     * Static, so it survives from one service instance to the next and is what getCurrentPlaylist,
     * EXPAND and SAVE see. Only a successful LOAD or EXPAND, or setCurrentPlaylist, changes it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread in onHandleIntent assigns these fields while
     * onStartCommand and onDestroy use them on the main thread. Their values carry over between
     * intents handled by one instance.
     */
    private volatile PlaylistStore playlistStore = null;
    private volatile PlaylistExpander playlistExpander = null;

    /**
     * Copies the value last given to updateStatus. broadcastError and the NOT_LOADED broadcast
     * send it, so the status is updated before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand. LOAD checks it after loading, and EXPAND checks it before
     * and after creating its expander.
     */
    private volatile boolean cancelled = false;

    public Audio66936_PlaylistManager() {
        super("Audio66936_PlaylistManager"); // This constructor is needed! Name your intent service
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Gives back a playlist only when the header read ends without cancel or error and the file is
     * within the age limit. Otherwise it returns null with the reason in status (NOT_FOUND, STALE
     * or ERROR_LOADING). The store is put into the field before reading, so a CANCEL during the
     * read can reach it.
     */
    private Playlist loadPlaylist(String filename, long expireAfter) {
        Playlist p = null;

        playlistStore = new PlaylistStore();

        if(playlistStore != null) {
            try {
                // Captured before the header read, so the reading time is not added to the age.
                long now = System.currentTimeMillis();

                // Only the header is read here. It fills timestamp and the store's cancel and
                // error state, and the body is parsed only when the age check passes.
                playlistStore.readHeader(this, filename);

                // On cancel the status is left as LOADING and null is returned. An error gives
                // ERROR_LOADING.
                if(!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    long then = playlistStore.timestamp;
                    // With the default 86400000 ms (24 h), a file saved 25 h ago has an age of
                    // 90000000 and is STALE. A negative age, from a timestamp in the future, is also
                    // STALE unless expireAfter is 0 or less.
                    long age = now - then; // In milliseconds

                    // If a maximum age is set, it must also agree!
                    if(expireAfter <= 0 || (age >= 0 && age <= expireAfter)) {
                        p = playlistStore.readPlaylist(this); // Not cancelled, could fetch playlist!
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistStore.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne1) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file becomes NOT_FOUND instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Static, so an activity or receiver can check the stored status without binding to the
     * service, even after the service has stopped. Gives UNKNOWN until a status has been stored.
     * updateStatus stores enum names, which valueOf turns back into values.
     */
    static  PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        // Must be the same preferences name as in updateStatus, or only UNKNOWN is ever read.
        SharedPreferences sp = context.getSharedPreferences("com.example.zaman2.Audio66936.PlaylistManager", MODE_PRIVATE);

        if(sp != null && sp.contains("STATUS")) {
            readStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an ERROR
     * broadcast. Otherwise status passes through SAVING to SAVED with a PLAYLIST_SAVED broadcast,
     * or to ERROR_SAVING with an ERROR broadcast when the write throws.
     */
    private void savePlaylist(Playlist p, String filename) {
        if(p == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL can find it. onDestroy leaves it alone while status is
        // SAVING.
        playlistStore = new PlaylistStore(p);
        if(playlistStore != null) {
            try {
                playlistStore.write(this, filename);

                updateStatus(PlaylistStatus.SAVED);

                Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.example.zaman2.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(playlistSaved);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and writes the same name under STATUS for readStatus. commit is
     * synchronous, so once this returns, other components polling readStatus see the new status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences("com.example.zaman2.Audio66936.PlaylistManager", MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers store the failure status first. Filename and
     * playlist id are attached only when non-null, and receivers cannot count on either.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.example.zaman2.Audio66936.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        errorBroadcast.putExtra("com.example.zaman2.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) errorBroadcast.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null) errorBroadcast.putExtra("com.example.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errorBroadcast);
    }

    /**
     * Like the two checks below, this looks only at the stored status, so it reflects the last
     * value written, even by an instance no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

     /*
     *   l i f e c y c l e   m e t h o d s
     */

    @Override
    public void onCreate() { // onCreate: The very first time your service runs
        super.onCreate();
    }

    @Override
    public void onDestroy() { // onDestroy: (!) Before your service stops
        // While status is SAVING the store is not touched, so a write in progress is not marked
        // cancelled. The expander is cancelled regardless.
        if(status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) { // cancels pending tasks
                playlistStore.state = TaskState.CANCELLED;
            }
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) { // cancels pending tasks
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if("com.example.zaman2.Audio66936.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check, so LOADING is visible for the whole job.
                updateStatus(PlaylistStatus.LOADING);

                String filenameToLoadAndParse = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is AlarmManager.INTERVAL_DAY, 86400000 ms. A value
                // of 0 or less accepts any age.
                long loadFileExpires = intent.getLongExtra("com.example.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                if (filenameToLoadAndParse == null || "".equals(filenameToLoadAndParse)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoadAndParse, null);
                } else {
                    Playlist p = loadPlaylist(filenameToLoadAndParse, loadFileExpires);

                    // An expander left from an earlier EXPAND in this instance also counts if it
                    // was cancelled. A cancel overrides a playlist that loaded, and the current
                    // playlist is then kept.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoadAndParse, null);
                    } else  if(p != null){
                        if(p != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.example.zaman2.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Made current before sending, so receivers reading getCurrentPlaylist
                            // get this playlist.
                            setCurrentPlaylist(p);

                            playlistLoaded.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filenameToLoadAndParse);
                            sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent playlistNotLoaded = new Intent();

                        playlistNotLoaded.setAction("com.example.zaman2.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers whether the file was NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        playlistNotLoaded.putExtra("com.example.zaman2.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filenameToLoadAndParse);

                        sendBroadcast(playlistNotLoaded);
                    }
                }
            } else if("com.example.zaman2.Audio66936.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpansion = false;

                // Works on the playlist made current by a LOAD, EXPAND or setCurrentPlaylist.
                // Without one, it ends as ERROR_EXPANDING and the ERROR broadcast has no id or
                // filename.
                Playlist current = getCurrentPlaylist();
                if(current != null) {
                    String currentPlaylistId = current.getId();

                    // All four ids must name string-array resources. The default 0 makes
                    // getStringArray throw, which ends as ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // This FILENAME extra, shared with LOAD, is the file to save into.
                    String saveAfterExpansionFilename = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
                    // An absent extra gives null, which passes this test. savePlaylist then fails
                    // with ERROR_SAVING after a successful expansion.
                    if (!"".equals(saveAfterExpansionFilename)) {
                        saveAfterExpansion = intent.getBooleanExtra("com.example.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist newPlaylist = null;
                    if (cancelled) { // (immediately before starting!)
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());

                        newPlaylist = null;
                        // Leaves before creating an expander, so the current playlist is
                        // unchanged.
                        return;
                    } else if (current != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // The constructor takes id and name from the current playlist, and the
                            // chain below copies description, language, version and the expandable
                            // flag. The result gets only its tracks from the resource arrays.
                            playlistExpander = new PlaylistExpander(current.getId(), current.getName());
                            if (playlistExpander != null) {
                                // A cancel that came after the check above missed this expander
                                if (cancelled) {
                                    playlistExpander.cancel();
                                }

                                try {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] tracktypes = r.getStringArray(trackTypesResId);

                                    // If a lookup throws NotFoundException, newPlaylist stays
                                    // null. That leads to ERROR_EXPANDING unless the expander was
                                    // cancelled.
                                    newPlaylist = playlistExpander.setDescription(current.getDescription()).setLanguage(current.getLanguage()).setVersion(current.getVersion()).setExpandable(current.isExpandable()).setTracks(files, titles, descriptions, tracktypes).build();
                                } catch (Resources.NotFoundException nfe) {
                                    // newPlaylist stays null
                                }
                            }
                        }
                    }

                    // Checked ahead of success, so a late CANCEL discards a playlist that was
                    // already built, sets CANCELLED_EXPANDING and keeps the old current playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.example.zaman2.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Swapped in before the broadcast, so receivers see the expanded
                            // playlist as current.
                            setCurrentPlaylist(newPlaylist);

                            playlistExpanded.putExtra("com.example.zaman2.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                            sendBroadcast(playlistExpanded);
                        }

                        // Only after the new playlist is current and announced. savePlaylist then
                        // moves status past EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpansion) {
                            savePlaylist(newPlaylist, saveAfterExpansionFilename); // This manages playlistStore variables!
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.example.zaman2.Audio66936.PlaylistManager.action.SAVE".equals(action)) {
                String filename = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
                updateStatus(PlaylistStatus.SAVING);

                // Uses the current playlist. With none yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.example.zaman2.Audio66936.PlaylistManager.action.CANCEL".equals(action)) {
                // The CANCEL was already handled in onStartCommand before super queued it here, so
                // nothing remains.
                ;
            }
        }
    }

    /*
     * CANCEL is handled here, on the main thread, so it can reach a task that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) { // onStartCommand: Each time your service is started
        if(i != null) {
            String action = i.getAction();

            if ("com.example.zaman2.Audio66936.PlaylistManager.action.CANCEL".equals(action)) {
                // Set first, so an EXPAND that is about to create its expander still sees it at
                // one of its two checks.
                cancelled = true;

                if(playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Ends the service, and onDestroy then runs its own cancel checks too.
                stopSelf();
            }

        }
        // Passing every intent to super queues the other actions for onHandleIntent. CANCEL is
        // queued as well and ignored there.
        return super.onStartCommand(i, flags, startId);
    }

}
