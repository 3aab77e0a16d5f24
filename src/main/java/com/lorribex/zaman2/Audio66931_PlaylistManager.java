package com.lorribex.zaman2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An <code>IntentService</code> subclass for handling asynchronous tasks 
 * (playlist load, expand and save) in a service on a separate handler thread.</p><br/>
 * 
 * <p>The duty that it performs depends on the <code>action</code> of the <code>Intent</code> 
 * passed to <code>onHandleIntent()</code>:<br/>
 *     &nbsp;<code>LOAD</code>: load a <code>Playlist</code> from file.<br/>
 *     &nbsp;<code>EXPAND</code>: expand the current <code>Playlist</code> with tracks 
 *             taken from resource arrays, optionally saving it afterwards.<br/>
 *     &nbsp;<code>SAVE</code>: save the current <code>Playlist</code> to file.<br/>
 *     &nbsp;<code>CANCEL</code>: cancel the running task, handled in 
 *             <code>onStartCommand()</code>.<br/></p><br/>
 * 
 * <p>The outcome of each task is reported by a broadcast with the 
 * <code>Intent.CATEGORY_DEFAULT</code> category. The current status is also stored in the 
 * shared preferences so that it can be queried with <code>readStatus()</code>.</p><br/>
 */
public class Audio66931_PlaylistManager extends IntentService {
  /**
   * <p>The playlist last loaded or expanded, shared by all instances of this class.</p><br/>
   */
  private static Playlist  currentPlaylist;
  
  /**
   * <p>The store used by the current load or save task.</p><br/>
   */
  private volatile PlaylistStore    storage;
  
  /**
   * <p>The expander used by the current expand task.</p><br/>
   */
  private volatile PlaylistExpander expander;

  /**
   * <p>A cancellation flag set when a <code>CANCEL</code> action has been received.</p><br/>
   */
  private volatile boolean          cancelled;
  
  /**
   * <p>The current status of this manager. Any updates are also stored in the shared preferences 
   * (<code>com.lorribex.zaman2.Audio66931.PlaylistManager</code>) under the <code>STATUS</code> 
   * entry.</p><br/>
   */
  private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
  
  /**
   * <p>The class' constructor providing a name for the worker thread of this 
   * <code>IntentService</code>.</p><br/>
   */
  public Audio66931_PlaylistManager() {
    // The name is given to the worker thread. Intents are queued and handled one at a time on it,
    // so a task starts only after the previous one returns.
    super("Audio66931_PlaylistManager");
  }
  
