/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread, under its own prefix
 * and status file. LOAD reads a saved playlist if it is not too old, EXPAND fills the shared
 * current playlist with tracks from four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Each step commits a PlaylistStatus to private
 * SharedPreferences before broadcasting, so other components can poll it through the static
 * helpers. CANCEL is acted on in onStartCommand on the main thread, flagging the instance and
 * cancelling the live store and expander that the worker checks.
 */
package com.lorribex.zaman2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66850_PlaylistManager extends IntentService {

	/**
	 * Prefix for the preferences file and every action string, so this manager answers only its
	 * own actions; the extra keys use a fixed prefix and are the same in both manager classes.
	 */
	private static final String AUDIO_ID = "com.lorribex.zaman2.Audio66850";
	/**
	 * Static, so it outlives each service instance: a playlist set by LOAD or EXPAND is what a
	 * later EXPAND, SAVE or getCurrentPlaylist caller sees.
	 */
	private static Playlist currentPlaylist;
    /**
     * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast read it, so they
     * must run after the setStatus they report. Volatile because onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL in onStartCommand and read by the worker; nothing in this class clears
     * it, so every later job this instance runs sees it set.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStore store;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel it and a later LOAD can see
	 * whether it was cancelled.
	 */
	private volatile PlaylistExpander expander;
	
	public Audio66850_PlaylistManager() {
		super(Audio66850_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Returns the playlist only when the file opens and is young enough. Otherwise it returns null
     * with status NOT_FOUND, STALE or ERROR_LOADING. If the store is still running after open, the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMsec) {

        Playlist playlist = null;

        // Each load replaces the shared store field, so a cancel from this point on reaches this
        // load rather than an earlier save.
        store = new PlaylistStore();
        if (store == null) {
            return playlist;
        }

        try {
            // The clock is read before open, so time spent opening does not count toward the age.
            // Example: with the default maximum of 86,400,000 ms, a file stamped 90,000,000 ms
            // before now gives STALE and null, while one stamped 3,600,000 ms before gives FRESH
            // and the read playlist.
            long now = System.currentTimeMillis();
            store.open(this, filename);
            if (!store.isRunning() && !store.hasError()) {
                long ageInMsec = now - store.timestamp;
                // A maximum of zero or less turns the age check off; with it on, a negative age,
                // from a timestamp later than now, counts as stale.
                if (maxAgeInMsec <= 0 || ((ageInMsec >= 0) && (ageInMsec <= maxAgeInMsec))) {
                    // The body is read only after the age test passes, so a stale file is opened
                    // but never read.
                    playlist = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (store.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }



	/**
	 * Reads the last status committed by setStatus, from any context and without a running
	 * service; with nothing stored it returns UNKNOWN. Preferences persist, so a LOADING left by a
	 * job that never finished stays until the next setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(AUDIO_ID + ".PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; setStatus stores only name() values, so the round trip holds.
				result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Called by SAVE and after an EXPAND that asked to save; ends with PLAYLIST_SAVED, or with
     * ERROR_SAVING and an error broadcast when input is missing or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well because the EXPAND path arrives with status EXPANDED; onDestroy leaves
        // the store alone while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);

        store = new PlaylistStore(playlist);
        if (store == null) {
            return;
        }

        try {
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent messageBroadcast = new Intent();
            messageBroadcast.setAction(AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(messageBroadcast);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the caller's next broadcast and
     * a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(AUDIO_ID + ".PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }

    private void broadcastError(String filename, String playlistId) {

        Intent messageBroadcast = new Intent();
        messageBroadcast.setAction(AUDIO_ID + ".PlaylistManager.broadcast.ERROR");
        messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(messageBroadcast);
    }

    /**
     * These helpers read the persisted status, not the field, so they answer from any component
     * even while the service is stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

        // A store is not marked cancelled on destroy while the status is SAVING, so a write in
        // progress is left to finish.
        if ((status != PlaylistStatus.SAVING)
                && ( store != null)
                && (store.isLoading() || store.isSaving())) {

            store.state = TaskState.CANCELLED;
        }

        if ((expander != null) && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
	}


	/**
	 * Handle action in the provided background thread with the provided
	 * parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            // ACTION: Load the default or custom playlist if not too old
            if ((AUDIO_ID + ".PlaylistManager.action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.lorribex.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 24 hours by default

                // filename is required
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // if the loading state was not cancelled, process the result
                    if (cancelled || (store != null && store.isRunning()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist == null) {
                        Intent messageBroadcast = new Intent();
                        messageBroadcast.setAction(AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                        messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
                        messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(messageBroadcast);

                    } else {

                        // we have a playlist loaded
                        if (loadedPlaylist != null) {

                            // set the result playlist as the current playlist
                            setCurrentPlaylist(loadedPlaylist);

                            // broadcast the loaded playlist
                            Intent messageBroadcast = new Intent();
                            messageBroadcast.setAction(AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                            messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(messageBroadcast);
                        }
                    }
                }



                // ACTION: Expand the playlist
            } else if ((AUDIO_ID + ".PlaylistManager.action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist stubPlaylist = currentPlaylist;
                if (stubPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String stubPlaylistId = stubPlaylist.getId();

                boolean saveAfterExpanding = false;
                // Each resource id defaults to 0. getStringArray throws
                // Resources.NotFoundException for an id that names no array, which ends as
                // ERROR_EXPANDING, so all four extras are needed.
                int filesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                Playlist expandedPlaylist = null;
                String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, so a save request can still reach
                // savePlaylist, which then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.lorribex.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, stubPlaylist.getId());
                    return;

                } else if (stubPlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        // expand the playlist
                        expander = new PlaylistExpander(stubPlaylist.getId(), stubPlaylist.getSource());

                        if (expander != null) {
                            // a cancel that came after the check above missed this expander
                            if (cancelled) {
                                expander.cancel();
                            }

                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = expander
                                        .setName(stubPlaylist.getName())
                                        .setDescription(stubPlaylist.getDescription())
                                        .setImage(stubPlaylist.getImage())
                                        .setAuthor(stubPlaylist.getAuthor())
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } catch (Resources.NotFoundException e) {
                                // expandedPlaylist stays null
                            }
                        }
                    }
                }

                // if the expanding state was not cancelled, process the result
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, stubPlaylistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // we have a playlist expanded
                    if (expandedPlaylist != null) {

                        // set the result playlist as the current playlist
                        setCurrentPlaylist(expandedPlaylist);

                        // broadcast the expanded playlist
                        Intent messageBroadcast = new Intent();
                        messageBroadcast.setAction(AUDIO_ID + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        messageBroadcast.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                        sendBroadcast(messageBroadcast);
                    }


                    // Runs after the EXPANDED broadcast, so receivers hear of the expansion before
                    // the SAVED or ERROR broadcast for the file.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, stubPlaylistId);
                }


                // ACTION: Save current playlist to the default or custom file
            } else if ((AUDIO_ID + ".PlaylistManager.action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);

                // ACTION: Cancel is handled in onStartCommand
            } else if ((AUDIO_ID + ".PlaylistManager.action.CANCEL").equals(action)) {

            }
        }
	}


	@Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId) {

        String action = null;

        if (iIntent != null) {
            action = iIntent.getAction();
        }

        // ACTION: Cancel any processing playlist
        if ((AUDIO_ID + ".PlaylistManager.action.CANCEL").equals(action)) {

            // Handled here, on the main thread and before the intent is queued, so it takes effect
            // while the worker is still busy instead of waiting behind earlier intents.
            cancelled = true;

            if (store != null) {
                // Marked whatever the status, unlike onDestroy, so a save in progress is cancelled
                // too.
                store.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf without a start id asks to stop the service regardless of outstanding
            // starts; the intent still goes to super below and is queued, where its branch does
            // nothing.
            stopSelf();
        }

        return super.onStartCommand(iIntent, iFlags, iStartId);
    }


}
