/*
 * Turns the player service's broadcasts into updates of one Audio68326's title, play/pause
 * buttons, seek bar, elapsed-time label and blinking. The action string picks the branch, and each
 * state change also redraws the list. The activity reference is the only state kept here.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Mirrors player broadcasts into the activity's controls. Registered in onStart and removed in
 * onStop.
 */
public class Audio68326AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose views and fields every branch writes; it is fixed at construction.
	 */
	final Audio68326 activity;
	
	public Audio68326AudioServiceReceiver(Audio68326 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();

		// Every broadcast is ignored unless the service is playing this activity's playlist, so
		// another playlist's playback never changes these controls.
		if (activity.isPlayingPlaylist()) {
			if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateText = intent.getStringExtra("com.torvevio.morocco16.extra.STATE");

				// valueOf throws on an unknown state name, and also when the extra is missing.
				switch (PlayerState.valueOf(stateText)) {
					// Preparing shows the service's now-playing text if the service is bound,
					// passes true to the buttons, and sets the bar to 0 and the time label to
					// 0:00.
					case Preparing:
						if (activity.audioService != null)
							activity.setTrackTitle(activity.audioService.getNowPlayingText());  
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						break;
					case Stopped:
						// Stopped resets progress and passes false to the buttons.
						activity.resetProgress();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
						// On stop, the title is cleared unless it already shows the no_track
						// placeholder.
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity
									.getString(R.string.no_track)))
								activity.setTrackTitle("");
						}
						break;
					case Playing:
						// Playing redraws progress through updateProgressUi and ends any blink
						// left over from a pause.
						activity.updateProgressUi();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
					case Paused:
						// Paused is the only state that starts the time blink; every other state
						// stops it.
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
					default:
						break;
				}

				// Redrawn after every state change so the rows match the player.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (activity.seekBar != null) {
					// SEEK_POSITION defaults to 0, so a broadcast without it moves the bar back to
					// the start.
					int position = intent.getIntExtra(
							"com.torvevio.morocco16.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(
							TimeFormatter.format(position));
				}
			} else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {
				String nowPlayingText = intent
						.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While stopped, any other text blanks
				// the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = activity.getString(R.string.no_track);
				else if (activity.audioService != null
						 && activity.audioService.getPlayerState() == PlayerState.Stopped)
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track)))
						nowPlayingText = "";
				// Example: while Stopped with "Song A" showing, the new text "Song B" becomes "";
				// if no_track is showing instead, "Song B" is kept. A null or "" text always
				// becomes the no_track string.
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.torvevio.morocco16.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// Nothing to update for a track change.
			} else if ("com.torvevio.morocco16.broadcast.ERROR".equals(intentAction)) {
				// A missing error message leaves the title as it is.
				String error = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
				if (error != null)
					activity.setTrackTitle(error);
			}
		}
	}
}
