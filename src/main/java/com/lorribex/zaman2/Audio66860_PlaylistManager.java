package com.lorribex.zaman2;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66860_PlaylistManager extends IntentService {

	// Intent actions

	private static final String ACTION_CANCEL = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
			"com.lorribex.zaman2.Audio66860.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.lorribex.zaman2.Audio66860.PlaylistManager.action.SAVE";

	// Intent broadcast actions
	
	private static final String BROADCAST_ACTION_ERROR = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Default maximum age of a useable saved playlist file (in milliseconds)
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 
			AlarmManager.INTERVAL_DAY;

	// Extra data keys
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lorribex.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra keys leave out the per-class part that the action strings and preferences file name
	 * carry, so senders to either manager use the same keys.
	 */
	private static final String EXTRA_FILENAME = 
			"com.lorribex.zaman2.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.lorribex.zaman2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lorribex.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lorribex.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			"com.lorribex.zaman2.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
			"com.lorribex.zaman2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lorribex.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Name of the private shared preferences file for this manager
	
	private static final String SHARED_PREFERENCES_NAME_PLAYLIST_MANAGER = 
			"com.lorribex.zaman2.Audio66860.PlaylistManager";
	
	// Key used to store the current status of this manager
	
	private static final String SHARED_PREFERENCES_STATUS_KEY = 
			"STATUS";
	
	// The playlist held by this manager
	
	private static Playlist currentPlaylist = null;
	
	// Loads and saves playlists
	
	private volatile PlaylistStore store = null;
	
	// Expands a playlist
	
	private volatile PlaylistExpander expander = null;
	
	// Has the current playlist loading or expansion task been cancelled?
	
	private volatile boolean cancelled = false;
	
	// The current playlist manager's status
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Gets the playlist loaded by or passed to this manager.
	 * @return The playlist loaded by or passed to this manager.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives this service instance and is shared with every
		// caller in the process. LOAD and EXPAND replace it, while SAVE and EXPAND read it.
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist saved at the given filename.
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMilliSecs The maximum age in milliseconds of a playlist that can be 
	 * loaded.
	 * @return A playlist loaded from the given filename, <code>null</code> if it 
	 * could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null) {
			try {
				// The clock is read before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the store reports cancelled, no status is set here. The caller's LOADING
				// status stays and null is returned. A failed store gives ERROR_LOADING.
				if (! (store.isCancelled() || store.isFailed())) { 
					long loadedPlaylistAgeMillis = now - store.timestamp;
					// A max age of zero or less turns the age check off. A negative age, where the
					// saved time is later than now, also counts as stale. Example: with the
					// one-day default of 86,400,000 ms, a file saved 25 hours earlier is
					// 90,000,000 ms old, so it is STALE and null is returned.
					if (maxAgeMilliSecs > 0 && 
							(loadedPlaylistAgeMillis < 0 || 
							loadedPlaylistAgeMillis > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the current status of the playlist manager.
	 * @param contextWrapper The {@link ContextWrapper} used to read the manager's 
	 * shared preferences.
	 * @return The current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the status persisted by setStatus, not the instance field. It works from any
		// component without a running service and shows the last status written, even if the
		// process died mid-task.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(
    			SHARED_PREFERENCES_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if (preferences != null) {
        	if (preferences.contains(SHARED_PREFERENCES_STATUS_KEY)) {
        		String statusString = preferences.getString(SHARED_PREFERENCES_STATUS_KEY, 
        				PlaylistStatus.UNKNOWN.name());
        		// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        		// constant. Renaming or removing a constant therefore breaks reading a value
        		// stored under the old name.
        		currentStatus = PlaylistStatus.valueOf(statusString);
        	}
    	}
    	return currentStatus;
	}
	
	/**
	 * Sets the static reference to the current playlist.
	 * @param playlist The playlist to hold.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Null is accepted; a later EXPAND then reports ERROR_EXPANDING with no playlist ID.
		Audio66860_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file with filename given.
	 * @param playlist The {@link Playlist} to save.
	 * @param filename The filename under which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = true;
		// A null playlist, a null or empty filename, or an IOException from save all leave
		// errorSaving true. Each ends in ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The filename may be null here; broadcastError then leaves out the filename extra.
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the playlist manager's status.
	 * @param status The playlist manager's status to be set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves broadcastError and onDestroy on this instance. The preferences copy is
		// what the static status queries read.
		this.status = status;
    	SharedPreferences preferences = getSharedPreferences(
    			SHARED_PREFERENCES_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(SHARED_PREFERENCES_STATUS_KEY, status.name());
    			// commit() writes synchronously, so the new status is visible to getStatus before
    			// any broadcast that follows it.
    			editor.commit();
    		}
    	}
	}

	/**
	 * Broadcasts an error along with the filename associated with an unsuccessful task 
	 * performed on a playlist file.
	 * @param filename The filename associated with the unsuccessful task.
	 * @param playlistId The playlist ID associated with the unsuccessful task.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set last, so callers set the error status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

    /**
     * Determines whether the current status indicates that playlist expansion 
     * is in progress.
     * @param contextWrapper The {@link ContextWrapper} used to read the manager's 
     * shared preferences.
     * @return <code>true</code> if the current status indicates that playlist 
     * expansion is in progress, <code>false</code> if not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// Because the status persists, a task cut off before setting a final status leaves
    	// EXPANDING recorded, and this keeps returning true.
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Determines whether the current status indicates that playlist loading or 
	 * expansion is in progress.
	 * @param contextWrapper The {@link ContextWrapper} used to read the manager's 
	 * shared preferences.
	 * @return <code>true</code> if the current status indicates that playlist 
	 * loading or expansion is in progress, <code>false</code> if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// A task cut off mid-load likewise leaves LOADING recorded, and this keeps returning true.
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return 	managerStatus == PlaylistStatus.LOADING ||
				managerStatus == PlaylistStatus.EXPANDING;
	}
 	
    /**
     * Determines whether the current status indicates that playlist saving or 
     * expansion is in progress.
     * @param contextWrapper The {@link ContextWrapper} used to read the manager's 
     * shared preferences.
     * @return <code>true</code> if the current status indicates that playlist saving 
     * or expansion is in progress, <code>false</code> if not.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus managerStatus = getStatus(contextWrapper);
    	return 	managerStatus == PlaylistStatus.SAVING ||
    			managerStatus == PlaylistStatus.EXPANDING;
    }
 	
	/**
     * Creates the service, naming its worker thread.
     */
    public Audio66860_PlaylistManager() {
        super("Audio66860_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop any save or load currently taking place if its task state indicates 
		// that it's doable
		if (status != PlaylistStatus.SAVING) {
			// This is skipped while SAVING, so a save in progress is not marked cancelled when the
			// service is destroyed. A pending or running load is.
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		// Close the expander and stop its task if it looks to be active
		if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the extras are checked, so isLoadingOrExpanding
				// reports true for the whole task.
				setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without this extra, a saved playlist older than one day is treated as stale.
            	long maxAgeMilliSecs = 
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            					DEFAULT_MAX_AGE_MILLISECS);
            	if (filename != null && ! "".equals(filename)) {
            		Playlist playlistForBroadcast = loadPlaylist(filename, maxAgeMilliSecs);
            		// Ensure this task's task state is still doable
            		if (cancelled ||
            				(store != null && store.isCancelled()) ||
            				(expander != null && expander.isCancelled())) {
            			// A cancel that arrived during the load wins over its result. Even a
            			// successfully loaded playlist is then not made current.
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		} else {
						if (playlistForBroadcast != null) {
		    				if (playlistForBroadcast != null) {
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see it.
								setCurrentPlaylist(playlistForBroadcast);
					    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    			sendBroadcast(broadcastIntent);
		    				}
						} else {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    			sendBroadcast(broadcastIntent);
						}
            		}

            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
                
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	String playlistId = null;
            	Playlist playlistForBroadcast = null;
            	boolean savePlaylistAfterExpanding = false;
            	if (playlist != null) {
            		playlistId = playlist.getId();
                    // A missing resource ID extra defaults to 0, which is never a valid resource
                    // ID, so getStringArray below throws Resources.NotFoundException and the
                    // expansion ends with ERROR_EXPANDING. All four IDs must be supplied.
                    int filesResId = 
                			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = 
                			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = 
                			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = 
                			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this check; savePlaylist then rejects it with
                	// ERROR_SAVING.
                	if (! "".equals(filename)) {
                		savePlaylistAfterExpanding = 
                				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                						false);
                	}
            		// Prepare and expand the playlist
            		if (cancelled) {
            			// A cancel that came before expansion started skips building the expander.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.getId());
	            		return;
            		} else if (playlist != null) {
	            		Resources resources = this.getResources();
	            		if (resources != null) {
	            			expander = 
	            					new PlaylistExpander(playlist.getId(), playlist.getName());
	            			if (expander != null) {
	            				// A cancel that came after the check above missed this expander
	            				if (cancelled) {
	            					expander.cancel();
	            				}
	            				try {
	                    			String[] files = resources.getStringArray(filesResId);
	                    			String[] titles = resources.getStringArray(titlesResId);
	                    			String[] descriptions = 
	                    					resources.getStringArray(descriptionsResId);
	                    			String[] trackTypes = 
	                    					resources.getStringArray(trackTypesResId);
	                				playlistForBroadcast = expander.withDescription(playlist.getDescription()).
	                						with(playlist.getPlayMode()).
	                						with(playlist.getShuffleMode()).
	                						with(playlist.getStartPosition()).
	                						withTracks(files, titles, descriptions, trackTypes).
	                						expand();
	            				} catch (Resources.NotFoundException e) {
	            					// playlistForBroadcast stays null
	            				}
	            			}
	            		}
            		}
            		// Ensure this task's task state is still doable
            		if (expander != null && expander.isCancelled()) {
            			// Cancellation during expansion takes precedence over any playlist it
            			// produced.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (playlistForBroadcast != null){
            			setStatus(PlaylistStatus.EXPANDED);
	    				if (playlistForBroadcast != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the expanded playlist replaces the current one
							// before receivers are told.
							setCurrentPlaylist(playlistForBroadcast);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
				    				playlistForBroadcast.getId());
			    			sendBroadcast(broadcastIntent);
	    				}
	                	// Saving runs after the EXPANDED broadcast and moves the status on to
	                	// SAVING, then to SAVED or ERROR_SAVING.
	                	if (savePlaylistAfterExpanding) {	
	                		savePlaylist(playlistForBroadcast, filename);
	                	}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
                
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), 
            			intent.getStringExtra(EXTRA_FILENAME));           	
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread, which is why these fields are volatile. cancelled is never reset, so it
				// stays true for the rest of this instance.
				cancelled = true;
				// Prevent any save or load from starting up or continuing
            	if (store != null) {
            		store.state = TaskState.CANCELLED;
            	}
            	// Stop the expander's task
            	if (expander != null) {
                    expander.cancel();
            	}
            	stopSelf();
            }
        }
		// The cancel intent is still handed to the IntentService queue, where onHandleIntent
		// matches none of its actions and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
