/*
 * A Runnable that reposts itself on Audio68322's seek bar every second while the service is
 * playing, copying the current position into the bar and, formatted, into the time label.
 */
package com.torvevio.morocco16;

/**
 * Moves Audio68322's seek bar and current-time label to the service's playback position, once a
 * second while playing.
 */
final class SeekBarUpdater implements Runnable {
	final Audio68322 activity;

	SeekBarUpdater(Audio68322 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Does nothing until the service is connected and the seek bar exists, and in that case
		// does not post itself again.
		if (this.activity.audioService != null && this.activity.seekBar != null) {
			int position = this.activity.audioService.getCurrentPosition();
			// -1 means the service has no position; the label then shows "0:00".
			if (position != -1) {
				this.activity.seekBar.setProgress(position);
				// For example, 125000 ms is shown as "2:05".
				this.activity.setTimeCurrent(TimeFormatter.format(position));
			} else {
				this.activity.seekBar.setProgress(position);
				this.activity.setTimeCurrent("0:00");
			}
			// Posted again only while playing; a pause or stop ends the loop until updateSeekBar
			// posts it anew.
			if (this.activity.audioService.isPlaying()) {
				// Posts the activity's seekUpdater field, so the loop keeps using the instance the
				// activity holds.
				this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
			}
		}
	}
}
