/*
 * Runs when Audio68325 binds or loses the audio service. On connect it stores the service,
 * restarts the seek bar updates, matches the time label blink to a paused player and hands the
 * playlist over in whichever direction fits. It then starts a pending first track, if one is
 * waiting, and refreshes the shuffle and repeat indicators from the screen's stored modes.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio68325 to the audio service and reconciles the screen's playlist with the one the
 * service already holds.
 */
final class ServiceConnectionHandler implements ServiceConnection {
	final Audio68325 activity;

	ServiceConnectionHandler(Audio68325 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder, or this cast throws.
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		// Set before updateSeekBar and the later calls, which depend on a bound service.
		this.activity.serviceBound = true;
		// Restarts the seek bar loop, which had no service to read from before this point.
		this.activity.updateSeekBar();
		// A paused service starts the time label blinking, as the PAUSED broadcast does.
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused && this.activity.timeBlink != null) {
			this.activity.timeBlink.start();
		}
		// A screen without a playlist skips the handover and the pending playback, but still has
		// its indicators refreshed below.
		if (this.activity.playlist != null && this.activity.audioService != null) {
			// An empty service takes the screen's playlist. A service holding this same playlist
			// gives the screen its instance, so screen, service and adapter share one object. Any
			// other playlist leaves both sides as they are.
			Playlist servicePlaylist = this.activity.audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setDebugEnabled(Audio68325.debugEnabled);
			} else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
				this.activity.playlist = servicePlaylist;
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setDebugEnabled(Audio68325.debugEnabled);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// Runs after the handover whichever branch was taken, so track 0 is played from the
			// screen's current playlist with the service already connected.
			if (this.activity.pendingSync) {
				this.activity.playTrack(0);
				this.activity.pendingSync = false;
			}
		}
		// The modes come from the screen's settings, so the indicators are refreshed on every
		// connect.
		this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
		this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last value.
		this.activity.serviceBound = false;
	}
}
