/*
 * Wires the activity to the player service on connect. It stores the service, refreshes progress,
 * starts the time blink if paused, reconciles playlists, plays track 0 if a sync was pending, and
 * updates mode indicators. Disconnect only clears serviceBound.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68326ServiceConnection implements ServiceConnection {
	final Audio68326 activity;

	Audio68326ServiceConnection(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateProgressUi();
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			this.activity.startTimeBlink();
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			// Hand our playlist to an empty service, otherwise adopt the service's matching one.
			Playlist playlist = this.activity.audioService.getPlaylist();
			// Example: a service with an empty playlist is given the activity's list, while a
			// service holding a different, non-empty playlist is left alone and the activity keeps
			// its own.
			if (playlist == null || playlist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setDebugEnabled(Audio68326.debugEnabled);
			} else if (this.activity.playlist.isSamePlaylist(playlist)) {
				// Taking the service's instance keeps both sides on one object, and the adapter is
				// repointed so its rows show that object.
				this.activity.playlist = playlist;
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setDebugEnabled(Audio68326.debugEnabled);
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Checked whichever reconciliation branch ran, even when the playlists differ; the
			// flag is cleared only after playTrack(0) returns.
			if (this.activity.playlistSyncPending) {
				this.activity.playTrack(0);
				this.activity.playlistSyncPending = false;
			}
		}
		this.activity.updateModeIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.serviceBound = false;
	}
}
