package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection
  implements ServiceConnection
{
  final Audio68315 activity;

  PlaybackServiceConnection(Audio68315 a_audio68315)
  {
    this.activity = a_audio68315;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // Assumes the binder is a ServiceBinder wrapping an AudioService. Any other type fails the
    // cast.
    this.activity.audioService = ((AudioService)((ServiceBinder)service).getService());
    this.activity.audioServiceBound = true;
    this.activity.onAudioServiceBound();
    Audio68315.access$3900();
    // A paused service gets its extra step before any playlist work.
    if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
      Audio68315.access$6400(this.activity);
    }
    if ((this.activity.playlist != null) && (this.activity.audioService != null)) {
      Playlist a_playlist = this.activity.audioService.getPlaylist();
      // An empty service playlist takes the activity's. A matching one replaces the activity's
      // copy, so both share the service instance.
      if ((a_playlist == null) || (a_playlist.size() == 0))
      {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.syncPlaylist();
        this.activity.audioService.setDebugEnabled(Audio68315.access$4600());
      } else if (this.activity.playlist.isSamePlaylist(a_playlist)) {
        this.activity.playlist = a_playlist;
        this.activity.audioService.syncPlaylist();
        this.activity.audioService.setDebugEnabled(Audio68315.access$4600());
        Audio68315.access$4600();
        PlaylistAdapter a_adapter = (PlaylistAdapter)this.activity.getListAdapter();
        if (a_adapter != null) a_adapter.setPlaylist(a_playlist);
      }
      Audio68315.access$4600();
      // The startOnConnect steps run only when the activity has a playlist.
      if (this.activity.startOnConnect) {
        Audio68315.access$7200(this.activity);
        Audio68315.access$7300(this.activity);
      }
    }
    Audio68315.access$6700(this.activity);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the flag is cleared; audioService keeps its last reference.
    this.activity.audioServiceBound = false; }
}
