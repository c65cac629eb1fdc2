/*
 * Applies the playlist manager's broadcasts to Audio68327. A loaded or expanded playlist becomes
 * the activity's playlist, takes the stored modes, is applied and bound to the list, and may be
 * handed to the service. A failed load starts expansion, and an expansion error stops the refresh
 * spinner. The playlist is fetched from the static getCurrentPlaylist, not from the intent.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68327_PlaylistManagerReceiver
  extends BroadcastReceiver
{
  /**
   * The receiver's target activity, fixed at construction.
   */
  final Audio68327 activity;
  
  public Audio68327_PlaylistManagerReceiver(Audio68327 paramAudio68327)
  {
    this.activity = paramAudio68327;
  }
  
  /**
   * handToService is cleared when there is no service, or when the service holds a different playlist;
   * only then is the new playlist withheld from the service. The persisted repeat and shuffle
   * modes are reapplied because the loaded playlist carries its own.
   */
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Example: with a bound service whose playlist is null the value stays 1 and the service gets
    // the new playlist; with no service it drops to 0. So audioService is never null where a value
    // of 1 is acted on.
    int handToService = 1;
    String action = paramIntent.getAction();
    if ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // The comparison uses the activity's previous playlist, so it has to run before the
      // assignment below.
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
        handToService = 0;
      }
      RepeatMode localRepeatMode1 = this.activity.getRepeatMode();
      PlaylistMode localPlaylistMode1 = this.activity.getPlaylistMode();
      // A null result leaves everything unchanged, the activity's playlist included.
      Playlist localPlaylist1 = Audio68327_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist1 != null)
      {
        this.activity.playlist = localPlaylist1;
        this.activity.playlist.setRepeatMode(localRepeatMode1);
        this.activity.playlist.setPlaylistMode(localPlaylistMode1);
        // applyPlaylist receives the playlist only after both modes are set.
        this.activity.applyPlaylist(this.activity.playlist);
        this.activity.bindPlaylistAdapter(this.activity.getListView());
        this.activity.updateModeIndicators();
        // The loaded playlist is saved again at once, so the stored copy carries the modes just
        // applied.
        this.activity.savePlaylist();
        if (handToService != 0)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylist();
        }
        // Only this branch refreshes playback and restarts a paused blink; the expansion branch
        // stops after the handoff to the service.
        this.activity.refreshPlaybackUi();
        if ((this.activity.audioService != null) && (this.activity.isPlayingPlaylist()) && (this.activity.audioService.getPlayerState() == PlayerState.Paused)) {
          this.activity.startBlinking();
        }
      }
    }
    else if ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // With no usable saved playlist, it is rebuilt from resources.
      this.activity.expandPlaylist();
    }
    else if ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      // The same check as in the load branch, made against the playlist held before this
      // expansion; handToService starts at 1 on every call.
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
        handToService = 0;
      }
      RepeatMode localRepeatMode2 = this.activity.getRepeatMode();
      PlaylistMode localPlaylistMode2 = this.activity.getPlaylistMode();
      Playlist localPlaylist2 = Audio68327_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist2 != null)
      {
        this.activity.playlist = localPlaylist2;
        this.activity.playlist.setRepeatMode(localRepeatMode2);
        this.activity.playlist.setPlaylistMode(localPlaylistMode2);
        this.activity.applyPlaylist(this.activity.playlist);
        this.activity.bindPlaylistAdapter(this.activity.getListView());
        this.activity.updateModeIndicators();
        if (handToService != 0)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylist();
        }
      }
      // Progress is hidden even when no playlist came back, so the spinner cannot stay on.
      this.activity.hideRefreshProgress();
    }
    else if ((!"com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.ERROR".equals(action)))
    {
      // When the STATUS extra is missing, nothing is done.
      String statusName = paramIntent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS");
      if (statusName != null)
      {
        // Only ERROR_EXPANDING ends the refresh spinner; other error statuses are ignored.
        PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(statusName);
        switch (localPlaylistStatus)
        {
        case ERROR_EXPANDING: 
          this.activity.hideRefreshProgress();
          break;
        default: 
          break;
        }
      }
    }
  }
}
