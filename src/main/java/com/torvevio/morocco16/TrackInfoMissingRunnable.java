/*
 * Runs when Audio68322 gets no track info: it removes the progress dialog and shows a long toast
 * instead of opening the info dialog.
 */
package com.torvevio.morocco16;

import android.widget.Toast;

/**
 * Closes Audio68322's progress dialog and reports that track info could not be had; the track info
 * fields are left as they are.
 */
final class TrackInfoMissingRunnable implements Runnable {
	final Audio68322 activity;

	TrackInfoMissingRunnable(Audio68322 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio68322.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
