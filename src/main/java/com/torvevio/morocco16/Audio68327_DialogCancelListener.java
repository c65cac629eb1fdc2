/*
 * Resets Audio68327's showingTrackInfo when its dialog is cancelled, for example by the back key,
 * so the flag does not stay true.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears showingTrackInfo, just as a button click does.
 */
final class Audio68327_DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio68327 activity;

	Audio68327_DialogCancelListener(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
