/*
 * Dialog click handler that resets the showingTrackInfo flag that TrackInfoLoadedListener sets on
 * Audio68322. It ignores both its dialog and its button index.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Clears Audio68322's showingTrackInfo when the track info dialog's OK button is pressed.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio68322 activity;

	TrackInfoOkListener(Audio68322 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
