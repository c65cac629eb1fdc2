/*
 * Refreshes the Audio68327 seek bar and elapsed-time label from the service's position. While
 * playback runs, it reposts the activity's seekUpdater on the seek bar every second, and
 * View.postDelayed runs it on the UI thread.
 */
package com.torvevio.morocco16;

final class Audio68327_SeekBarUpdater implements Runnable {
	final Audio68327 activity;

	Audio68327_SeekBarUpdater(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Without a service nothing is shown and no refresh is rescheduled.
		if (this.activity.audioService == null) {
			return;
		}

		// If the seek bar has not been built yet, the loop ends the same way, without
		// rescheduling.
		if (this.activity.seekBar == null) {
			return;
		}

		// The position is in milliseconds, as AudioService.getCurrentPosition returns it.
		int progress = this.activity.audioService.getCurrentPosition();
		// -1 means no position. The label shows "0:00" and the seek bar clamps -1 to 0.
		if (progress != -1) {
			this.activity.seekBar.setProgress(progress);
			this.activity.setCurrentTime(TimeFormatter.format(progress));
		} else {
			this.activity.seekBar.setProgress(progress);
			this.activity.setCurrentTime("0:00");
		}

		// Keep refreshing once a second while playback runs.
		if (this.activity.audioService.isPlaying()) {
			// Once isPlaying is false the loop ends and must be posted again to restart.
			this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
		}
	}
}
