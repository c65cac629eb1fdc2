package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68327_PlaylistManagerReceiver
  extends BroadcastReceiver
{
  final Audio68327 activity;
  
  public Audio68327_PlaylistManagerReceiver(Audio68327 paramAudio68327)
  {
    this.activity = paramAudio68327;
  }
  
  /**
   * Flag i is cleared when there is no service, or when the service holds a different playlist;
   * only then is the new playlist withheld from the service. The persisted repeat and shuffle
   * modes are reapplied because the loaded playlist carries its own.
   */
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    int i = 1;
    String str1 = paramIntent.getAction();
    if ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
    {
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
        i = 0;
      }
      RepeatMode localRepeatMode1 = this.activity.getRepeatMode();
      PlaylistMode localPlaylistMode1 = this.activity.getPlaylistMode();
      Playlist localPlaylist1 = Audio68327_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist1 != null)
      {
        this.activity.playlist = localPlaylist1;
        this.activity.playlist.setRepeatMode(localRepeatMode1);
        this.activity.playlist.setPlaylistMode(localPlaylistMode1);
        this.activity.applyPlaylist(this.activity.playlist);
        this.activity.bindPlaylistAdapter(this.activity.getListView());
        this.activity.updateModeIndicators();
        // The loaded playlist is saved again at once, so the stored copy carries the modes just
        // applied.
        this.activity.savePlaylist();
        if (i != 0)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylist();
        }
        this.activity.refreshPlaybackUi();
        if ((this.activity.audioService != null) && (this.activity.isPlayingPlaylist()) && (this.activity.audioService.getPlayerState() == PlayerState.Paused)) {
          this.activity.startBlinking();
        }
      }
    }
    else if ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
    {
      // With no usable saved playlist, it is rebuilt from resources.
      this.activity.expandPlaylist();
    }
    else if ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
    {
      if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null) && (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))) {
        i = 0;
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
        if (i != 0)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.syncPlaylist();
        }
      }
      // Progress is hidden even when no playlist came back, so the spinner cannot stay on.
      this.activity.hideRefreshProgress();
    }
    else if ((!"com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.ERROR".equals(str1)))
    {
      String str2 = paramIntent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS");
      if (str2 != null)
      {
        // Only ERROR_EXPANDING ends the refresh spinner; other error statuses are ignored.
        PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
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
