/*
 * Cancels Audio68325's track info load when the user dismisses its progress dialog.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Stops Audio68325's running track info load when its progress dialog is cancelled.
 */
final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio68325 activity;

	TaskCancelListener(Audio68325 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Acts only while a load is held, so a cancel after the result arrived changes nothing.
		if (this.activity.trackInfoTask != null) {
			// true interrupts the worker thread if it is already running.
			this.activity.trackInfoTask.cancel(true);
			this.activity.trackInfoItem = null;
			// Both fields are cleared so later results and cancels find no task held.
			this.activity.trackInfoTask = null;
			this.activity.removeDialog(Audio68325.DIALOG_GETTING_INFO_ID);
		}
	}
}
