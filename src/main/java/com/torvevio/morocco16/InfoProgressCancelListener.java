/*
 * Listens on Audio68327's progress dialog 3. On cancel it stops the running track-info task,
 * clears the screen's task and pending item references, and removes the dialog.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Cancels the pending track-info load of Audio68327 when its progress dialog (3) is cancelled.
 */
final class InfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio68327 activity;

	InfoProgressCancelListener(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task there is no cleanup, and dialog 3 is not removed here.
		if (this.activity.trackInfoTask != null) {
			// cancel(true) may interrupt the task's worker thread.
			this.activity.trackInfoTask.cancel(true);
			this.activity.trackInfoTask = null;
			this.activity.pendingTrackInfoItem = null;
			this.activity.removeDialog(3);
		}
	}
}
