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

/*
 * 	an IntentService that manages playlist retrieval, parse, store, and restore
 */

public class Audio66828_PlaylistManager extends IntentService {

	/*
	 * the currently in-memory playlist
	 */
	private static Playlist playlist = null;
	
	/*
	 * the currently in-memory status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * PlaylistManager only needs one instance of these (other than itself)
	 */
	private volatile PlaylistStore storage   = null; // handles file I/O
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistExpander expander  = null; // handles file list expansion
	
	/*
	 * keeps track of client requests for cancellation 
	 * prevents saving and broadcasting expanded or loaded files
	 */
	private volatile boolean cancelRequested	= false;
	
	/*
	 * a static accessor for a private member variable
	 * 
	 * useful because a given instance of this service only deals with one
	 * playlist
	 */
	static Playlist getPlaylist() {
		// Static, so every instance in the process shares the playlist, and it outlives onDestroy.
		// It is null until a LOAD or EXPAND succeeds.
		return playlist;
	}
	
	/*
	 * get the current status of this instance of the playlist manager 
	 * 
	 * from any context, you can check the status without having to bind to the service
	 * 
	 * this is useful for keeping your UI up-to-date with what the manager service is doing
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been written yet under this preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.zaman2.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only setStatus writes this key, and it stores status.name(). Any other stored string
			// would make valueOf throw.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/*
	 * a setter accessor (static)
	 * 
	 * useful because a given instance of this service only deals with one playlist
	 */
	static void setPlaylist(Playlist _playlist) {
		playlist = _playlist;
	}

