/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome with a broadcast. The last loaded
 * or expanded playlist lives in a static field that getCurrentPlaylist exposes and
 * setCurrentPlaylist replaces, so an EXPAND or SAVE works on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. Each setStatus call also writes the status to a private
 * SharedPreferences file, so the static readStatus, isLoading, isSaving and isExpanding queries
 * need no service instance. A CANCEL intent is acted on in onStartCommand on the main thread, by
 * flagging the service and the PlaylistStore and PlaylistExpander currently in use.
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
 * Every broadcast sent here carries Intent.CATEGORY_DEFAULT and an action under this class's
 * broadcast prefix; receivers tell outcomes apart by action and read the FILENAME, STATUS or
 * PLAYLIST_ID extras.
 */
public class Audio68316_PlaylistManager extends IntentService
{
    /**
     * Last status set on this instance; broadcastError copies it into the STATUS extra, so it must
     * be set before an error is broadcast. It is volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store and expander of the request in progress are kept in fields so onStartCommand and
     * onDestroy, on the main thread, can flag them; each load or save replaces playlistStore and
     * each expand replaces playlistExpander.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and never cleared in this class, so afterwards every LOAD, and every
     * EXPAND that finds a current playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances in the process; written on the worker thread after a successful LOAD
     * or EXPAND, and by setCurrentPlaylist from any caller.
     */
    private static Playlist playlist;


    public Audio68316_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio68316_PlaylistManager");
    }


    static Playlist getCurrentPlaylist()
    {
        return playlist;
    }


    /**
     * Returns the stored playlist only when loading is neither cancelled nor failed and the data
     * is within expiry; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long expiry)
    {
        Playlist playlist = null;

        // Assigned to the field before loading starts so a CANCEL arriving mid-load can mark this
        // store.
        playlistStore = new PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The clock is read before load, so time spent reading the file does not add to
                // the computed age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A load that ends cancelled or failed without throwing is reported the same as an
                // I/O error.
                if (!(playlistStore.isCancelled() || playlistStore.isFailed()))
                {
                    long age = now - playlistStore.timestamp;

                    // With the default expiry of 86400000 ms, a timestamp 3600000 ms before now
                    // gives age 3600000 and is FRESH, while one 90000000 ms old is STALE; a
                    // timestamp later than now gives a negative age, which is STALE unless expiry
                    // is zero or less, and zero or less accepts any age.
                    if (expiry <= 0
                        || (age >= 0
                            && age <= expiry))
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
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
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
     * Returns UNKNOWN until setStatus has written a STATUS key. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.torvevio.morocco16.Audio68316.PlaylistManager", MODE_PRIVATE);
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
     * Lets other code supply the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio68316_PlaylistManager.playlist = playlist;
    }


    /**
     * Writes the playlist through a new PlaylistStore and broadcasts PLAYLIST_SAVED with the file
     * name. A null playlist, a null or empty filename, or an IOException from the write all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null
            && !(filename == null
                 || "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see this store; while status is SAVING it is left
            // to finish.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.writePlaylist(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);

                    // Returning skips the shared failure path below, which only failures reach.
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
     * Updates the field, then persists the enum name under STATUS; commit writes the file before
     * returning.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.torvevio.morocco16.Audio68316.PlaylistManager", MODE_PRIVATE);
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
     * Uses the current status field as the STATUS extra, so callers set the failure status first;
     * filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.ERROR");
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
     * EXPANDING counts as loading here, and isSaving also counts it as saving, so during an expand
     * both return true.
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
        // A store in the middle of a save is left alone; otherwise a pending or running store is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning()))
            {
                playlistStore.state = PlaylistStatus.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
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
            // LOADING is set before the filename is checked, so even an invalid request reads as
            // loading until the error status below replaces it.
            if ("com.torvevio.morocco16.Audio68316.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");

                // MAX_AGE_MILLISECS defaults to 86400000 ms when absent.
                long expiry = intent.getLongExtra("com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (!(filename == null
                      || "".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, expiry);

                    // Cancellation is checked only after loading finishes; the expander test also
                    // covers one left from an earlier EXPAND on this instance, so a cancelled
                    // expansion turns this load into CANCELLED_LOADING too.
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
                                broadcast.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast so
                                // receivers calling getCurrentPlaylist get the new one; status
                                // stays FRESH as set by loadPlaylist.
                                Audio68316_PlaylistManager.playlist = playlist;
                                broadcast.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // STATUS explains the miss: NOT_FOUND, STALE or ERROR_LOADING.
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
                    // Reached for a null or empty FILENAME extra; a null name is left out of the
                    // error broadcast, an empty one is included.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.torvevio.morocco16.Audio68316.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND builds a full playlist from the current static playlist plus four
                // string-array resources named by id in the intent, so a playlist must already be
                // loaded or set.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist partialPlaylist = Audio68316_PlaylistManager.playlist;
                String playlistId = null;
                if (partialPlaylist != null)
                {
                    playlistId = partialPlaylist.getId();

                    // Each id defaults to 0 when its extra is missing; 0 is never a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for an id it
                    // cannot resolve.
                    int filesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");

                    // An empty filename turns saving off; a null filename is not empty, so
                    // SAVE_AFTER_EXPANDING is still read, and if true the save then ends as
                    // ERROR_SAVING inside savePlaylist.
                    boolean saving = !("".equals(filename)) ? intent.getBooleanExtra("com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    Playlist playlist = null;

                    // A CANCEL seen before building skips the build and the returns early, so none
                    // of the result handling below runs.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.getId());
                        return;
                    }
                    else if (partialPlaylist != null)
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

                                // Id and name go to the constructor; the build, playlist and
                                // repeat modes and the owner class name are copied from the
                                // partial playlist before the resource tracks are added.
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

                    // build can return after the expander was cancelled from the main thread; that
                    // result is not stored and the outcome is CANCELLED_EXPANDING.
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
                            // The static playlist is swapped before the broadcast so receivers see
                            // the expanded one; an optional save comes after and moves status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio68316_PlaylistManager.playlist = playlist;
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
                    // No current playlist, so playlistId is still null and the error broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.torvevio.morocco16.Audio68316.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here and again inside savePlaylist when its checks pass; the
                // static playlist is what gets written.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");

                savePlaylist(Audio68316_PlaylistManager.playlist, filename);
            }
            else if ("com.torvevio.morocco16.Audio68316.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * takes effect while an earlier request is still inside onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.torvevio.morocco16.Audio68316.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is only checked between steps of onHandleIntent, so the store and
                // expander are also flagged directly to reach work already inside them.
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.state = PlaylistStatus.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
