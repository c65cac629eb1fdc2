/*
 * Connects Audio68322 to the bound audio service. On connect it stores the service, sets
 * serviceBound, refreshes the seek bar and indicators, starts the time blink when playback is
 * paused, and reconciles the screen's playlist with the service's. On disconnect it clears only
 * serviceBound. A playlist load that set playlistNeedsSync before the bind finished is played from
 * track 0 here, once.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio68322 to the audio service and reconciles the screen's playlist with the one the
 * service already holds.
 */
final class AudioServiceConnection implements ServiceConnection {
	/**
	 * The screen whose audioService, serviceBound, playlist and playlistNeedsSync fields this
	 * callback reads and writes.
	 */
	final Audio68322 activity;

	AudioServiceConnection(Audio68322 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder, or this cast throws.
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			this.activity.startTimeBlink();
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			// An empty service takes the screen's playlist. A service holding this same playlist
			// gives the screen its instance, so screen, service and adapter share one object. Any
			// other playlist leaves both sides as they are.
			// Audio68322 has no debugEnabled flag of its own, so debugging stays on.
			Playlist servicePlaylist = this.activity.audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setDebugEnabled(true);
			} else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
				this.activity.playlist = servicePlaylist;
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setDebugEnabled(true);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// Checked whichever branch ran, even when the two playlists differ. The flag is
			// cleared after playTrack, so a later reconnect does not start track 0 again.
			if (this.activity.playlistNeedsSync) {
				this.activity.playTrack(0);
				this.activity.playlistNeedsSync = false;
			}
		}
		// Runs whether or not a playlist was present, so the indicators reflect any playlist
		// change made above.
		this.activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last value.
		this.activity.serviceBound = false;
	}
}
