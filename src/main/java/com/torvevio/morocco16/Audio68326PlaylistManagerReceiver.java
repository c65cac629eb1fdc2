/*
 * Handles the playlist manager's broadcasts for Audio68326. A loaded or expanded playlist becomes
 * the activity's playlist, takes the stored repeat and shuffle modes, is synced and shown, and may
 * be handed to the audio service. A failed load starts expansion, and an expansion error ends the
 * refresh progress. The playlist itself comes from the static getCurrentPlaylist, not from the
 * intent.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlists the playlist manager loads or expands, and hides refresh progress when
 * expansion ends or fails.
 */
public class Audio68326PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * The activity whose playlist, list and service link this receiver updates.
		 */
		final Audio68326 activity;

		public Audio68326PlaylistManagerReceiver(Audio68326 audio) {
			activity = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and either has no playlist or holds one matching
				// the activity's previous playlist. This must be computed before activity.playlist
				// is replaced.
				boolean playerStartNeeded = !(activity.audioService == null
						|| activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				// The stored modes are read first and then applied, so the preferences override
				// whatever the new playlist carried.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getPlaylistMode();
				// A null result leaves the activity's current playlist and views as they were.
				Playlist playlist = Audio68326_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					// Receives the new playlist with the stored modes already applied.
					activity.syncServicePlaylist(activity.playlist);

					activity.refreshList(activity.getListView());
					activity.updateModeIndicators();
					// A loaded playlist is saved again right away; expansion relies on
					// SAVE_AFTER_EXPANDING instead.
					activity.savePlaylist();
					// Worked cases: with no service the value is false and the step is skipped; a
					// service with a null playlist gives true; a service holding a playlist that
					// isSamePlaylist matches to the old one gives true; a different playlist gives
					// false, so the service's playlist is not replaced.
					if (playerStartNeeded) {
						// audioService cannot be null here, because playerStartNeeded is false
						// whenever it is null.
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}

					// Only the load branch refreshes progress and restores a paused blink; the
					// expansion branch does neither.
					activity.updateProgressUi();
					if (activity.audioService != null && activity.isPlayingPlaylist()
							&& activity.audioService.getPlayerState() == PlayerState.Paused)
						activity.startTimeBlink();
				}
			} else if ("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing saved to load, the playlist is built from resources.
				activity.expandPlaylist();
			} else if ("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same check as in the load branch, made against the playlist held before this
				// expansion.
				boolean playerStartNeeded = !(activity.audioService == null
						|| activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getPlaylistMode();
				Playlist playlist = Audio68326_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;

					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.refreshList(activity.getListView());
					activity.updateModeIndicators();
					if (playerStartNeeded) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
				}

				// Runs even when the manager returned no playlist.
				activity.hideRefreshProgress();
			} else if ("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS");
				// When the STATUS extra is missing, the error is ignored.
				if (statusString != null) {
					// valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
