/*
 * Works through queued LOAD, EXPAND and SAVE intents sequentially on one worker thread. LOAD
 * accepts a stored playlist only when it is not older than a limit. EXPAND combines the static
 * current playlist with four string-array resources into a new playlist, optionally saving it
 * afterwards. SAVE writes the current playlist to a named file. Progress is recorded by setStatus
 * in both a volatile field and private SharedPreferences, which the static helpers read, and
 * outcomes are sent as broadcasts. CANCEL is handled in onStartCommand on the main thread, so it
 * reaches whatever store or expander is running.
 */
package com.lorribex.zaman2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Service run in background to load, expand and save playlists.
 */
public class Audio66956_PlaylistManager extends IntentService
{
	/**
	 * Static and shared across instances for the life of the process; it feeds EXPAND and SAVE and
	 * is replaced by a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast, so it must hold the outcome
	 * before they are sent; volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so the main thread can set its state to CANCELLED during a read.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Only CANCEL sets it and nothing clears it, so afterwards LOAD in this instance reports
	 * CANCELLED_LOADING and EXPAND with a current playlist reports CANCELLED_EXPANDING; SAVE
	 * ignores it.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.lorribex.zaman2.Audio66956.PlaylistManager",MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			if(sharedPreferences.contains("STATUS"))
			{
				String statusName = sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
				// An unrecognised stored name makes valueOf throw IllegalArgumentException.
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * For example FRESH, STALE or CANCELLED_LOADING all give false; only LOADING and EXPANDING
	 * give true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Yields a playlist only for a fresh copy. Otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING (also when the store failed), or with status still LOADING when
	 * the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        
	    if(playlistStore != null)
	    {
		    try
		    {
		    	// Taken before reading so time spent in readFromFile does not count towards the
		    	// age.
		    	long nowMillis = System.currentTimeMillis();
		    	playlistStore.readFromFile(this,filename);
	    		if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
	    		{
	    			long storedMillis = playlistStore.timestamp;
	    			// Default limit 86,400,000 ms: stored 100,000,000 ms ago is STALE, stored
	    			// 60,000 ms ago is FRESH, stored 5,000 ms in the future gives age -5,000 and
	    			// is STALE; a limit of 0 accepts any age.
	    			long ageMillis = nowMillis - storedMillis;
	    			// A stored copy dated in the future or older than the limit counts as stale
	    			if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
	    			{
	    				setStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
		    			playlist = playlistStore.createPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
		    		}
	    		}
	    		else if(playlistStore.hasFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
		    }
		    catch(FileNotFoundException e)
		    {
		    	// Caught ahead of IOException, its superclass, so a missing file reports
		    	// NOT_FOUND.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch(IOException e)
			{
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
        return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
	    // Any of a null playlist, null filename or empty filename leads to ERROR_SAVING and an
	    // error broadcast.
	    if((playlist != null) && (filename != null) && !"".equals(filename))
	    {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Assigned before writing so CANCEL can reach it; onDestroy skips it while the status
	    	// is SAVING.
	    	playlistStore = new PlaylistStore(playlist);
		    if(playlistStore != null)
		    {
			    try
			    {
			    	playlistStore.writeToFile(this,filename);
			    	setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lorribex.zaman2.Audio66956.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
	            	sendBroadcast(broadcastIntent);
			    	// Ends here on success so the error path below is not reached.
			    	return;
			    }
			    catch(IOException e)
				{
					e.printStackTrace();
				}
		    }
	    }
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.lorribex.zaman2.Audio66956.PlaylistManager",MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferenceseditor = sharedPreferences.edit();
			if(sharedPreferenceseditor != null)
			{
				sharedPreferenceseditor.putString("STATUS", playlistStatus.name());
				// commit is synchronous, so the persisted status is in place before the caller's
				// broadcast.
				sharedPreferenceseditor.commit();
			}
		}
	}
	
	/**
	 * Takes its status extra from the field, so each caller sets the failure status first; null
	 * filename or playlist ID are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorribex.zaman2.Audio66956.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        sendBroadcast(broadcastIntent);
	}
	
	public Audio66956_PlaylistManager()
	{
		super("Audio66956_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on the main thread before the intent joins the queue, which lets a cancel
		// interrupt work in progress on the worker thread.
		if ((intent != null) && ("com.lorribex.zaman2.Audio66956.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			if(playlistStore != null)
			{
				playlistStore.state = TaskState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels anything still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Skipped while saving so shutting down does not interrupt a write.
		if(status != PlaylistStatus.SAVING)
		{
			if((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if ("com.lorribex.zaman2.Audio66956.PlaylistManager.action.LOAD".equals(action))
			{
				// From here isLoadingOrExpanding reports true until a result status replaces
				// LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
				// 24 × 60 × 60 × 1000 = 86,400,000 ms when no limit is given.
				final long maxAgeMillis = intent.getLongExtra("com.lorribex.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// The flag, a cancelled store, or an expander still cancelled from an earlier
					// EXPAND in this instance each make the load count as cancelled.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else
					{
						if(playlist != null)
						{
							if((playlist != null))
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.lorribex.zaman2.Audio66956.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers see the new playlist
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lorribex.zaman2.Audio66956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if ("com.lorribex.zaman2.Audio66956.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied to a local so later calls to setCurrentPlaylist cannot change the
				// playlist mid-expansion.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null)
				{
					String playlistId = initialPlaylist.getId();
					// Without the extra this stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, which ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.lorribex.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,initialPlaylist.getId());
						return;
					}
					else
					{
						if (initialPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Storing it in the field lets onStartCommand and onDestroy cancel
								// this build.
								expander = new PlaylistExpander(initialPlaylist.getId(), initialPlaylist.getName());
								if (expander != null)
								{
									// A cancel that came after the check above missed this expander
									if(cancelled)
									{
										expander.cancel();
									}
									try
									{
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// Description, title, tracks and track type come from the
										// initial playlist, then the four resource arrays go to
										// addTracks before build.
										playlist = expander.setDescription(initialPlaylist.getDescription()).setTitle(initialPlaylist.getTitle()).setTracks(initialPlaylist.getTracks()).setTrackType(initialPlaylist.getTrackType()).addTracks(files, titles, descriptions, trackTypes).build();
									}
									catch(Resources.NotFoundException e)
									{
										// playlist stays null
									}
								}
							}
						}
					}
					// Cancellation wins even if build returned a playlist, which is then
					// discarded.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if((playlist != null))
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.lorribex.zaman2.Audio66956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(broadcastIntent);
							}
							// The save follows the EXPANDED broadcast and sends its own SAVED or
							// ERROR broadcast, leaving the status SAVED or ERROR_SAVING.
							if(saveAfterExpanding)
							{
								savePlaylist(playlist,filename);
							}
						}
						else
						{
							// Reached when a resource array is missing, getResources returned null
							// or the build yielded null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				}
				else
				{
					// With no current playlist the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if ("com.lorribex.zaman2.Audio66956.PlaylistManager.action.SAVE".equals(action))
			{
				// For valid input savePlaylist sets SAVING again; with no playlist or filename it
				// turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.lorribex.zaman2.Audio66956.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
