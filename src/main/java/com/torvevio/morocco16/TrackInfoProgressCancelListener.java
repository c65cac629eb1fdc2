/*
 * Cancel handler for Audio68322's track info progress dialog: it stops the held load with
 * interruption allowed and forgets both the task and the pending item.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Stops Audio68322's running track info load when its progress dialog is cancelled.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio68322 activity;

	TrackInfoProgressCancelListener(Audio68322 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Acts only while a load is held, so a cancel after the result arrived changes nothing.
		if (this.activity.currentInfoTask != null) {
			// After cancel, TrackInfoListener's contract says no result arrives, so the info
			// dialog never opens for this load.
			this.activity.currentInfoTask.cancel(true);
			this.activity.trackInfoItem = null;
			this.activity.currentInfoTask = null;
			this.activity.removeDialog(Audio68322.DIALOG_TRACK_INFO_PROGRESS);
		}
	}
}
