/*
 * On dialog cancel, stops any running track info task with interruption, clears the task and
 * pending item, and removes the progress dialog; with no task nothing happens.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

final class Audio68326TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio68326 activity;

	Audio68326TaskCancelListener(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			// With the field cleared, a second cancel does nothing.
			this.activity.trackInfoTask = null;
			this.activity.pendingTrackItem = null;
			this.activity.removeDialog(Audio68326.DIALOG_PROGRESS);
		}
	}
}
