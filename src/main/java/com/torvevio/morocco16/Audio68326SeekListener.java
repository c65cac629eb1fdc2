/*
 * Handles user drags on the seek bar. It seeks the player only when the activity is playing its
 * own playlist, but updates the time label whenever the service is present.
 */
package com.torvevio.morocco16;

import android.widget.SeekBar;

final class Audio68326SeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio68326 activity;

	Audio68326SeekListener(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls, such as the one-second updater's, arrive with fromUser
		// false and are ignored.
		if (fromUser) {
			if (this.activity.audioService != null) {
				if (this.activity.isPlayingPlaylist()) {
					this.activity.audioService.seekTo(progress);
				}
				this.activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
