/*
 * Passes user drags on the seek bar to the audio service and updates the time label to match, with
 * the position taken in milliseconds.
 */
package com.torvevio.morocco16;

import android.widget.SeekBar;

/**
 * Seeks Audio68325's playback when the user drags the seek bar.
 */
final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
	final Audio68325 activity;

	SeekBarChangeHandler(Audio68325 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls from code arrive with fromUser false, so the updater never seeks.
		if (fromUser && this.activity.audioService != null) {
			// Only when the screen shows the playlist the service is playing, so a drag never
			// moves a different playlist's playback.
			if (this.activity.isPlayingPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			// The label follows the drag even when this playlist is not the one playing.
			this.activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
