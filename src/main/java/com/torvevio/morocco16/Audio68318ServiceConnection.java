/*
 * Binds Audio68318 to the audio playback service and reconciles the two playlists once connected.
 * On connect it stores the service, updates the seek bar and starts the time blink if the player
 * is paused. It then adopts the service's playlist when it matches the screen's, or pushes the
 * screen's playlist when the service has none. A pending sync starts the first track, and the mode
 * indicators are refreshed last. Disconnect only clears serviceBound.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68318ServiceConnection implements ServiceConnection {
   final Audio68318 audio;

   Audio68318ServiceConnection(Audio68318 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder, or this cast throws. The field is set before
      // serviceBound and updateSeekBar, so the update sees the service.
      this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceBound = true;
      this.audio.updateSeekBar();
      if(this.audio.audioService.getPlayerState() == PlayerState.Paused) {
         Audio68318.startTimeBlink(this.audio);
      }

      if(this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist;
         // A null or zero-size service playlist counts as empty, so the screen's playlist is
         // handed over; a non-empty one that is not the same playlist is left as it is on both
         // sides.
         if((servicePlaylist = this.audio.audioService.getPlaylist()) != null && servicePlaylist.size() != 0) {
            if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
               // Screen and service now hold the same playlist object, and the list adapter is
               // pointed at it too.
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.syncPlaylist();
               this.audio.audioService.setDebugEnabled(Audio68318.debugEnabled);
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.syncPlaylist();
            this.audio.audioService.setDebugEnabled(Audio68318.debugEnabled);
         }

         // The flag is cleared after the first track starts, so a later reconnect does not start
         // it again.
         if(this.audio.playlistNeedsSync) {
            Audio68318.playFirstTrack(this.audio);
            Audio68318.clearPlaylistNeedsSync(this.audio);
         }
      }

      Audio68318.updateModeIndicators(this.audio);
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.audio.serviceBound = false;
   }
}
