package com.lorribex.zaman2;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link android.app.IntentService} subclass for loading, expanding and saving
 * playlists on a separate handler thread. Ongoing actions can be cancelled
 * via {@link #onStartCommand(Intent, int, int)}.
 * <p>
 * Information is updated via broadcast Intents.
 * <p>
 * Methods are also provided to get the status of the service's activities.
 * The status is persisted in {@link SharedPreferences}.
 */
public class Audio66846_PlaylistManager
        extends IntentService {

    /**
     * This is static, so it survives each instance and is shared by every instance of this class
     * in the process.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is volatile because the main thread reads and cancels it in onStartCommand and
     * onDestroy while the worker thread replaces it.
     */
    private volatile PlaylistStore playlistFile;

    private volatile PlaylistExpander expander;

    /** Set to @code{true} if we are cancelled before we finish loading or expanding.
     *
     */
    private volatile boolean cancelled;

    public Audio66846_PlaylistManager() {
        super("Audio66846_PlaylistManager");
    }

    /** Gets the current playlist held by the service.
     * This means the playlist loaded or created most recently.
     * It is persisted in a static variable.
     *
     * Returns the current service playlist or @code{null} if no
     * playlist has been loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new PlaylistStore();
        if (null != playlistFile) {
            try {
                // Time is taken before the load, so reading the file does not add to its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A store that was cancelled sets no status here, so LOADING remains. One that
                // failed without throwing gives ERROR_LOADING.
                if ( !playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // A maxAge of zero or less disables the age test, and a timestamp in the
                    // future counts as stale. With the 86400000 ms (24 hour) default, a file
                    // stamped 90000000 ms ago is STALE and null comes back.
                    if ( maxAgeInMilliSecs > 0  &&
                            (fileAge < 0 || fileAge > maxAgeInMilliSecs) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                //Filename never existed or is nonexistent or invalid
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /* @return Status read from @code{SharedPreferences} or @code{UNKNOWN} if no status stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The status is kept in SharedPreferences so other components can ask for it through these
        // static methods when no instance is running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences( "com.lorribex.zaman2.Audio66846.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != sp && sp.contains("STATUS")) {
            // The stored text must be a PlaylistStatus constant name, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Sets the current playlist of the service.
     * Static so that accessible by any instance and kept between instances.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio66846_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and drops through to
        // ERROR_SAVING.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistStore(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //Broadcast to advise playlist has been saved...
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorribex.zaman2.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    //Info about the playlist that was saved:
                    broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        //Broadcast any error messages...
        broadcastError(filename, null);
    }

    /* Sets and persists the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences( "com.lorribex.zaman2.Audio66846.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor statusEditor = sharedPrefs.edit();
            if (null != statusEditor) {
                statusEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so once setStatus returns, readStatus returns the
                // new value.
                statusEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra holds the last status set, so callers must set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        //Broadcast error messages...
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorribex.zaman2.Audio66846.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //Info about the playlist we generated or acted upon:
        broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId) broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /* @return Whether the PlaylistManager is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /** {@inheritDoc}
     *
     * Cancels any ongoing actions.
     */
    @Override
    public void onDestroy() {
        // A running save is allowed to finish, while a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorribex.zaman2.Audio66846.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
                long maxAgeInMilliSecs = intent.getLongExtra("com.lorribex.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY);

                // A missing or empty filename ends at once with ERROR_LOADING, without calling
                // loadPlaylist.
                if (null != filename && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // An expander left cancelled by an earlier EXPAND in this instance also turns
                    // this load into CANCELLED_LOADING.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled())
                            ||  (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        //Broadcast error messages...
                        broadcastError(filename, null);
                    }
                    else {
                        if (null != loadedPlaylist) {
                            //Broadcast loaded ok if that's the case...
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lorribex.zaman2.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //Info about the playlist to load:
                            this.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
                            // currentPlaylist is set before sending, so receivers calling
                            // getCurrentPlaylist() see the loaded playlist.
                            sendBroadcast(broadcastIntent);
                        } else {
                            //Broadcast loaded error if that's the case...
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lorribex.zaman2.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
                            //Filename of playlist to use, if applicable:
                            broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    //Broadcast error messages...
                    broadcastError(filename, null);
                }
            }
            else if ("com.lorribex.zaman2.Audio66846.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The stub is whatever the last LOAD or setCurrentPlaylist() left. Without one,
                // the request ends with ERROR_EXPANDING.
                final Playlist plistStub = currentPlaylist;
                if (null != plistStub) {
                    // The id is read from the stub now so error broadcasts can carry it even if
                    // expansion yields nothing.
                    final String playlistId = plistStub.getId();
                    final int filesResId = intent.getIntExtra(
                            "com.lorribex.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.lorribex.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.lorribex.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.lorribex.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
                    final boolean save = !"".equals(filename) //Must be valid filename if saving afterwards
                            && intent.getBooleanExtra("com.lorribex.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    //Do the expansion unless cancelled...
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        //Broadcast error messages
                        broadcastError(null, plistStub.getId());
                        return;
                    } else if (null != plistStub) {
                        //Get resources, without which no expansion will be possible:
                        final Resources res = getResources();
                        if (null != res) {
                            expander = new PlaylistExpander(plistStub.getId(), plistStub.getTitle());
                            //If we have managed to instantiate an expander, persist this
                            //and proceed with the expansion...
                            if (null != expander) {
                                //A cancel that came after the check above missed this expander
                                if (cancelled) {
                                    expander.cancel();
                                }
                                // A resource ID missing from the intent defaults to 0, which names
                                // no resource, so getStringArray throws
                                // Resources.NotFoundException and the expansion ends with
                                // ERROR_EXPANDING. All four IDs are required.
                                try {
                                    final String[] filesArray = res.getStringArray(filesResId);
                                    final String[] titlesArray = res.getStringArray(titlesResId);
                                    final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                    final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    //Expand the stub here. May take some time...
                                    expandedPlaylist = expander
                                            .setTrackChoices(plistStub.getTrackChoices())
                                            .setTrackTransitions(plistStub.getTrackTransitions())
                                            .setDurationStrategies(plistStub.getDurationStrategies())
                                            .setDurationPairs(plistStub.getDurationPairs())
                                            .setResources(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .expand(); //Expand the playlist...
                                }
                                catch (Resources.NotFoundException nfe) {
                                    //expandedPlaylist stays null
                                }
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancelled expansion is reported as
                    // cancelled even when expand() returned a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Broadcast error messages...
                        broadcastError(null, playlistId);
                    }
                    else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            //Broadcast expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lorribex.zaman2.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //Info about the playlist generated:
                            this.currentPlaylist = expandedPlaylist;
                            // currentPlaylist now holds the expanded playlist in place of the
                            // stub, so receivers can read it and a later SAVE writes it.
                            broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        //Save afterwards only if requested
                        if (save) {
                            // A null filename gets past the save test above; savePlaylist then
                            // refuses it and broadcasts ERROR_SAVING after EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        //Broadcast error messages
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    //Broadcast error messages
                    broadcastError(null, null);
                }
            }
            else if ("com.lorribex.zaman2.Audio66846.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again in savePlaylist. With no current playlist or no
                // filename, the outcome is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lorribex.zaman2.Audio66846.PlaylistManager.action.CANCEL".equals(action)) {
                //Incorporated in onStartCommand()
            }
        }
    }

    /** {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called on the main thread for every intent, while onHandleIntent handles them
        // one by one on a worker thread. CANCEL is acted on here so it reaches the running task
        // rather than queueing behind it.
        if (intent != null) {
            if ("com.lorribex.zaman2.Audio66846.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // This flag is never reset, so any LOAD or EXPAND this instance handles afterwards
                // reports cancelled.
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, so it also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
