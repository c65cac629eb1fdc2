/*
 * Binds an Audio68316 screen to AudioService and, on connect, brings the screen in line with the
 * service: seek bar, paused look, playlist ownership, a deferred play request and the mode
 * indicators. The playlist step decides which side's list wins. A service with no list receives
 * the screen's list, and a service already holding the same items hands its own instance back to
 * the screen and its adapter. A play request that was waiting for the binding (playlistNeedsSync)
 * is carried out here by starting track 0. Disconnecting only clears the bound flag.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Utility class that assists in binding this application
 * to latest instance of AudioService
 */
final class Audio68316PlaybackServiceConnection implements ServiceConnection {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    Audio68316PlaybackServiceConnection(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * The binder is cast to ServiceBinder, so a binder of another type fails here with a
     * ClassCastException.
     */
    @Override //ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        player.audioService = (AudioService) ((ServiceBinder) binder).getService();
        player.audioServiceBound = true;
        player.updateSeekBar();
        player.logState();
        //reflect a paused playback state
        if (player.audioService.getPlayerState() == PlayerState.Paused) {
            player.showPausedState();
        }
        //perform the following only if underlying data source is available
        // and AudioService is available
        if (player.playlist != null && player.audioService != null) {
            // When the service already holds a non-empty playlist with different items, neither
            // side is replaced.
            Playlist serviceReference = player.audioService.getPlaylist();
            // A null or zero-size service playlist counts as empty, and the debug setting is
            // handed over together with the list.
            if (serviceReference == null || serviceReference.size() == 0) {
                //service has no playlist; hand over the current one
                player.audioService.setPlaylist(player.playlist);
                player.audioService.syncPlaylist();
                player.audioService.setDebugEnabled(Audio68316.isDebugEnabled());
            } else {
                //playlist available; validate and compare
                if (player.playlist.hasSameItems(serviceReference)) {
                    //adopt the playlist of the service
                    player.playlist = serviceReference;
                    // syncPlaylist runs after the player has switched to the service's instance,
                    // so both sides refer to one object.
                    player.audioService.syncPlaylist();
                    player.audioService.setDebugEnabled(Audio68316.isDebugEnabled());
                    // The adapter is pointed at the service's playlist too, so list and service
                    // share one playlist object.
                    PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceReference);
                    }
                }
            }
            // The first track is played only when a playlist exists and the flag asks for it.
            if (player.playlistNeedsSync) {
                // Example: play pressed before binding sets the flag; here track 0 starts and the
                // flag is cleared, so a later reconnect does not start it again.
                player.playTrack(0);
                player.playlistNeedsSync = false;
            }
        }
        //update playlist details display
        player.updateModeIndicators();
    }

    /**
     * Only the bound flag is cleared; the audioService reference is left as it was.
     */
    @Override //ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        player.audioServiceBound = false;
    }

}
