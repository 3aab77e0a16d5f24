/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. LOAD
 * keeps a stored playlist only if it is recent enough. EXPAND builds a larger playlist from the
 * static current playlist and four string-array resources. SAVE writes the current playlist to a
 * file. Each step reports through setStatus, which updates the volatile field and a private
 * SharedPreferences entry together so the static getStatus helpers work from any context. Results
 * go out as broadcasts, and a CANCEL intent is acted on in onStartCommand so it can reach work
 * already running.
 */
package com.lorribex.zaman2;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66954_PlaylistManager extends IntentService
{
	/**
	 * Static, so every instance shares it and it outlives a stopped service while the process
	 * lives; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so a status must be
	 * set before either runs; volatile because the main thread reads it in onDestroy while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the current
	 * read as CANCELLED.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never reset, so later LOAD intents in this instance end as
	 * CANCELLED_LOADING and EXPAND intents with a current playlist as CANCELLED_EXPANDING; SAVE
	 * does not check it.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.lorribex.zaman2.Audio66954.PlaylistManager",MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			if(sharedPreferences.contains("STATUS"))
			{
				String statusName = sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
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
	 * Returns a playlist only when the stored copy is fresh. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING (also when the store reports failure), or leaves status at
	 * LOADING when the store reports cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        
	    if(playlistStore != null)
	    {
		    try
		    {
		    	// Sampled before the read so that the read's own duration does not add to the
		    	// copy's age.
		    	long nowMillis = System.currentTimeMillis();
		    	playlistStore.readFromFile(this,filename);
	    		if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
	    		{
	    			long storedMillis = playlistStore.timestamp;
	    			// With the default limit of 86,400,000 ms, a copy stored 90,000,000 ms ago is
	    			// STALE and one stored 3,600,000 ms ago is FRESH; a limit of 0 or below turns
	    			// the age test off.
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
	    // A null playlist or a null or empty filename skips the write and falls through to
	    // ERROR_SAVING.
	    if((playlist != null) && (filename != null) && !"".equals(filename))
	    {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Stored in the field first so a CANCEL can reach it; onDestroy leaves it alone while
	    	// the status is SAVING.
	    	playlistStore = new PlaylistStore(playlist);
		    if(playlistStore != null)
		    {
			    try
			    {
			    	playlistStore.writeToFile(this,filename);
			    	setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lorribex.zaman2.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
	            	sendBroadcast(broadcastIntent);
			    	// Returning here keeps a successful save off the ERROR_SAVING path below.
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
		SharedPreferences sharedPreferences = getSharedPreferences("com.lorribex.zaman2.Audio66954.PlaylistManager",MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferenceseditor = sharedPreferences.edit();
			if(sharedPreferenceseditor != null)
			{
				sharedPreferenceseditor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so the status is persisted before the broadcast
				// that follows each call goes out.
				sharedPreferenceseditor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, which is why every caller sets the failure status
	 * first; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorribex.zaman2.Audio66954.PlaylistManager.broadcast.ERROR");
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
	
	public Audio66954_PlaylistManager()
	{
		super("Audio66954_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work.
		if ((intent != null) && ("com.lorribex.zaman2.Audio66954.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent only as a no-op.
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A store that is saving is not cancelled, so shutdown does not cut a write short.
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
			if ("com.lorribex.zaman2.Audio66954.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.lorribex.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// Three signals count: the flag set by onStartCommand, a store marked
					// CANCELLED, or an expander left cancelled by an earlier EXPAND in this
					// instance.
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
								broadcastIntent.setAction("com.lorribex.zaman2.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lorribex.zaman2.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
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
			else if ("com.lorribex.zaman2.Audio66954.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once so the whole expansion works from one snapshot even if
				// setCurrentPlaylist runs meanwhile.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null)
				{
					String playlistId = initialPlaylist.getId();
					// A missing extra gives 0, which is no valid resource ID, so getStringArray
					// throws Resources.NotFoundException, which ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving can be requested
					// without a name; savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.lorribex.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
					// Checked before the expander exists because onStartCommand can only cancel an
					// expander already held in the field.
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
										// The new playlist takes the initial playlist's
										// description, title, tracks and track type before the
										// four resource arrays go to addTracks.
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
					// A cancelled expander outweighs a built playlist, which is dropped and
					// currentPlaylist left as it was.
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
								broadcastIntent.setAction("com.lorribex.zaman2.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(broadcastIntent);
							}
							// EXPANDED is broadcast first; saving then sends its own SAVED or
							// ERROR broadcast and leaves the status SAVED or ERROR_SAVING.
							if(saveAfterExpanding)
							{
								savePlaylist(playlist,filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if ("com.lorribex.zaman2.Audio66954.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when there is no
				// current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.lorribex.zaman2.Audio66954.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
