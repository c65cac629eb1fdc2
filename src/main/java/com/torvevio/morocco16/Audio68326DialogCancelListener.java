/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, so the flag matches a
 * dialog no longer shown.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

final class Audio68326DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio68326 activity;

	Audio68326DialogCancelListener(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