	/*
	 * Loads a single playlist object to this instance of the service.
	 * 
	 * For now, only one playlist can be loaded into memory per service 
	 * instance.
	 * 
	 * A Playlist object is returned, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxTimeElapsedOnDiskMillis) {
		
		// Returns null when the file is missing, unreadable, stale, cancelled or reported failed.
		// A cancel leaves status at LOADING for the caller to report.
		Playlist playlist = null;
		
		// Each load gets a new store, so CANCEL and onDestroy act on the load now running.
		storage = new PlaylistStore();
		if (storage != null) {
			// load the playlist only after the file has loaded and parsed
			try {			
				// Taken before the read, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();			
				// by file name and context only
				storage.load(this, filename);
				// instantiate only if required
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// With a limit of 86,400,000 ms, a file stamped 25 hours ago gives diff
					// 90,000,000 and is STALE. A future timestamp gives a negative diff and is
					// also STALE. A limit of 0 or less accepts any age.
					long diff = now - storage.timestamp;
					// only load files that aren't too old
					if (maxTimeElapsedOnDiskMillis > 0 && (diff < 0 || diff > maxTimeElapsedOnDiskMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/*
	 * Save a single playlist object to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails here. With a null filename the error
		// broadcast has no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any store left from a load, so later cancels reach this save instead.
			storage = new PlaylistStore(playlist);
			if (storage == null) return;

			// save the playlist only after file I/O is complete
			try {
				storage.save(this, filename);
				// SAVED is stored before PLAYLIST_SAVED goes out, so receivers calling getStatus
				// see it.
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.example.zaman2.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/*
	 * Keep track of the status in shared preferences
	 * so it can be read from any context.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so the status is stored before any broadcast sent after
		// this call.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.example.zaman2.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * sends information on errors for any recipient
	 */
	private void sendErrorBroadcast(String fileNameFailure, String playlistIdFailure) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.zaman2.Audio66828.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the last status set, so callers set the failure status first.
		broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.STATUS", status.name());
		if (fileNameFailure != null) broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", fileNameFailure);
		if (playlistIdFailure != null) broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlistIdFailure);
		sendBroadcast(broadcast);
	}

	public Audio66828_PlaylistManager() {
		super("Audio66828_PlaylistManager");
	}

	/*
	 * utility methods useful for the client side
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving here.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread, possibly while onHandleIntent is still working. It only marks tasks
	 * cancelled; the worker sees that through isCancelled checks.
	 */
	@Override
	public void onDestroy() {
		// a save in progress is left to complete
		if (status != PlaylistStatus.SAVING) {
			// note that storage may not be instantiated if error was thrown
			// OR if file was not found on internal storage
			if (storage != null && (storage.isLoading() || storage.isParsing())) {
				// if it *was* still loading, try to stop it
				storage.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// if it *was* still occurring, try to stop it
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * No matter how we started this service, we must handle all intents on a worker thread
	 * 
	 * This Intent handler is serial - each intent will be delivered individually by this
	 * service, and we will handle each of them completely before receiving the next Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// initialize method data members
		String filename = null;
		String playlistId = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.zaman2.Audio66828.PlaylistManager.action.LOAD".equals(action)) {
				// set status
				setStatus(PlaylistStatus.LOADING);
				// get file name from Intent Extras
				filename = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
				// accept the playlist only if its age is less than the maximum (default 24 hours)
				long maxTimeElapsedMillis = intent.getLongExtra("com.example.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY); // 24 hours in milliseconds
				// A MAX_AGE_MILLISECS of 0 or less turns off the age check. The default is 24 × 60
				// × 60 × 1000.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, playlistId);
				} else {
					Playlist playlist = loadPlaylist(filename, maxTimeElapsedMillis);
					// CANCEL can arrive while loadPlaylist runs. Checking here means a cancelled
					// load never replaces the playlist or sends PLAYLIST_NOT_LOADED. Once set,
					// cancelRequested stays true for this instance.
					if (cancelRequested || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, playlistId);
					} else {
						if (playlist == null) {
							// STATUS tells STALE, NOT_FOUND and ERROR_LOADING apart.
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.zaman2.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.example.zaman2.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// load into static data member here before broadcast
								setPlaylist(playlist);
								broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if ("com.example.zaman2.Audio66828.PlaylistManager.action.EXPAND".equals(action)) {
				// set status
				setStatus(PlaylistStatus.EXPANDING);
				// instantiate a new Playlist from the one in memory
				Playlist p = getPlaylist();
				if (p != null) {
					// pick up some pre-work info
					playlistId = p.getId();
					
					// get read-only inputs to the expander
					int filesId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.example.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileNameFromExpanded = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra is null and passes the empty-string test, so the
					// later save ends as ERROR_SAVING.
					boolean isSaveAfterExpanding = !"".equals(fileNameFromExpanded) && intent.getBooleanExtra("com.example.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// do the work necessary to expand the playlist
					Playlist expandedPlaylist = null;
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// send error since expansion was cancelled before it started
						sendErrorBroadcast(null, p.getId());
						return;
					} else if (p != null) {
						Resources R = getResources();
						if (R != null) {
							expander = new PlaylistExpander(p.getId(), p.getName());
							if (expander != null) {
								// a CANCEL that came after the check above missed this expander
								if (cancelRequested) {
									expander.cancel();
								}
								// Resource IDs default to 0 when the extras are absent.
								// getStringArray throws Resources.NotFoundException for an ID
								// naming no string array, which ends as ERROR_EXPANDING.
								try {
									String[] files = R.getStringArray(filesId);
									String[] titles = R.getStringArray(titlesId);
									String[] descs = R.getStringArray(descsId);
									String[] trackTypes = R.getStringArray(trackTypesId);
									expandedPlaylist = expander.
											setTitle(p.getTitle()).
											setCreatedTime(p.getCreatedTime()).
											setDescription(p.getDescription()).
											setTracks(p.getTracks()).
											addTracks(files, titles, descs, trackTypes).
											build();
								} catch (Resources.NotFoundException e) {
									// expandedPlaylist stays null
								}
							}
						}
					}

					// Cancellation is checked first, so a cancelled build reports
					// CANCELLED_EXPANDING whatever build() returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// send error since expansion was cancelled
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// send error since expansion failed
						sendErrorBroadcast(null, playlistId);
					} else {
						// EXPANDED is set and broadcast before any save, so status then moves to
						// SAVING, then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
					
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.zaman2.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// load into static data member here before broadcast
							setPlaylist(expandedPlaylist);
							broadcast.putExtra("com.example.zaman2.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcast);
						}
				
						// if successful, check for a filename, save playlist if requested
						if (isSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileNameFromExpanded);
						}
					}
				} else {
					// send error since current playlist is NULL
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.example.zaman2.Audio66828.PlaylistManager.action.SAVE".equals(action)) {
				// set status
				setStatus(PlaylistStatus.SAVING);
				// save the playlist that is in memory
				Playlist p = getPlaylist();
				// SAVING is set first so onDestroy does not cancel the store. A null playlist or
				// filename ends as ERROR_SAVING.
				String fileNameFromSaved = intent.getStringExtra("com.example.zaman2.PlaylistManager.extra.FILENAME");
				savePlaylist(p, fileNameFromSaved);
			} else if ("com.example.zaman2.Audio66828.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel requests are handled in onStartCommand()
			}
		}
	}

	/*
	 * Handles cancel requests as soon as they arrive, before queued intents are processed
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.zaman2.Audio66828.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as soon as CANCEL is delivered, ahead of queued intents.
				cancelRequested = true;
				if (storage == null) {
					// IntentService will handle stopping worker thread.
				} else {
					storage.state = TaskState.CANCELLED;
				}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no start id ends the service even with intents still queued.
			// onDestroy then runs its own cancellation.
			stopSelf(); // stop this service
		}
	}
	// super still queues the CANCEL intent, and onHandleIntent does nothing with it.
	return super.onStartCommand(intent, flags, startId);
	}
}