  /**
   * @return The currently loaded <code>Playlist</code> object of this class.
   */
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  /**
   * <p>Loads a <code>Playlist</code> object from file by means of a 
   * <code>PlaylistStore</code> object kept in the <code>storage</code> attribute.</p><br/>
   * 
   * @param   filename  the playlist file name.
   * @param   maxAge    the acceptable playlist storage age. If this is positive and the playlist data are found 
   *                    to be older than the set period, then a <code>PlaylistStatus.STALE</code> status is set
   * 
   * @return A newly constructed <code>Playlist</code>, or <code>null</code> if its reconstruction failed.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist p = null;
    
    if ((storage = new PlaylistStore()) != null) {
      try {
        // The clock is read before the load, so time spent reading the file does not count toward
        // the playlist age.
        long now = System.currentTimeMillis();
        
        storage.load(this, filename);
        
        if ( !(storage.isCancelled() || storage.isFailed())) {
          long age = now - storage.timestamp;
          
          // A non-positive maxAge turns the age check off. A negative age means the stored
          // timestamp lies ahead of now, and it is treated as stale too. With the default of one
          // day (86,400,000 ms), a playlist stored 90,000,000 ms ago is stale and one stored
          // 3,600,000 ms ago is fresh.
          if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
            setStatus(PlaylistStatus.STALE);
          else {
            // Only this branch yields a playlist. A stale, cancelled or failed store leaves the
            // result null, and the caller reports it as not loaded or cancelled.
            p = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (storage.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        // A missing file is kept apart from other read errors, so receivers see NOT_FOUND rather
        // than ERROR_LOADING in the status extra.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return p;
  }
  
  /**
   * <p>Returns the latest status stored in the preferences, or <code>PlaylistStatus.UNKNOWN</code> 
   * if none is found.</p><br/>
   * 
   * @param   context  the context from which to read the status preferences.
   * 
   * @return The latest status of this manager.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Each manager class keeps its status in its own preferences file, so the two managers never
    // read each other's status.
    SharedPreferences preferences = context.getSharedPreferences("com.lorribex.zaman2.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
    
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        // The name is resolved with valueOf, so a stored string that matches no PlaylistStatus
        // constant makes this throw IllegalArgumentException.
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }
  
  /**
   * <p>Resets the value of the currently loaded <code>Playlist</code> object 
   * in this class.</p><br/>
   * 
   * @param   playlist  the playlist object to be used as a new current one.
   */
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  
  /**
   * <p>Saves a <code>Playlist</code> to file by means of a <code>PlaylistStore</code> object 
   * and broadcasts the outcome.</p><br/>
   * 
   * @param  playlist  the playlist to save.
   * @param  filename  the file to save it to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A missing playlist or a null or empty filename ends the save at once with ERROR_SAVING and
    // an error broadcast, and nothing is written.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    // SAVING is set before writing, so onDestroy does not mark the store cancelled and
    // isSavingOrExpanding reports true while the file is written.
    setStatus(PlaylistStatus.SAVING);
    storage = new PlaylistStore(playlist);
    
    if (storage == null) {
      return;
    }
    
    try {
      storage.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.lorribex.zaman2.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(broadcastIntent);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * <p>Commits a status to the <code>com.lorribex.zaman2.Audio66931.PlaylistManager</code> preferences, 
   * setting it from now on as the latest one &mdash; as seen in <code>readStatus()</code>.</p><br/>
   *
   * @param  status  the new manager status.
   */
  private void setStatus(PlaylistStatus status) {
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    
    // The field is updated first because broadcastError and the not-loaded broadcast read it for
    // their STATUS extra.
    this.status = status;
    
    if ((preferences = getSharedPreferences("com.lorribex.zaman2.Audio66931.PlaylistManager", Context.MODE_PRIVATE)) != null) {
      if ((editor = preferences.edit()) != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously on this worker thread, so a readStatus call made after this
        // returns sees the new value.
        editor.commit();
      }
    }
  }
  
