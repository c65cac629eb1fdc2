/*
 * Binds Audio68320 to the audio playback service. On connect it stores the service, updates the
 * seek bar and starts the time blink when the player is paused. If the screen has a playlist, it
 * reconciles it with the service's, then plays track 0 when a sync is pending. Mode indicators are
 * refreshed last, and disconnect only clears serviceBound.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68320ServiceConnection implements ServiceConnection {
	final Audio68320 audio;

	Audio68320ServiceConnection(Audio68320 audio) {
		this.audio = audio;
	}

	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder. The service is stored before serviceBound and the
		// seek bar update run.
		this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
		this.audio.serviceBound = true;
		this.audio.updateSeekBar();
		if(this.audio.audioService.getPlayerState() == PlayerState.Paused) {
			this.audio.startTimeBlink();
		}

		if(this.audio.playlist != null && this.audio.audioService != null) {
			Playlist servicePlaylist;
			// A null or empty service playlist is replaced by the screen's; a matching one is
			// adopted by the screen and its adapter, and a non-matching one is left unchanged.
			if((servicePlaylist = this.audio.audioService.getPlaylist()) != null && servicePlaylist.size() != 0) {
				if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
					this.audio.playlist = servicePlaylist;
					this.audio.audioService.syncPlaylist();
					this.audio.audioService.setDebugEnabled(Audio68320.debugEnabled);
					PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				this.audio.audioService.setPlaylist(this.audio.playlist);
				this.audio.audioService.syncPlaylist();
				this.audio.audioService.setDebugEnabled(Audio68320.debugEnabled);
			}

			// The flag is cleared right after playTrack(0), so only one connect starts playback
			// for a pending sync.
			if(this.audio.playlistNeedsSync) {
				this.audio.playTrack(0);
				this.audio.playlistNeedsSync = false;
			}
		}

		this.audio.updateModeIndicators();
	}

	public final void onServiceDisconnected(ComponentName name) {
		this.audio.serviceBound = false;
	}
}
