/*
 * Unlike the info callback, this task clears neither pendingTrackInfoItem nor trackInfoTask, and
 * it never opens dialog 2.
 */
package com.torvevio.morocco16;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; showingTrackInfo is left unchanged.
 */
final class Audio68327_InfoUnavailableTask implements Runnable {
	final Audio68327 activity;

	Audio68327_InfoUnavailableTask(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
