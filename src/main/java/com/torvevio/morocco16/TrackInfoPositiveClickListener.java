/*
 * Dialog click handler that does for Audio68325 what TrackInfoOkListener does for Audio68322: it
 * sets showingTrackInfo to false and ignores its arguments.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Clears Audio68325's showingTrackInfo when the track info dialog's OK button is pressed.
 */
final class TrackInfoPositiveClickListener implements DialogInterface.OnClickListener {
	final Audio68325 activity;

	TrackInfoPositiveClickListener(Audio68325 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
