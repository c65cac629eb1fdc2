/*
 * Resets Audio68327's showingTrackInfo on a button press, so a click clears the flag just as a
 * cancel does.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; which is ignored.
 */
final class Audio68327_DialogClickListener implements DialogInterface.OnClickListener {
	final Audio68327 activity;

	Audio68327_DialogClickListener(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
