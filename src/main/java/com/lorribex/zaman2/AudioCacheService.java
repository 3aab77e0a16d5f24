/*
 * Keeps an audio cache store and passes every store call on to it, and runs separate services to
 * download files and to save or load the store under a file name. Results come back as broadcasts
 * caught by three receivers registered in onCreate. Each receiver updates the store or the saving
 * and loading fields, then sends its own broadcast. The file-name fields order a save before a
 * load: queueLoad saves the loaded file first, and the saver receiver starts the queued load when
 * that save ends. The store is replaced when a load completes and set to null in onDestroy, so
 * store calls check it for null.
 */
package com.lorribex.zaman2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the store interface itself, so a client that binds through ServiceBinder can use the
 * service as a store while the map behind it is swapped on load.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();
    /**
     * Starts as a new map. onCreate replaces it only when it is null or the shared EMPTY map. The
     * loader receiver swaps in the map carried by a LOADED broadcast.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Name of the file the current store came from. Only a matching LOADED broadcast sets it, and
     * it stays empty until then, which queueLoad reads as nothing to save first.
     */
    String loadedFileName = "";
    /**
     * File to load once the running save ends. An empty string means no load is queued.
     */
    String pendingFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    boolean saving;
    /**
     * Also acts as a guard: saveCache refuses a second save under this name, and saver replies for
     * any other name are ignored.
     */
    String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    boolean loading;
    /**
     * Same role for loads: loadCache refuses this name again, and loader replies for other names
     * are ignored.
     */
    String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;

    AudioCacheListener listener;

    /**
     * From API 33 on, a receiver registered at runtime needs an explicit export flag.
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and older releases use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Passes the whole map to AudioCacheSaver as a parcelable extra, so the cast needs cache to be
     * an AudioCacheMap. Nothing happens for an empty name, a null cache or a name already being
     * saved. The saver receiver clears the flags when SAVED, CANCELLED or ERROR arrives for that
     * name.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && cache != null && !(fileName.equals(savingFileName))) {
            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            saveCacheIntent.putExtra("com.lorribex.zaman2.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveCacheIntent.putExtra("com.lorribex.zaman2.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(saveCacheIntent);
        }
    }

    /**
     * The store overrides below pass the call to cache. While cache is null, as after onDestroy,
     * they return an empty item, an empty string, false or NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return (cache != null)
                ? cache.getItem(fromUri)
                : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null)
                ? cache.getCacheDirectory()
                : "";
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int cachePercentAvailable) {
        if (cache != null) {
            cache.setProgress(fromUri, cachePercentAvailable);
        }
    }

    @Override
    public final void setStatusAndValue(String fromUri, int value, CacheStatus status) {
        if (cache != null) {
            cache.setStatusAndValue(fromUri, value, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    /**
     * Sent by the downloader receiver once a file is written, with the source URI, the local path
     * and whether playback should start.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FROM_URI", fromUri);
        bcast.putExtra("com.lorribex.zaman2.extra.TO_PATH", toPath);
        bcast.putExtra("com.lorribex.zaman2.extra.AUTOPLAY", autoplay);
        sendBroadcast(bcast);
    }

    @Override
    public final void setAvailable(String fromUri, boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }

    /**
     * Returns true when the file is already present, which gives status READY and an
     * ALREADY_IN_CACHE broadcast, or when a request went to FileDownloader. Returns false for an
     * empty URI, a null cache or no connection. The overwrite flag only skips the check for an
     * existing file.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // An entry counted as cached whose file is gone from disk skips this branch and goes on to
        // a new download instead of reporting READY.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheStatus.READY);
                Intent bcast = new Intent();
                bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.ALREADY_IN_CACHE");
                bcast.addCategory("android.intent.category.DEFAULT");
                bcast.putExtra("com.lorribex.zaman2.extra.FROM_URI", fromUri);
                bcast.putExtra("com.lorribex.zaman2.extra.TO_PATH", toPath);
                bcast.putExtra("com.lorribex.zaman2.extra.AUTOPLAY", autoplay);
                sendBroadcast(bcast);
                return true;
            }
        }
        if (ConnectivityChecker.isConnected()) {
            // QUEUED is set before the downloader starts. The downloader receiver later moves it
            // to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            cache.setStatus(fromUri, CacheStatus.QUEUED);
            File cacheDirectory = new File(cache.getCacheDirectory());
            // The result of mkdirs is not checked; it is also false when the directory already
            // exists.
            cacheDirectory.mkdirs();
            String toPath = cache.createPath(fromUri);
            // The new path is stored before the request is built, so TO_PATH read back from the
            // store on the next lines is this same path.
            cache.setPath(fromUri, toPath);
            Intent downloadFileIntent = new Intent(this, FileDownloader.class);
            downloadFileIntent.putExtra("com.lorribex.zaman2.extra.FROM_URI", fromUri);
            downloadFileIntent.putExtra("com.lorribex.zaman2.extra.TO_PATH", cache.getPath(fromUri));
            downloadFileIntent.putExtra("com.lorribex.zaman2.extra.ACCEPT_HEADER", "audio/*");
            downloadFileIntent.putExtra("com.lorribex.zaman2.extra.AUTOPLAY", autoplay);
            downloadFileIntent.putExtra("com.lorribex.zaman2.extra.OVERWRITE", false);
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            downloadFileIntent.putStringArrayListExtra("com.lorribex.zaman2.extra.UNACCEPTABLE_MIME_TYPES", list);
            startService(downloadFileIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A generic ERROR with an empty FILE extra, for cases where no message or file name is at
     * hand.
     */
    final void broadcastError() {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.ERROR");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FILE", "");
        sendBroadcast(bcast);
    }

    /**
     * The status goes out as its enum name string, not as the enum value.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.STATUS_CHANGE");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.STATUS", status.name());
        bcast.putExtra("com.lorribex.zaman2.extra.FILE", fromUri);
        sendBroadcast(bcast);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.DOWNLOADING");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FROM_URI", fromUri);
        bcast.putExtra("com.lorribex.zaman2.extra.TO_PATH", toPath);
        sendBroadcast(bcast);
    }

    @Override
    public final boolean contains(String fromUri) {
        return (cache != null) && cache.contains(fromUri);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.DELETED");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FROM_URI", fromUri);
        bcast.putExtra("com.lorribex.zaman2.extra.TO_PATH", toPath);
        sendBroadcast(bcast);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return (cache != null)
                ? cache.getStatus(fromUri)
                : CacheStatus.NONE;
    }

    /**
     * Same ERROR action as broadcastError, but with the source in FILE and the text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String source, String err) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.ERROR");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.ERROR_MESSAGE", err);
        bcast.putExtra("com.lorribex.zaman2.extra.FILE", source);
        sendBroadcast(bcast);
    }

    @Override
    public final String getPath(String fromUri) {
        return (cache != null)
                ? cache.getPath(fromUri)
                : "";
    }

    @Override
    public final String getDisplayName(String fromUri) {
        return (cache != null)
                ? cache.getDisplayName(fromUri)
                : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return (cache != null)
                ? cache.createPath(fromUri)
                : "";
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Each receiver is registered only while its field is null, so a second call does not register
     * a duplicate. The StoreListener is attached to whichever map is current.
     */
    @Override
    public void onCreate() {
        // EMPTY is compared by identity, so the shared empty map is swapped for a new map of its
        // own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new StoreListener(this));
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorribex.zaman2.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorribex.zaman2.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorribex.zaman2.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorribex.zaman2.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorribex.zaman2.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, saverFilter);
                // Each service instance starts with no save in progress.
                saving = false;
                savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorribex.zaman2.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorribex.zaman2.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorribex.zaman2.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loaderFilter);
                // Each service instance starts with no load in progress.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered before the final save is started, so this instance does not
     * handle the SAVED reply for it. cache becomes null only after saveCache has placed the map in
     * the saver's intent.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just reset to empty, so the name guard in saveCache cannot block this
        // last save of the loaded file.
        if (this.loadedFileName != null && this.loadedFileName.length() > 0) {
            saveCache(this.loadedFileName);
        }
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service just to
     * deliver a null intent after killing it. START and SET_ITEM only keep the service in the
     * started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorribex.zaman2.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lorribex.zaman2.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // An absent or empty name falls back to the default cache file, so a save and a
                // load without names both use the same file.
                fileName = "com.lorribex.zaman2_cache.dat";
            }
            saveCache(fileName);
        } else {
            if (action.equals("com.lorribex.zaman2.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.lorribex.zaman2_cache.dat";
                }
                // LOAD_CACHE calls loadCache directly, so it skips the save-first order that
                // queueLoad applies.
                loadCache(fileName);
                return START_NOT_STICKY;
            }
            if (action.equals("com.lorribex.zaman2.AudioCache.action.SET_ITEM")) {
                return START_NOT_STICKY;
            }
            if (action.equals("com.lorribex.zaman2.AudioCache.action.DOWNLOAD")) {
                download(
                        intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI"),
                        intent.getBooleanExtra("com.lorribex.zaman2.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.lorribex.zaman2.extra.AUTOPLAY", false)
                );
                return START_NOT_STICKY;
            }
            if (action.equals("com.lorribex.zaman2.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sets the loading flags before starting AudioCacheLoader, because the loader receiver accepts
     * only replies for loadingFileName.
     */
    final void loadCache(String fname) {
        if (fname != null && fname.length() > 0
                && cache != null && !(fname.equals(loadingFileName))) {
            Intent loadCacheMessage = new Intent(this, AudioCacheLoader.class);
            loadCacheMessage.putExtra("com.lorribex.zaman2.extra.FILENAME", fname);
            loading = true;
            loadingFileName = fname;
            startService(loadCacheMessage);
            // Starting the queued file clears the queue, so the saver receiver won't request it a
            // second time.
            if (fname.equals(pendingFileName)) pendingFileName = "";
        }
    }

    // A loaded cache is saved first; the pending file is loaded once the save finishes.
    public final void queueLoad(String fname) {
        // With no file loaded yet, the load starts at once, and asking for the file already loaded
        // only clears the queue. Example: with a.dat loaded, queueLoad("b.dat") queues b.dat and
        // saves a.dat. The SAVED, CANCELLED or ERROR reply for a.dat then loads b.dat.
        if (fname != null && fname.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fname);
            } else if (!(fname.equals(loadedFileName))) {
                pendingFileName = fname;
                saveCache(loadedFileName);
            } else pendingFileName = "";
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for an item in DOWNLOADING, so queued or finished items
     * get no request. The downloader receiver turns the CANCELLED reply into
     * CacheStatus.CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status != CacheStatus.QUEUED
                    && status == CacheStatus.DOWNLOADING) {
                Intent cancelMessage = new Intent("com.lorribex.zaman2.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelMessage.putExtra("com.lorribex.zaman2.extra.FROM_URI", fromUri);
                startService(cancelMessage);
            }
        }
    }

    /**
     * Returns true when a delete starts or there is nothing on disk to delete. Returns false for
     * bad input, a null cache, no connection or an entry that is not cached.
     */
    public final boolean deleteItem(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // FileDeleteTask removes the file and reports to a DeleteCallback that
                            // holds this service, the URI and the path.
                            final DeleteCallback deleteCallback = new DeleteCallback(this, fromUri, toPath);
                            final FileDeleteTask task = new FileDeleteTask(deleteCallback);
                            task.execute(new String[]{toPath});
                            return true;
                        } else {
                            // A file already missing is brought in line with the store, marked
                            // unavailable and READY, and counted as a finished delete.
                            cache.setAvailable(fromUri, false);
                            cache.setStatus(fromUri, CacheStatus.READY);
                            return true;
                        }
                    } else {
                        // An entry with no path has nothing on disk, so it also counts as success.
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else return false;
    }

    /**
     * Sent by the saver receiver when the save for savingFileName succeeds.
     */
    final void broadcastSaved(String fname) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.SAVED");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FILENAME", fname);
        sendBroadcast(bcast);
    }

    /**
     * Sent by the loader receiver after the new map is in place and its listener is set.
     */
    final void broadcastLoaded(String fname) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.LOADED");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FILENAME", fname);
        sendBroadcast(bcast);
    }

    /**
     * Shared by save and load cancellations, which tell them apart only by the file name.
     */
    final void broadcastCancelled(String fname) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.CANCELLED");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FILENAME", fname);
        sendBroadcast(bcast);
    }

    /**
     * Puts the given text into the FILE extra of an ERROR broadcast. The downloader receiver
     * passes the downloader's error message here.
     */
    final void broadcastErrorFile(String fname) {
        Intent bcast = new Intent();
        bcast.setAction("com.lorribex.zaman2.AudioCache.broadcast.ERROR");
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FILE", fname);
        sendBroadcast(bcast);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Maps downloader broadcasts onto store statuses and service broadcasts. It acts only on URIs
     * already in the store, so replies for unknown entries are dropped. It reads service.cache
     * directly, so it depends on onDestroy unregistering it before cache is set to null.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.lorribex.zaman2.extra.TO_PATH");
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        service.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.lorribex.zaman2.extra.TO_PATH");
                        // Availability is set before the status moves to DOWNLOADED. AUTOPLAY is
                        // read from the downloader's broadcast and defaults to false when absent.
                        service.cache.setAvailable(fromUri, true);
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lorribex.zaman2.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.lorribex.zaman2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.lorribex.zaman2.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        service.cache.setStatus(fromUri, CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.lorribex.zaman2.extra.ERROR_MESSAGE");
                        // A non-empty message goes out in the FILE extra through
                        // broadcastErrorFile. Otherwise a generic ERROR is sent with an empty
                        // FILE.
                        if (error != null && error.length() > 0) {
                            service.broadcastErrorFile(error);
                        } else {
                            service.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * All three outcomes end a save the same way: flags cleared and any queued file loaded, so a
     * cancelled or failed save still lets a queued load go ahead. Replies for any name other than
     * savingFileName are ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorribex.zaman2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
                if (fname != null && fname.equals(service.savingFileName)) {
                    service.broadcastSaved(fname);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        // loadCache clears the queue itself when it starts that file. The reset
                        // after it also clears the queue when loadCache declines, for example when
                        // that name is already loading.
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.lorribex.zaman2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
                if (fname != null && fname.equals(service.savingFileName)) {
                    service.broadcastCancelled(fname);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.lorribex.zaman2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
                if (fname != null && fname.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Installs the loaded map only when the reply names the file being loaded. Cancelled or failed
     * loads leave the current store and loadedFileName as they were and only reset the loading
     * flags.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorribex.zaman2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
                if (fname != null && fname.equals(service.loadingFileName)) {
                    service.loadedFileName = fname;
                    // The loaded map replaces the store as a whole, and the service stops
                    // referring to the previous map. The new map gets a LoaderStoreListener built
                    // from this receiver, not the StoreListener set in onCreate.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.lorribex.zaman2.extra.AUDIO_CACHE");
                    // The loaded file is no longer waiting, so a matching queued name is cleared.
                    if (fname.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }
                    service.cache.setListener(new LoaderStoreListener(this));
                    service.broadcastLoaded(fname);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.lorribex.zaman2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
                if (fname != null && fname.equals(service.loadingFileName)) {
                    service.broadcastCancelled(fname);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.lorribex.zaman2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fname = intent.getStringExtra("com.lorribex.zaman2.extra.FILENAME");
                if (fname != null && fname.equals(service.loadingFileName)) {
                    // A failed load sends the generic ERROR with an empty FILE, so listeners are
                    // not told which file failed.
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }
}
