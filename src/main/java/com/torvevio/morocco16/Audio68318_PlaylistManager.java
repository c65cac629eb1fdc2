/*
 * Processes playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picked by intent action, and announces every result by broadcast. The current playlist
 * is held in a static field: a successful LOAD or EXPAND or a setCurrentPlaylist call replaces it,
 * and EXPAND and SAVE read from it. Each setStatus call also records the status in a private
 * SharedPreferences file, which the static readStatus, isLoading, isSaving and isExpanding read
 * without a running service. CANCEL is acted on in onStartCommand on the main thread, by setting a
 * flag and flagging the PlaylistStore and PlaylistExpander in use.
 */
package com.torvevio.morocco16;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each broadcast uses Intent.CATEGORY_DEFAULT and an action under this class's broadcast prefix;
 * results differ by action and carry FILENAME, STATUS or PLAYLIST_ID extras.
 */
public class Audio68318_PlaylistManager extends IntentService
{
    /**
     * Status most recently set on this instance; broadcastError reads it for the STATUS extra, so
     * the failure status has to be set first. volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so the main thread can flag the running store or expander for cancellation;
     * each load or save makes a new playlistStore and each expand a new playlistExpander.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set by CANCEL and never reset in this class; from then on every LOAD, and every EXPAND that
     * has a current playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * One value for the whole process, not per instance; written on the worker thread after a
     * successful LOAD or EXPAND and by setCurrentPlaylist from any thread.
     */
    private static Playlist playlist;


    public Audio68318_PlaylistManager()
    {
        // IntentService gives its worker thread this name.
        super("Audio68318_PlaylistManager");
    }


    static Playlist getCurrentPlaylist()
    {
        return playlist;
    }


