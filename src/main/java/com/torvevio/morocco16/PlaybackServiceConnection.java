/*
 * Runs when the activity binds to AudioService and links the two. It updates the seek bar and
 * starts the time blink if playback is paused. It then reconciles the activity's playlist with the
 * service's, optionally starts the first track, and refreshes the mode indicators.
 */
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
    // The binder must be a ServiceBinder wrapping an AudioService, otherwise the cast throws.
    this.activity.audioService = ((AudioService)((ServiceBinder)service).getService());
    this.activity.audioServiceBound = true;
    this.activity.updateSeekBar();
    if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
      this.activity.startTimeBlink();
    }
    if ((this.activity.playlist != null) && (this.activity.audioService != null)) {
      Playlist a_playlist = this.activity.audioService.getPlaylist();
      // When the service holds no tracks, the activity's playlist is pushed to it. When both hold
      // the same playlist, the activity adopts the service's instance and repoints the list
      // adapter. Otherwise the service keeps its own playlist.
      if ((a_playlist == null) || (a_playlist.size() == 0))
      {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.syncPlaylist();
        this.activity.audioService.setDebugEnabled(Audio68315.debugEnabled);
      } else if (this.activity.playlist.isSamePlaylist(a_playlist)) {
        this.activity.playlist = a_playlist;
        this.activity.audioService.syncPlaylist();
        this.activity.audioService.setDebugEnabled(Audio68315.debugEnabled);
        PlaylistAdapter a_adapter = (PlaylistAdapter)this.activity.getListAdapter();
        if (a_adapter != null) a_adapter.setPlaylist(a_playlist);
      }
      // startOnConnect is a one-shot request; it is cleared after the first track starts.
      if (this.activity.startOnConnect) {
        this.activity.playTrack(0);
        this.activity.startOnConnect = false;
      }
    }
    // This also runs when the activity has no playlist.
    this.activity.updateModeIndicators();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the flag is cleared; audioService still refers to the old service object.
    this.activity.audioServiceBound = false; }
}
