/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a broadcast, and a status is recorded in shared preferences. A load
 * reads a stored playlist and keeps it only if its timestamp is within the allowed age. An expand
 * rebuilds the current playlist with tracks from four string-array resources, and a save writes
 * the current playlist to a file. Expand and save read the shared static playlist, so they need an
 * earlier successful load or a call to setCurrentPlaylist.
 */
package com.torvevio.morocco16;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68327_PlaylistManager extends IntentService {
    /**
     * Static, so every instance in the process shares it and it outlives the service; only a
     * successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared for this instance, so any later load on it ends in
     * CANCELLED_LOADING and any later expand in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns these on the worker thread; each holds the object of the most recent expand or
     * load/save.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStore fileStore;

    /**
     * These checks read the persisted status, not the field, so they work from any context even
     * when no service instance exists; before any status is stored they see UNKNOWN and return
     * false.
     */
    static boolean isExpanding (ContextWrapper c) {
        return readStatus (c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper c) {
        PlaylistStatus status = readStatus (c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper c) {
        PlaylistStatus status = readStatus (c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio68327_PlaylistManager() {
        super ("Audio68327_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running store is marked cancelled unless the status is SAVING, so a write
        // already under way is left to finish.
        if (status != PlaylistStatus.SAVING && (fileStore != null && (fileStore.isPending() || fileStore.isRunning()) )) {
            fileStore.state = PlaylistStatus.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status goes to LOADING, then loadPlaylist moves it to FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING; a missing or empty filename skips loading and reports ERROR_LOADING
            // at once.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; zero or a negative value turns the age
                // check off in loadPlaylist.
                long maxAgePlaylistFile = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_PLAYLIST_FILE);

                if (filename != null && ! "".equals (filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgePlaylistFile);

                    // Cancellation can come from the flag, the store or the expander, and any one
                    // of them discards the result, even a playlist that did load.
                    if (! cancelled && ! (fileStore != null && fileStore.isCancelled()) && ! (expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent ();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist gets the new one; the status
                                // stays FRESH.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast (broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent ();
                            broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left. It can be STALE or NOT_FOUND,
                            // ERROR_LOADING after an IOException or a store failure, or FRESH if
                            // readPlaylist returned null.
                            broadcastIntent.putExtra (EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                            sendBroadcast (broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding starts from the shared playlist; with none, ERROR_EXPANDING is
                // broadcast with neither filename nor id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so the flag is read and savePlaylist
                    // then reports ERROR_SAVING for the null name; only an empty filename forces
                    // the flag off.
                    if (! "".equals (filename)) {
                        saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // The flag is checked only before building; a cancel arriving during the build
                    // reaches the expander through cancel() and is caught by the isCancelled check
                    // below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        if (playlist != null) {

                            Resources r = getResources();
                            if (r != null) {
                                expander = new PlaylistExpander(playlist.getId (),playlist.getName());
                                if (expander != null) {
                                    String[] filenames = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // The rebuilt playlist keeps the id, name, build, playlist and
                                    // repeat modes and owner class of the current one, with the
                                    // tracks from the four arrays added.
                                    expandedPlaylist = expander
                                            .setBuildMode(playlist.getBuildMode())
                                            .setPlaylistMode(playlist.getPlaylistMode())
                                            .setRepeatMode(playlist.getRepeatMode())
                                            .setOwnerClassName(playlist.getOwnerClassName())
                                            .addTracks(filenames, titles, descriptions, trackTypes)
                                            .build ();
                                }
                            }
                        }
                    }
                    // Expander cancellation is tested before the result, so a playlist returned by
                    // a cancelled build is dropped and the shared playlist is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent ();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, with the
                        // status moving on from EXPANDED to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist (expandedPlaylist, filename);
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
                // Saves whatever the shared field holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra (EXTRA_FILENAME);
                savePlaylist (playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here because onStartCommand runs at once on the main thread,
            // whereas onHandleIntent would see this intent only after the current request ended.
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = PlaylistStatus.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the store and expander cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand (intent, flags, startId);
    }

    private Playlist loadPlaylist (String filename, long maxAgePlaylistFile) {
        Playlist playlist = null;

        // A new store per load, kept in the field so cancel and onDestroy can reach it while the
        // load runs.
        fileStore = new PlaylistStore ();
        if (fileStore != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileStore.load (this, filename);
                if (! (fileStore.isCancelled() || fileStore.isFailed())) {
                    long age = now - fileStore.timestamp;
                    // Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // gives STALE and a null playlist, while one stamped 3,600,000 ms ago is read
                    // and FRESH; a stamp later than now gives a negative age and STALE unless the
                    // check is off.
                    if (maxAgePlaylistFile <= 0 || (age >= 0 && age <= maxAgePlaylistFile)) {
                        playlist = fileStore.readPlaylist (this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus (PlaylistStatus.STALE);
                    }
                } else {
                    // A store flagged cancelled or failed without throwing lands here; the caller
                    // then turns a cancelled store into CANCELLED_LOADING.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Installs a playlist that later expand and save requests use without any load.
     */
    static void setCurrentPlaylist (Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because the expand path arrives here with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the store from any earlier load, so cancel and onDestroy now act on this
            // write.
            fileStore = new PlaylistStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    private void setStatus (PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // follows it.
        SharedPreferences prefs = getSharedPreferences (SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus (ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences (SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        // With no stored key the result is UNKNOWN; a stored name is mapped back through valueOf.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastError (String fileName, String playlistId) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before the call tells receivers which failure happened, such as
        // CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra (EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra (EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast (broadcastIntent);
    }

    private static final String PREF_STATUS  = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, within int range, so the int arithmetic before widening to
     * long does not overflow.
     */
    private static final long DEFAULT_MAX_AGE_PLAYLIST_FILE = 24 * 60 * 60 * 1000; // 1 day

    /**
     * Public keys let callers fill request intents and read broadcast results.
     */
    public static final String EXTRA_FILENAME = "com.torvevio.morocco16.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.torvevio.morocco16.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.torvevio.morocco16.PlaylistManager.extra.STATUS";

    /**
     * onHandleIntent dispatches on these, and onStartCommand acts on the cancel action.
     */
    private static final String ACTION_LOAD = "com.torvevio.morocco16.Audio68327.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torvevio.morocco16.Audio68327.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.torvevio.morocco16.Audio68327.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.torvevio.morocco16.Audio68327.PlaylistManager.action.CANCEL";

    /**
     * One preferences file shared by setStatus and readStatus, with the status kept under
     * PREF_STATUS.
     */
    private static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.torvevio.morocco16.Audio68327.PlaylistManager";

    /**
     * Every broadcast carries the default category; loaded, not-loaded and saved ones carry the
     * filename, and expanded ones the playlist id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.ERROR";
}
