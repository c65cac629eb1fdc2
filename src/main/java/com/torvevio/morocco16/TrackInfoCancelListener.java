/*
 * Keeps Audio68322's showingTrackInfo in step with the dialog when it is closed by cancelling.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Clears Audio68322's showingTrackInfo when the track info dialog is cancelled, for example by the
 * back key, which closes it without a button click.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio68322 activity;

	TrackInfoCancelListener(Audio68322 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cleared so the screen no longer treats the dialog as open.
		this.activity.showingTrackInfo = false;
	}
}
