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
 * Loads, expands and saves the current playlist on the worker thread of this
 * IntentService and reports the outcome through broadcasts. The progress is also
 * stored under the key STATUS in the SharedPreferences of this service.
 */
public class Audio66978_PlaylistManager extends IntentService {

	// Use the following commands:
	//
	// ACTION=LOAD;
	// 		FILENAME= full pathname;
	// 		MAX_AGE_MILLISECS= optional maximum age of the stored playlist;
	// ACTION=EXPAND;
	// ACTION=SAVE;
	// 		FILENAME= full pathname;
	// ACTION=CANCEL;
	//
	// After every action (except CANCEL) a broadcast is sent to notify of
	// the completion. In case of errors this broadcast will indicate
	// the error.

	// The progress, also written to the SharedPreferences under the key STATUS.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN until setStatus has written STATUS at least once. The preference file name
	 * must match the one in setStatus. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences taskPrefs = cw.getSharedPreferences("com.example.zaman2.Audio66978.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (taskPrefs != null && taskPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf((taskPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())));
		}
		return result;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an EXPAND intent can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus result = readStatus(cw);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus result = readStatus(cw);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read it.
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences taskPrefs = getSharedPreferences("com.example.zaman2.Audio66978.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (taskPrefs != null) {
			SharedPreferences.Editor editor = taskPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}
	// Broadcasts the current error status together with the filename or playlist id, if given.
	private void broadcastError(String filename, String playlistId) {
		// Sends the current value of status, so callers call setStatus first.
		Intent statusIntent = new Intent(); 
		statusIntent.setAction("com.example.zaman2.Audio66978.PlaylistManager.broadcast.ERROR"); 
		    statusIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		    statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.STATUS", status.name()); 
		    if (filename != null) {
		    	statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename);
		    }
		    if (playlistId != null) {
		    	statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlistId); // Set the playlist id.
		    }
		sendBroadcast(statusIntent); 
	}
	// The playlist in memory.
	private static Playlist currentPlaylist;
	/**
	 * The playlist is static, so it outlives each service instance for as long as the process
	 * lives.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	// Objects to cancel while running. These are set when this IntentService is running.
	private volatile PlaylistStore fileStore;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio66978_PlaylistManager() {
		super("Audio66978_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A store is left alone while status is SAVING, so only a running load is marked cancelled
		// here.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    @Override
    protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
        if (intent != null) {
           final String action = intent.getAction();
           if ("com.example.zaman2.Audio66978.PlaylistManager.action.LOAD".equals(action)) {
    		   setStatus(PlaylistStatus.LOADING);
        	   final String filename = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
				// Maximum age before a stored playlist counts as stale: 24 hours by default,
				// expressed in milliseconds.
				final long maxPlaylistAgeInMilliseconds = intent.getLongExtra("com.example.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
        	   if (filename != null && !"".equals(filename)) {
        		   Playlist result = loadPlaylist(filename, maxPlaylistAgeInMilliseconds);
        		   // onStartCommand can set the flag, the store state or the expander state on the
        		   // main thread while loadPlaylist runs, so cancellation is checked after it
        		   // returns. A cancelled load never replaces currentPlaylist.
        		   if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
        			   setStatus(PlaylistStatus.CANCELLED_LOADING);
        			   broadcastError(filename, null); // No broadcast of task completed.
        		   } else {
            		   if (result != null) {
                		   if (result != null) {
                			   Intent statusIntent = new Intent(); 
        	                   statusIntent.setAction("com.example.zaman2.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
        	                   statusIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        	                   // Assigned before sendBroadcast so a receiver calling
        	                   // getCurrentPlaylist sees the loaded playlist.
        	                   currentPlaylist = result;
        	                   statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename); 
        	                   sendBroadcast(statusIntent); 
                		   }
            		   } else {
						   // result is null for a stale, missing or unreadable file. The STATUS
						   // extra tells these apart.
						   Intent statusIntent = new Intent();
						   statusIntent.setAction("com.example.zaman2.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						   statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						   statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.STATUS", status.name());
						   statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename);
						   sendBroadcast(statusIntent);
            		   }
        		   }
        	   } else {
        		   setStatus(PlaylistStatus.ERROR_LOADING);
        		   broadcastError(filename, null); // No broadcast of task completed.
        	   }
           } else if ("com.example.zaman2.Audio66978.PlaylistManager.action.EXPAND".equals(action)) {
    		   setStatus(PlaylistStatus.EXPANDING);
        	   final Playlist playlist = currentPlaylist;
        	   if (playlist != null) {
        	   Playlist result = null;
        	   final String playlistId = playlist.getId();
        	   // Each of the four ids must name a string-array resource. The default of 0 names
        	   // none, and the expansion then ends as ERROR_EXPANDING.
        	   final int filesResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
        	   final int titlesResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
        	   final int descriptionsResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	   final int trackTypesResId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	   final String saveFilename = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
        	   // A missing FILENAME is null and passes this test. savePlaylist then rejects the
        	   // null name and broadcasts ERROR_SAVING.
        	   if (!"".equals(saveFilename)) {
                  	saveAfterExpanding = intent.getBooleanExtra("com.example.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        	   }
        	   if (cancelled) {
        		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		   broadcastError(null, playlist.getId()); // No broadcast of task completed.
        		   return;
			   } else if (playlist != null) {
				   Resources res = getResources();
				   if (res != null) {
					   expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
					   if (expander != null) {
						   // A cancel that came after the check above missed this expander.
						   if (cancelled) {
							   expander.cancel();
						   }
						   try {
							   String[] files = res.getStringArray(filesResId);
							   String[] titles = res.getStringArray(titlesResId);
							   String[] descriptions = res.getStringArray(descriptionsResId);
							   String[] trackTypes = res.getStringArray(trackTypesResId);
							   result = expander.setTracks(playlist.getTracks())
									   .with(playlist.getType())
									   .with(playlist.getDescription())
									   .with(playlist.getSettings())
									   .addTracks(files, titles, descriptions, trackTypes)
									   .build();
						   } catch (Resources.NotFoundException x) {
							   // result stays null
						   }
					   }
				   }
        		   }
        		   // Checked after build because onStartCommand can call cancel() while the
        		   // expander runs.
        		   if (expander != null && expander.isCancelled()) {
        			   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			   broadcastError(null, playlistId); // No broadcast of task completed.
        		   } else if (result != null) {

						   setStatus(PlaylistStatus.EXPANDED);
						   if (result != null) {
                	   Intent statusIntent = new Intent(); 
		                   statusIntent.setAction("com.example.zaman2.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
		                   statusIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		                   // Assigned before sendBroadcast so receivers calling getCurrentPlaylist
		                   // get the expanded playlist.
		                   currentPlaylist = result;
							statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.PLAYLIST_ID", result.getId());
		                   sendBroadcast(statusIntent); 
                	   }
                	   // A save moves the status on from EXPANDED to SAVING, then to SAVED or
                	   // ERROR_SAVING.
                	   if (saveAfterExpanding) {
                		   savePlaylist(result, saveFilename);
                	   }
               } else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, playlistId); // No broadcast of task completed.
               }
        	   } else {
        		   setStatus(PlaylistStatus.ERROR_EXPANDING);
        		   broadcastError(null, null);
        	   }
           } else if ("com.example.zaman2.Audio66978.PlaylistManager.action.SAVE".equals(action)) {
    		   // Set before savePlaylist so that onDestroy leaves the store alone.
    		   setStatus(PlaylistStatus.SAVING);
        	   savePlaylist(currentPlaylist, intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME"));
           } else if ("com.example.zaman2.Audio66978.PlaylistManager.action.CANCEL".equals(action)) {
        	   // Cancelling is handled in onStartCommand().
           }
        }
    }
	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
	 * expand already running on the worker thread. The flag stays set for the rest of this
	 * instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If an intent is passed with the CANCEL action, then explicitly stop the service
		if (intent != null && "com.example.zaman2.Audio66978.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
	    }
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMilliseconds) {
		Playlist result = null;
		fileStore = new PlaylistStore();
		if (fileStore != null) {
			try {
				long lastModified = 0L;
				long fileAgeInMilliseconds = 0L;
				// Read before open so that time spent opening does not add to the file age.
				long currentTimeMillis = System.currentTimeMillis();
				fileStore.open(this, filename);
				// If open reports cancellation without throwing, result stays null and status
				// stays LOADING. A failure gives ERROR_LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					lastModified = fileStore.timestamp;
					fileAgeInMilliseconds = currentTimeMillis - lastModified;
					// A limit of zero or less turns the age check off. A negative age, where the
					// modification time is later than now, counts as stale. Example: now
					// 100,000,000 and lastModified 9,000,000 give an age of 91,000,000, which is
					// above the 86,400,000 default, so the status is STALE.
					if (maxPlaylistAgeInMilliseconds > 0L && (fileAgeInMilliseconds < 0L || fileAgeInMilliseconds > maxPlaylistAgeInMilliseconds)){
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException x) {
				// FileNotFoundException extends IOException, so it is caught first to yield
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Broadcasts PLAYLIST_SAVED and returns on success. A null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load store, so CANCEL and onDestroy act on the save store.
			fileStore = new PlaylistStore(playlist);
			if (fileStore == null) {
				return;
			}
			try {
					fileStore.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent statusIntent = new Intent(); 
                    statusIntent.setAction("com.example.zaman2.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                    statusIntent.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", saveFilename); 
                    sendBroadcast(statusIntent); 		
                    return;
			} catch (IOException x) {
				x.printStackTrace();
				// The code after the try block will broadcast an error.
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
	}
}