    /**
     * Gives back the stored playlist only if loading was neither cancelled nor failed and its age
     * is within maxAge; otherwise returns null with the cause left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Stored in the field before load so a CANCEL during loading can reach it.
        playlistStore = new PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // Time is taken before load so reading the file does not make the data seem older.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A load that ends cancelled or failed without an exception counts as
                // ERROR_LOADING.
                if (!(playlistStore.isCancelled() || playlistStore.isFailed()))
                {
                    long age = now - playlistStore.timestamp;

                    // For maxAge 86400000 ms, a timestamp 3600000 ms old passes as FRESH and one
                    // 90000000 ms old is STALE; a timestamp ahead of now gives a negative age and
                    // is STALE, unless maxAge is zero or less, which skips the age check entirely.
                    if (maxAge <= 0
                        || (age >= 0
                            && age <= maxAge))
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it is caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Gives UNKNOWN until setStatus has stored a STATUS key; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.torvevio.morocco16.Audio68318.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    /**
     * Lets other code provide the playlist a later EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio68318_PlaylistManager.playlist = playlist;
    }


    /**
     * Saves through a fresh PlaylistStore and sends PLAYLIST_SAVED with the file name on success.
     * A null playlist, null or empty filename, or an IOException during the write all reach
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null
            && !(filename == null
                 || "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Placing it in the field makes it visible to onDestroy, which leaves it running while
            // status is SAVING.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.writePlaylist(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);

                    // The early return keeps success out of the failure path below.
                    return;

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sets the field and stores the enum name under STATUS; commit writes the file before it
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.torvevio.morocco16.Audio68318.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString("STATUS", status.name());

                preferencesEditor.commit();
            }
        }
    }


    /**
     * Puts the current status field into STATUS, which is why callers set status before calling;
     * filename and playlistId are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts here as loading, and isSaving counts it as saving too, so both report true
     * while expanding.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted; otherwise a pending or running store is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning()))
            {
                playlistStore.state = PlaylistStatus.CANCELLED;
            }
        }

        // A pending or running expander is cancelled regardless of status.
        if (playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // LOADING is set before the filename check, so a request with no filename briefly
            // reads as loading before ERROR_LOADING.
            if ("com.torvevio.morocco16.Audio68318.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");

                // When MAX_AGE_MILLISECS is absent, 86400000 ms is used.
                long maxAge = intent.getLongExtra("com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (!(filename == null
                      || "".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested only once loading is over; the expander check also
                    // covers an expander from an earlier EXPAND on this instance, so a cancelled
                    // expansion makes this load CANCELLED_LOADING as well.
                    if (!cancelled
                        && !(playlistStore != null
                             && playlistStore.isCancelled())
                        && !(playlistExpander != null
                             && playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is set before broadcasting so receivers that
                                // call getCurrentPlaylist see it; status stays at the FRESH set in
                                // loadPlaylist.
                                Audio68318_PlaylistManager.playlist = playlist;
                                broadcast.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // STATUS gives the cause: NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached when FILENAME is null or empty; the error broadcast omits a null
                    // name but includes an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.torvevio.morocco16.Audio68318.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND needs a playlist already loaded or set, and builds the full playlist from
                // it plus four string-array resources whose ids come from the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist partialPlaylist = Audio68318_PlaylistManager.playlist;
                String playlistId = null;
                if (partialPlaylist != null)
                {
                    playlistId = partialPlaylist.getId();

                    // A missing id extra leaves 0, which is never a valid resource id;
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");

                    // Only an empty filename forces saving off; a null one still lets
                    // SAVE_AFTER_EXPANDING be read, and a true value then fails in savePlaylist as
                    // ERROR_SAVING.
                    boolean saving = !("".equals(filename)) ? intent.getBooleanExtra("com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    Playlist playlist = null;

                    // A CANCEL that arrived before building means no build happens and the method
                    // returns at once.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.getId());
                        return;
                    }
                    else
                        if (partialPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                playlistExpander = new PlaylistExpander(partialPlaylist.getId(), partialPlaylist.getName());
                                if (playlistExpander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The partial playlist's id and name go to the constructor,
                                    // and its build, playlist and repeat modes and owner class
                                    // name are copied before the resource tracks are added.
                                    playlist = playlistExpander.setBuildMode(partialPlaylist.getBuildMode())
                                               .setPlaylistMode(partialPlaylist.getPlaylistMode())
                                               .setRepeatMode(partialPlaylist.getRepeatMode())
                                               .setOwnerClassName(partialPlaylist.getOwnerClassName())

                                               .addTracks(files,
                                                          titles,
                                                          descriptions,
                                                          trackTypes)

                                               .build();
                                }
                            }
                        }

                    // If the expander was cancelled from the main thread while building, any built
                    // playlist is dropped and CANCELLED_EXPANDING is reported.
                    if (playlistExpander != null
                        && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // The static playlist is replaced before the broadcast so receivers
                            // get the expanded version; an optional save follows and takes status
                            // through SAVING to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio68318_PlaylistManager.playlist = playlist;
                                broadcast.putExtra("com.torvevio.morocco16.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                                sendBroadcast(broadcast);
                            }

                            if (saving)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist, playlistId stays null, so the error broadcast has
                    // no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
                if ("com.torvevio.morocco16.Audio68318.PlaylistManager.action.SAVE".equals(action))
                {
                    // savePlaylist sets SAVING again once its checks pass; the static playlist is
                    // what it writes.
                    setStatus(PlaylistStatus.SAVING);

                    String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");

                    savePlaylist(Audio68318_PlaylistManager.playlist, filename);
                }
                else
                    if ("com.torvevio.morocco16.Audio68318.PlaylistManager.action.CANCEL".equals(action))
                    {
                        // cancelling is handled in onStartCommand
                    }
        }
    }


    /**
     * Called on the main thread for each start before the intent joins the queue, so CANCEL acts
     * even while onHandleIntent is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.torvevio.morocco16.Audio68318.PlaylistManager.action.CANCEL".equals(action))
            {
                // onHandleIntent reads the flag only between steps, so the store and expander are
                // flagged directly to reach work already running in them.
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.state = PlaylistStatus.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The CANCEL intent still goes to super below and is queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
