/*
 * Handles a failed track info load on Audio68325 by closing the progress dialog and showing a long
 * toast.
 */
package com.torvevio.morocco16;

import android.widget.Toast;

/**
 * Clears Audio68325's progress dialog and reports that track info could not be had; the track info
 * fields are left as they are.
 */
final class TrackInfoClearRunnable implements Runnable {
	final Audio68325 activity;

	TrackInfoClearRunnable(Audio68325 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is removed first, so the toast is not shown behind it.
		this.activity.removeDialog(Audio68325.DIALOG_GETTING_INFO_ID);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
