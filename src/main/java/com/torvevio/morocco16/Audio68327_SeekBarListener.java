/*
 * Turns user drags of the seek bar into seeks on the bound AudioService and updates the
 * elapsed-time label as the thumb moves.
 */
package com.torvevio.morocco16;

import android.widget.SeekBar;

/**
 * Seeks playback when the user drags the seek bar of Audio68327.
 */
final class Audio68327_SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio68327 activity;

	Audio68327_SeekBarListener(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags act. setProgress calls from the seek bar updater arrive with fromUser
		// false, so they never seek.
		if (fromUser) {
			// With no service bound, a drag is ignored entirely, and that includes the label.
			if (this.activity.audioService != null) {
				if (this.activity.isPlayingPlaylist()) {
					this.activity.audioService.seekTo(progress);
				}
				// The label follows the drag even when no seek is sent.
				this.activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	/**
	 * Seeks are sent continuously from onProgressChanged, so the start and end of a touch need no
	 * handling.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
