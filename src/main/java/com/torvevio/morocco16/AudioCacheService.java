/*
 * Runs an Android service that holds one in-memory map of audio cache entries keyed by URI, while
 * saving, loading and downloading happen in other services started by intent. Requests come in
 * through onStartCommand actions or through the binder returned by onBind. Three receivers
 * registered in onCreate update the shared fields (cache, cacheFileName, savingFileName,
 * loadingFileName, pendingFileName) when those services report back. Switching files is ordered:
 * the current file is saved first, and the pending file is loaded only after the saver reports
 * SAVED, CANCELLED or ERROR. After onDestroy the map field is null and every forwarding method
 * returns its fallback.
 */
package com.torvevio.morocco16;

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
 * Service that owns the audio cache map and hands the real work to the AudioCacheSaver,
 * AudioCacheLoader and FileDownloader services, then re-broadcasts their results under its own
 * AudioCache actions. The AudioCache methods forward to the current map and fall back to empty
 * values once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Set through setListener; this is a separate object from the ServiceCacheListener that
     * onCreate and the loader receiver attach to the map itself.
     */
    AudioCacheListener listener;
    private final Handler handler;
    /**
     * True from saveCache until the saver receiver gets a result whose FILENAME matches
     * savingFileName.
     */
    boolean isSaving;
    /**
     * Name of the file being saved, or empty when idle. saveCache drops a repeat request for this
     * name, and the saver receiver ignores results for any other name.
     */
    String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from loadCache until the loader receiver gets a result whose FILENAME matches
     * loadingFileName.
     */
    boolean isLoading;
    /**
     * Name of the file being loaded, or empty when idle. loadCache drops a repeat request for this
     * name.
     */
    String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file the current map came from. It is set only by a matching LOADED broadcast,
     * so it stays empty until the first load. While it is empty, switchCache loads directly and
     * onDestroy's saveCache returns early.
     */
    String cacheFileName;
    /**
     * File to load once the current save ends; empty means nothing is waiting. It is cleared by
     * loadCache, by a matching LOADED broadcast and by each saver outcome.
     */
    String pendingFileName;
    /**
     * The live map. The loader receiver swaps it wholesale and onDestroy sets it to null, which is
     * why every forwarding method checks it.
     */
    AudioCache cache;

    /**
     * Empty names at construction mean a switchCache before any load goes straight to loadCache,
     * with no save first.
     */
    public AudioCacheService() {
        this.cacheFileName = "";
        this.pendingFileName = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    /**
     * From API 33 (TIRAMISU) a flag can be passed at registration time, and RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts from this app. Older versions lack that overload, so they use
     * the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map and the target name, and marks a save as running.
     * A null or empty name, or a null cache, does nothing. A second request for the name already
     * being saved is dropped. A request for a different name is still started, and it replaces
     * savingFileName, so only that newer name's result is acted on.
     */
    private void saveCache(final String saveFileName) {
        if (saveFileName == null || saveFileName.length() <= 0 || this.cache == null) {
            return;
        }
        if (saveFileName.equals(this.savingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map travels as a Parcelable extra, so the cache must be an AudioCacheMap here; any
        // other AudioCache would fail this cast.
        intent.putExtra("com.torvevio.morocco16.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
        intent.putExtra("com.torvevio.morocco16.extra.FILENAME", saveFileName);
        // Set before startService, so the saver's answer for this name can already match when it
        // arrives.
        this.isSaving = true;
        this.savingFileName = saveFileName;
        this.startService(intent);
    }

    /**
     * Each broadcast helper builds an implicit intent with the DEFAULT category, which receivers
     * filtering on DEFAULT require, as this service's own filters do. The extras reuse the keys
     * FileDownloader sends.
     */
    final void broadcastDownloaded(final String downloadUri, final String filePath, final boolean autoplay) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FROM_URI", downloadUri);
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.TO_PATH", filePath);
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the downloader reports that it has started. Unlike the finished broadcast, it
     * carries no autoplay flag.
     */
    final void broadcastDownloading(final String downloadUri, final String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FROM_URI", downloadUri);
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.TO_PATH", filePath);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Re-announces a matching saver SAVED under this service's own action, naming the file.
     */
    final void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILENAME", filename);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after the loaded map has replaced cache and received its listener.
     */
    final void broadcastLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILENAME", filename);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries both the URI and the removed path, under the same keys as the download broadcasts.
     */
    final void broadcastDeleted(final String downloadUri, final String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FROM_URI", downloadUri);
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.TO_PATH", filePath);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Both loader and saver cancellations use this one action, so listeners tell them apart only
     * by FILENAME.
     */
    final void broadcastCancelled(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILENAME", filename);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Same ERROR action as the two variants below, but with an empty FILE extra and no message.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILE", "");
        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorFile(final String file) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILE", file);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * The only error variant that adds ERROR_MESSAGE beside FILE.
     */
    final void broadcastErrorMessage(final String file, final String errorMessage) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILE", file);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as the enum's name() string, for example DOWNLOADING, so a receiver would
     * turn it back with CacheItemState.valueOf.
     */
    final void broadcastStatusChange(final String file, final CacheItemState status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.morocco16.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILE", file);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true when the file is already on disk or a download was started. It returns false
     * for a null cache, a null or empty URI, or unmounted external storage.
     */
    public final boolean download(final String downloadUri, final boolean overwrite, final boolean autoplay) {
        if (this.cache != null) {
            if (downloadUri != null) {
                if (downloadUri.length() > 0) {
                    // With overwrite false, an entry whose file still exists is marked READY and
                    // reported as ALREADY_IN_CACHE, with no download started. If the entry exists
                    // but its file is gone, control falls through and the file is downloaded
                    // again.
                    if (!overwrite && this.cache.hasFile(downloadUri)) {
                        final String filePath1 = this.cache.getFilePath(downloadUri);
                        if (new File(filePath1).exists()) {
                            this.cache.setStatus(downloadUri, CacheItemState.READY);
                            final Intent broadcastIntent1 = new Intent();
                            broadcastIntent1.setAction("com.torvevio.morocco16.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcastIntent1.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent1.putExtra("com.torvevio.morocco16.extra.FROM_URI", downloadUri);
                            broadcastIntent1.putExtra("com.torvevio.morocco16.extra.TO_PATH", filePath1);
                            broadcastIntent1.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", autoplay);
                            this.sendBroadcast(broadcastIntent1);
                            return true;
                        }
                    }
                    // Storage is checked only on the download path; the cached-file shortcut above
                    // runs even when storage is not ready.
                    if (NetworkUtil.isStorageReady()) {
                        // QUEUED lasts until FileDownloader broadcasts DOWNLOADING and the
                        // receiver records it. cancelDownload acts only on that later state.
                        this.cache.setStatus(downloadUri, CacheItemState.QUEUED);
                        // mkdirs returns false when the directory already exists. The result is
                        // ignored because only the directory's presence matters for the new path.
                        new File(this.cache.getDirectory()).mkdirs();
                        // A new path is created and stored before the intent is built, so the
                        // TO_PATH read back below is this new path.
                        final String filePath2 = this.cache.createFilePath(downloadUri);
                        this.cache.setFilePath(downloadUri, filePath2);
                        final Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", downloadUri);
                        intent.putExtra("com.torvevio.morocco16.extra.TO_PATH", this.cache.getFilePath(downloadUri));
                        intent.putExtra("com.torvevio.morocco16.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", autoplay);
                        // OVERWRITE is always sent as false, even when the caller passed true. The
                        // caller's flag only decides whether the cached-file shortcut above is
                        // skipped.
                        intent.putExtra("com.torvevio.morocco16.extra.OVERWRITE", false);
                        // Together with the audio Accept header, this list tells the downloader
                        // that a text/html response is not acceptable for this file.
                        final ArrayList<String> mimes = new ArrayList<String>();
                        mimes.add("text/html");
                        intent.putStringArrayListExtra("com.torvevio.morocco16.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                        this.startService(intent);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever the cache holds a complete file for the URI and storage is mounted, even
     * if its stored path is empty. An existing file is deleted on a background FileCheckTask. A
     * file already gone only resets the entry to incomplete and READY.
     */
    public final boolean deleteDownload(final String downloadUri) {
        if (this.cache != null) {
            if (downloadUri != null) {
                if (downloadUri.length() > 0) {
                    // hasFile gates the whole branch, so a URI with no file returns false even
                    // when storage is mounted.
                    if (NetworkUtil.isStorageReady() && this.cache.hasFile(downloadUri)) {
                        final String filePath = this.cache.getFilePath(downloadUri);
                        if (filePath != null && filePath.length() > 0) {
                            if (new File(filePath).exists()) {
                                final FileCheckTask fileCheckTask = new FileCheckTask(new FileCheckCallback(this, downloadUri, filePath));
                                fileCheckTask.execute(new String[] { filePath });
                            }
                            else {
                                // The entry stays in the map; only its complete flag and status
                                // change, and no DELETED broadcast is sent on this path.
                                this.cache.setComplete(downloadUri, false);
                                this.cache.setStatus(downloadUri, CacheItemState.READY);
                            }
                        }
                        // Also reached when the stored path is null or empty, in which case the
                        // entry is left unchanged.
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    // Saves the current cache first; the pending file is loaded once saving has finished.
    public final void switchCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            // An empty cacheFileName means no map has been loaded from a file yet, so there is
            // nothing to save and the new file is loaded directly below.
            if (this.cacheFileName != null) {
                if (this.cacheFileName.length() != 0) {
                    // For example, with a.dat loaded, switchCache("b.dat") sets pendingFileName to
                    // b.dat and saves a.dat. The saver receiver's result for a.dat then calls
                    // loadCache("b.dat").
                    if (!filename.equals(this.cacheFileName)) {
                        this.pendingFileName = filename;
                        this.saveCache(this.cacheFileName);
                    }
                    else {
                        // Switching back to the loaded file cancels an earlier pending switch.
                        // Going from a.dat to b.dat and back to a.dat before the save ends leaves
                        // nothing to load.
                        this.pendingFileName = "";
                    }
                    return;
                }
            }
            this.loadCache(filename);
        }
    }

    /**
     * Starts AudioCacheLoader for the file. The resulting map replaces cache only when LOADED for
     * the same name arrives. A second request for the name already loading is dropped.
     */
    final void loadCache(final String filename) {
        // A null cache means onDestroy has run, so no loader is started for a destroyed service.
        if (filename == null || filename.length() <= 0 || this.cache == null) {
            return;
        }
        if (filename.equals(this.loadingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.torvevio.morocco16.extra.FILENAME", filename);
        this.isLoading = true;
        this.loadingFileName = filename;
        this.startService(intent);
        // Clearing the pending name here means a direct load of the pending file settles the
        // switch, and the saver receiver then finds nothing left to load.
        if (filename.equals(this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    /**
     * Reads the field on each call, so after a LOADED broadcast swaps the map, answers come from
     * the new one.
     */
    public final boolean isCached(final String uri) {
        return this.cache != null && this.cache.isCached(uri);
    }

    public final boolean hasFile(final String uri) {
        return this.cache != null && this.cache.hasFile(uri);
    }

    public final CacheItemState getStatus(final String uri) {
        return (this.cache != null) ? this.cache.getStatus(uri) : CacheItemState.NONE;
    }

    public final String getFilePath(final String uri) {
        return (this.cache != null) ? this.cache.getFilePath(uri) : "";
    }

    public final String getFileName(final String uri) {
        return (this.cache != null) ? this.cache.getFileName(uri) : "";
    }

    public final String getDirectory() {
        return (this.cache != null) ? this.cache.getDirectory() : "";
    }

    public final String createFilePath(final String uri) {
        return (this.cache != null) ? this.cache.createFilePath(uri) : "";
    }

    public final void setStatus(final String uri, final CacheItemState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    public final void setComplete(final String uri, final boolean complete) {
        if (this.cache != null) {
            this.cache.setComplete(uri, complete);
        }
    }

    public final CacheItem getItem(final String uri) {
        return (this.cache != null) ? this.cache.getItem(uri) : CacheItem.empty();
    }

    public final void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    public final void setFilePath(final String url, final String path) {
        if (this.cache != null) {
            this.cache.setFilePath(url, path);
        }
    }

    public final void setProgress(final String url, final int progress) {
        if (this.cache != null) {
            this.cache.setProgress(url, progress);
        }
    }

    public final void setProgressStatus(final String url, final int progress, final CacheItemState status) {
        if (this.cache != null) {
            this.cache.setProgressStatus(url, progress, status);
        }
    }

    /**
     * Only an item in DOWNLOADING leads to a CANCEL request; QUEUED and every other state return
     * with no change. The downloader's later CANCELLED broadcast sets the status through the
     * downloader receiver.
     */
    public final void cancelDownload(final String uri) {
        if (this.cache == null) {
            return;
        }
        if (uri == null) {
            return;
        }
        if (uri.length() > 0) {
            final CacheItemState status = this.cache.getStatus(uri);
            if (status != CacheItemState.QUEUED) {
                if (status == CacheItemState.DOWNLOADING) {
                    // An explicit intent to FileDownloader with the application context, so the
                    // CANCEL action reaches that service's onStartCommand instead of being
                    // broadcast.
                    final Intent intent = new Intent("com.torvevio.morocco16.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", uri);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * A new ServiceBinder built around this instance is returned on each bind.
     */
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after all clients had unbound.
     */
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    public void onCreate() {
        // EMPTY is compared by identity, so only that shared instance is replaced, not any map
        // that merely has no entries.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // The listener has to be attached again whenever cache is replaced; the loader receiver
        // does the same for each loaded map.
        this.cache.setListener(new ServiceCacheListener(this));
        // Each receiver field is checked before registering, so a receiver already held is not
        // registered a second time.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.morocco16.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.morocco16.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.morocco16.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.morocco16.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.morocco16.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                // Saving state is reset together with registration, so no file counts as being
                // saved until saveCache names one.
                this.isSaving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvevio.morocco16.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.morocco16.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.morocco16.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                // Loading state is reset the same way, so the first loadCache is never dropped as
                // a repeat.
                this.isLoading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so that save's result never reaches
     * this service and no pending load follows. Because savingFileName is cleared first, the final
     * save starts even if a save of the same file was still running.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.isSaving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.isLoading = false;
            this.loadingFileName = "";
        }
        // Runs while cache is still set; it returns early if no file was ever loaded, since
        // cacheFileName is then empty.
        this.saveCache(this.cacheFileName);
        if (this.cache != null) {
            // Detaches the service's listener so the map keeps no callback into this destroyed
            // service.
            this.cache.setListener(null);
        }
        // After this the AudioCache methods return their empty fallbacks.
        this.cache = null;
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service with
     * a null intent after killing it.
     */
    public int onStartCommand(final Intent intent, final int flags, final int id) {
        final String action = intent.getAction();
        // START only brings the service up and does no other work.
        if (action.equals("com.torvevio.morocco16.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.torvevio.morocco16.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            // A missing or empty FILENAME falls back to the fixed default cache file, for both
            // SAVE_CACHE and LOAD_CACHE.
            if (filename == null || filename.length() == 0) {
                filename = "com.torvevio.morocco16_cache.dat";
            }
            this.saveCache(filename);
        }
        else if (action.equals("com.torvevio.morocco16.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.torvevio.morocco16_cache.dat";
            }
            this.loadCache(filename);
        }
        else if (!action.equals("com.torvevio.morocco16.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.torvevio.morocco16.AudioCache.action.DOWNLOAD")) {
                // Missing booleans default to false, so a plain DOWNLOAD intent uses the
                // cached-file shortcut and does not autoplay. The boolean result of download and
                // deleteDownload is dropped here.
                this.download(intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI"), intent.getBooleanExtra("com.torvevio.morocco16.extra.OVERWRITE", false), intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false));
            }
            else if (action.equals("com.torvevio.morocco16.AudioCache.action.DELETE")) {
                this.deleteDownload(intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Acts only on broadcasts whose FILENAME matches loadingFileName, so results for an older or
     * unrelated load are ignored. Each handled outcome clears the loading state, so the same file
     * can be loaded again.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torvevio.morocco16.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    this.service.cacheFileName = filename;
                    // The received map replaces cache wholesale, so changes made to the old map
                    // and not saved are lost; switchCache saves before loading for this reason.
                    this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.morocco16.extra.AUDIO_CACHE");
                    // Clearing a pending name equal to the loaded file stops a later saver result
                    // from loading it a second time.
                    if (filename.equals(this.service.pendingFileName)) {
                        this.service.pendingFileName = "";
                    }
                    // Without this, changes to the new map would not be reported through
                    // ServiceCacheListener.
                    this.service.cache.setListener(new ServiceCacheListener(this.service));
                    this.service.broadcastLoaded(filename);
                    this.service.isLoading = false;
                    this.service.loadingFileName = "";
                }
            }
            else if ("com.torvevio.morocco16.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    this.service.broadcastCancelled(filename);
                    this.service.isLoading = false;
                    this.service.loadingFileName = "";
                }
            }
            else if ("com.torvevio.morocco16.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    // Loader errors are re-sent without naming the file.
                    this.service.broadcastError();
                    this.service.isLoading = false;
                    this.service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Every outcome (SAVED, CANCELLED or ERROR) ends the save and then starts the pending load, so
     * a failed save still completes a switchCache. Only the broadcast sent differs.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torvevio.morocco16.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastSaved(filename);
                    this.service.isSaving = false;
                    this.service.savingFileName = "";
                    // loadCache already clears the pending name when it matches. The clear below
                    // matters only when loadCache returned early, for example because that name
                    // was already loading.
                    if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                    }
                }
            }
            else if ("com.torvevio.morocco16.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastCancelled(filename);
                    this.service.isSaving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                    }
                }
            }
            else if ("com.torvevio.morocco16.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastError();
                    this.service.isSaving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingFileName);
                        this.service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps downloader broadcasts onto cache statuses and re-sends them under AudioCache actions. A
     * URI for which the current map's isCached is false is ignored, for example after a load has
     * replaced the map.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public FileDownloaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // DOWNLOADING has its own if rather than else-if; the DOWNLOADED chain below cannot
            // also match the same action.
            if ("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
                if (downloadPath != null && downloadPath.length() > 0) {
                    if (this.service.cache.isCached(downloadPath)) {
                        final String filePath = intent.getStringExtra("com.torvevio.morocco16.extra.TO_PATH");
                        this.service.cache.setStatus(downloadPath, CacheItemState.DOWNLOADING);
                        this.service.broadcastDownloading(downloadPath, filePath);
                    }
                }
            }
            if ("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
                if (downloadPath != null && downloadPath.length() > 0) {
                    if (this.service.cache.isCached(downloadPath)) {
                        final String filePath = intent.getStringExtra("com.torvevio.morocco16.extra.TO_PATH");
                        // The entry is marked complete before its status becomes DOWNLOADED, and
                        // only then is the finished broadcast sent.
                        this.service.cache.setComplete(downloadPath, true);
                        this.service.cache.setStatus(downloadPath, CacheItemState.DOWNLOADED);
                        // The autoplay flag given when the download was requested comes back on
                        // this broadcast and is passed on unchanged.
                        final boolean autoPlay = intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false);
                        this.service.broadcastDownloaded(downloadPath, filePath, autoPlay);
                    }
                }
            }
            else if ("com.torvevio.morocco16.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
                if (downloadPath != null && downloadPath.length() > 0) {
                    if (this.service.cache.isCached(downloadPath)) {
                        // Cancellation only updates the status; no AudioCache broadcast is sent
                        // for a cancelled download.
                        this.service.cache.setStatus(downloadPath, CacheItemState.CANCELLED);
                    }
                }
            }
            else if ("com.torvevio.morocco16.FileDownloader.broadcast.ERROR".equals(action)) {
                final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
                if (downloadPath != null && downloadPath.length() > 0) {
                    if (this.service.cache.isCached(downloadPath)) {
                        // The status becomes ERROR before any broadcast. When the downloader gives
                        // no message, the generic ERROR broadcast with an empty file is sent.
                        this.service.cache.setStatus(downloadPath, CacheItemState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            this.service.broadcastErrorFile(errorMessage);
                        }
                        else {
                            this.service.broadcastError();
                        }
                    }
                }
            }
        }
    }
}
