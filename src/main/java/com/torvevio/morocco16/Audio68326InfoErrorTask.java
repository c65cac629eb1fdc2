/*
 * Removes the progress dialog and shows a long toast saying the track info could not be fetched;
 * both calls need the UI thread.
 */
package com.torvevio.morocco16;

import android.widget.Toast;

final class Audio68326InfoErrorTask implements Runnable {
	final Audio68326 activity;

	Audio68326InfoErrorTask(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio68326.DIALOG_PROGRESS);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
