/*
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched, leaving all track info fields unchanged.
 */
package com.torvevio.morocco16;

import android.widget.Toast;

final class Audio68318UnableToGetInfoRunnable implements Runnable {
	final Audio68318 audio;

	Audio68318UnableToGetInfoRunnable(Audio68318 audio) {
		this.audio = audio;
	}

	public final void run() {
		this.audio.removeDialog(Audio68318.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
