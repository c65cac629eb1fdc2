/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one request
 * at a time and reporting each outcome by broadcast. onHandleIntent dispatches on the intent
 * action. LOAD reads a stored copy through PlaylistStore and keeps it only if fresh, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources through
 * PlaylistExpander, and SAVE writes it. The working playlist sits in a static field, and setStatus
 * mirrors each status into a preferences file named with this class's own prefix, read by static
 * helpers. Cancel requests act in onStartCommand by flagging the live store or expander.
 */
package com.torvevio.morocco16;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio68326_PlaylistManager extends IntentService {
    /**
     * Request actions, prefixed for this class: a caller starts the service with one of these, and
     * onHandleIntent dispatches on them.
     */
    public static final String ACTION_LOAD = "com.torvevio.morocco16.Audio68326.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.torvevio.morocco16.Audio68326.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.torvevio.morocco16.Audio68326.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.torvevio.morocco16.Audio68326.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back with CATEGORY_DEFAULT; ERROR_ACTION and
     * PLAYLIST_NOT_LOADED_ACTION carry the status name in STATUS_EXTRA.
     */
    public static final String PLAYLIST_SAVED_ACTION = "com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED_ACTION = "com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_ACTION = "com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys carry no per-class prefix, so they match those of the other playlist manager
     * in this package.
     */
    public static final String FILENAME_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String FILES_RES_ID_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; LOAD uses it when the intent has no MAX_AGE_EXTRA.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
    /**
     * Static, so it outlives each service instance within the process; LOAD and EXPAND replace it
     * on success, EXPAND and SAVE read it, and setCurrentPlaylist lets other code supply it first.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; each load or save replaces it, so cancellation reaches the
     * current store.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Only a cancel request sets this and this class never clears it, so every later LOAD or
     * EXPAND handled by the same instance ends cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Returns null unless the stored copy loads and is fresh. The reason is left in status: STALE,
     * NOT_FOUND or ERROR_LOADING, also when the store ends cancelled or failed without an
     * exception.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Read before load, so time spent loading does not count toward the stored copy's
                // age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    // With the default limit, a copy stored 30 hours ago gives 108,000,000 >
                    // 86,400,000, so STALE; a negative age is STALE too; a max age of zero or less
                    // accepts any age.
                    long timePassedSinceStored = (currentTime - store.timestamp);
                    if (maxAgeMilliseconds >  0 &&
                            (timePassedSinceStored < 0 || timePassedSinceStored > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what setStatus wrote to the same file and key; a missing key gives UNKNOWN, and a
     * string that is no PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.torvevio.morocco16.Audio68326.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast;
     * otherwise a new store wrapping the playlist replaces the field, so a cancel request can
     * reach this write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.writePlaylist(this, fileName);
                    // SAVED and the saved broadcast follow only a writePlaylist call that returned
                    // without IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA, fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so readStatus
     * sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.torvevio.morocco16.Audio68326.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads this.status, so callers set the status first; filename and id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        sendBroadcast(intent);
    }

    /**
     * These read the persisted status, which is not reset when the service stops, so they report
     * the last written state until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The string names the worker thread; UNKNOWN is set only in memory, leaving any earlier
     * persisted status until the first setStatus.
     */
    public Audio68326_PlaylistManager() {
        super("Audio68326_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only when no save is in progress is a pending or running store flagged cancelled, so a
        // write is left to finish; a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning())) {
            store.state = PlaylistStatus.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Queued intents arrive here one at a time on the worker thread, so requests never overlap
        // within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so isLoadingOrExpanding reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_EXTRA,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading, so a cancel during the load overrides any result and
                    // the status loadPlaylist left.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(PLAYLIST_LOADED_ACTION);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on a fresh load and before the broadcast, so
                                // receivers see the new playlist through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                intent2.putExtra(FILENAME_EXTRA, filename);
                                sendBroadcast(intent2);
                            }
                        } else {
                            // A null result here means STALE, NOT_FOUND or ERROR_LOADING, carried
                            // in STATUS_EXTRA so receivers can tell them apart.
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(STATUS_EXTRA, status.name());
                            intent2.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no static playlist there is no id to report, hence the bare error at the
                // end.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // An absent id stays 0, no valid resource id, so getStringArray would throw
                    // Resources.NotFoundException; callers must supply all four.
                    final int fileResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename forces no save; a null one with the flag set still tries,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean toSaveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A pending cancel ends the request before resources are read or an expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The result keeps the original's id, name, modes and owner class
                                // name, with tracks from the four arrays.
                                expandedPlaylist = expander.setBuildMode(playlist.getBuildMode()).
                                        setPlaylistMode(playlist.getPlaylistMode()).
                                        setRepeatMode(playlist.getRepeatMode()).
                                        setOwnerClassName(playlist.getOwnerClassName()).
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a playlist built by an expander cancelled
                    // meanwhile is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_EXPANDED_ACTION);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers read the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.getId());
                            sendBroadcast(intent2);
                        }
                        // Receivers get PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error,
                        // and the status ends SAVED or ERROR_SAVING.
                        if (toSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // Saves whatever the static field holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect at once instead of waiting in the queue
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread while a request may be running on the worker; volatile
                // fields make these flags visible there, and stopSelf asks for the service to
                // stop.
                cancelled = true;
                if (store != null) {
                    store.state = PlaylistStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