  /**
   * <p>Creates an error reporting <code>Intent</code> carrying the current status and broadcasts it.</p><br/>
   * 
   * @param  filename    the file name affected by the error, or <code>null</code>.
   * @param  playlistId  the id of the playlist affected by the error, or <code>null</code>.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    
    broadcastIntent.setAction("com.lorribex.zaman2.Audio66931.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra carries the name of whatever status was set last, for example CANCELLED_LOADING or
    // ERROR_SAVING.
    broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    
    sendBroadcast(broadcastIntent);
  }

  /**
   * @return <code>true</code> if the stored status is <code>EXPANDING</code>.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * @return <code>true</code> if the stored status is <code>LOADING</code> or <code>EXPANDING</code>.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * @return <code>true</code> if the stored status is <code>SAVING</code> or <code>EXPANDING</code>.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override public void onCreate() {
    super.onCreate();
  }
  
  /**
   * <p>Cancels a running or pending load task (but not a save) and a running or pending 
   * expand task before the service is destroyed.</p><br/>
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if ((storage != null) && (storage.isRunning() || storage.isPending()))
        storage.state = TaskState.CANCELLED;
    }

    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  /**
   * <p>This method is invoked on the worker thread with a request to process.</p><br/>
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String ACTION = intent.getAction();
      
      if ("com.lorribex.zaman2.Audio66931.PlaylistManager.action.LOAD".equals(ACTION)) {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
        // The default 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and it fits in int arithmetic
        // before widening to long.
        long maxAge = intent.getLongExtra("com.lorribex.zaman2.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                          24 * 60 * 60 * 1000);
        
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          
          // Cancellation is checked first, since a cancelled load also returns null and would
          // otherwise be reported as not loaded.
          if (cancelled || (storage != null) && storage.isCancelled() || (expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            // The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING. It is FRESH when the
            // store gave back no playlist.
            Intent broadcastIntent = new Intent();
            
            broadcastIntent.setAction("com.lorribex.zaman2.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
            
            sendBroadcast(broadcastIntent);
          } else if (playlist != null) {
            Intent broadcastIntent = new Intent();
            
            broadcastIntent.setAction("com.lorribex.zaman2.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME", filename);
            
            sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.lorribex.zaman2.Audio66931.PlaylistManager.action.EXPAND".equals(ACTION)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        // The shared playlist is read once into a local, so the whole expansion works on the same
        // object even if setCurrentPlaylist is called meanwhile.
        Playlist current = currentPlaylist;
        
        if (current != null) {
          // The id is taken from the original playlist, so error broadcasts can name it even when
          // no expanded playlist is built.
          String playlistId = current.getId();
          // A missing extra gives 0, which names no resource, and getStringArray then throws
          // Resources.NotFoundException, which ends as ERROR_EXPANDING.
          int filesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.lorribex.zaman2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          // An empty filename turns saving off whatever the flag says.
          boolean saveAfterExpanding = ! ("".equals(filename)) 
                                       && intent.getBooleanExtra("com.lorribex.zaman2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.getId());
            return;
          } else if (current != null) {
            Resources resources = getResources();
            
            if (resources != null) {
              expander = new PlaylistExpander(current.getId(), current.getName());
              if (expander != null) {
                // A cancel that came after the check above missed this expander.
                if (cancelled) expander.cancel();

                try {
                  String[] filenames = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  
                  playlist = expander.withTracks(current.getTracks())
                                     .with(current.getTitle())
                                     .with(current.getDescription())
                                     .with(current.getTimestamp())
                                     .addTracks(filenames, titles, descriptions, trackTypes)
                                     .build();
                } catch (Resources.NotFoundException nfe) {
                  // playlist stays null
                }
              }
            }
          }

          // A cancel from onStartCommand or onDestroy during the build wins over a built playlist,
          // and the shared playlist is then left unchanged.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              
              broadcastIntent.setAction("com.lorribex.zaman2.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // As with a load, the shared playlist is replaced before the broadcast goes out.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.lorribex.zaman2.PlaylistManager.extra.PLAYLIST_ID", 
                                       playlist.getId());
              
              sendBroadcast(broadcastIntent);
            }

            // Saving runs after the EXPANDED broadcast. Receivers get PLAYLIST_EXPANDED first and
            // then PLAYLIST_SAVED or an error, while the status moves on to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.lorribex.zaman2.Audio66931.PlaylistManager.action.SAVE".equals(ACTION)) {
        // SAVING is set before the filename is checked, so even a rejected request passes through
        // SAVING before ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("com.lorribex.zaman2.PlaylistManager.extra.FILENAME");
        
        savePlaylist(currentPlaylist, filename);
      } else if ("com.lorribex.zaman2.Audio66931.PlaylistManager.action.CANCEL".equals(ACTION)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }
  
  /**
   * <p>Sets the cancellation flag, cancels the running tasks and stops the service when 
   * <code>CANCEL</code> arrives.</p><br/>
   * 
   * @param  intent   the start command received by this service.
   * @param  flags    additional data about this start request.
   * @param  startId  the identifier of this start request.
   * 
   * @return The value returned by <code>IntentService.onStartCommand()</code>.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String ACTION = intent.getAction();

      if ("com.lorribex.zaman2.Audio66931.PlaylistManager.action.CANCEL".equals(ACTION)) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread.
        // Handling CANCEL here lets it reach a running task instead of waiting in the queue. The
        // flag is never cleared, so later loads and expansions of this instance also report
        // cancellation.
        cancelled = true;

        // The fields are volatile, so the worker thread sees these writes.
        if (storage != null) storage.state = TaskState.CANCELLED;
        if (expander != null) expander.cancel();
        
        stopSelf();
      } 
    }
    
    // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
