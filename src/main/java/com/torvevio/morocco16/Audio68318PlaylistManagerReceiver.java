/*
 * Applies playlist manager results to an Audio68318 screen. A loaded or expanded playlist from
 * Audio68318_PlaylistManager replaces the host's and takes on the modes read before the switch. It
 * is then shown in the list and indicators, and handed to the service when the service was idle or
 * on the old playlist. A failed load starts an expansion, and an expansion or an expansion error
 * always stops the refresh spinner.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager broadcasts for one Audio68318. It is registered in onStart and
 * unregistered in onStop, so broadcasts sent while the activity is stopped are not seen here.
 */
public class Audio68318PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio68318 host;

    public Audio68318PlaylistManagerReceiver(Audio68318 parent) {
        this.host = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before host.playlist is replaced. It records whether the service was idle
            // or on the old playlist, so the new one is pushed to the service below.
            boolean matched = (host.audioService != null && (host.audioService.getPlaylist() == null || host.audioService.getPlaylist().isSamePlaylist(host.playlist)));
            // The modes are read from the host before the new playlist replaces it, and are then
            // set on the new one, overriding whatever the manager's copy carried.
            RepeatMode repeatMode = host.getRepeatMode();
            PlaylistMode playlistMode = host.getPlaylistMode();
            Playlist p = Audio68318_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the host's playlist, list and service untouched.
            if (p != null) {
                host.playlist = p;
                host.playlist.setRepeatMode(repeatMode);
                host.playlist.setPlaylistMode(playlistMode);
                Audio68318.syncServicePlaylist(host, host.playlist);
                Audio68318.refreshPlaylistView(host, host.getListView());
                Audio68318.updateModeIndicators(host);
                // Only the loaded branch saves here; expandPlaylist already asks the manager to
                // save after expanding.
                host.savePlaylist();

                // Example: while the service plays another playlist, matched is false, so the
                // service keeps its own list and only this screen shows the new one.
                if (matched) {
                    host.audioService.setPlaylist(host.playlist);
                    host.audioService.syncPlaylist();
                }

                // The seek bar is refreshed after the service may have taken the new playlist, so
                // it reflects the final state.
                host.updateSeekBar();
                // A paused service on this playlist restarts the time blink, so the label resumes
                // blinking for the paused track.
                if (host.audioService != null && host.isPlayingPlaylist() && host.audioService.getPlayerState() == PlayerState.Paused) {
                    Audio68318.startTimeBlink(host);
                }
            }
        } 
        else if ("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded falls back to a fresh expansion, which also
            // starts the refresh spinner.
            host.expandPlaylist();
        } 
        else if ("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The same matched test as in the loaded branch, taken before the swap for the same
            // reason.
            boolean matched = (host.audioService != null && (host.audioService.getPlaylist() == null || host.audioService.getPlaylist().isSamePlaylist(host.playlist)));
            RepeatMode repeatMode = host.getRepeatMode();
            PlaylistMode playlistMode = host.getPlaylistMode();
            Playlist p = Audio68318_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                host.playlist = p;
                host.playlist.setRepeatMode(repeatMode);
                host.playlist.setPlaylistMode(playlistMode);
                Audio68318.syncServicePlaylist(host, host.playlist);
                Audio68318.refreshPlaylistView(host, host.getListView());
                Audio68318.updateModeIndicators(host);

                // Unlike the loaded branch, this branch neither saves nor refreshes the seek bar.
                if (matched) {
                    host.audioService.setPlaylist(host.playlist);
                    host.audioService.syncPlaylist();
                }
            }
            // Runs even when no playlist came back, so the spinner stops after every expansion.
            host.hideRefreshProgress();
        } 
        else if (!"com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing status extra is ignored.
            String statusText = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws IllegalArgumentException when the status name is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                    // Only an expansion error stops the spinner; other statuses leave it as it is.
                    case ERROR_EXPANDING:
                        host.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
