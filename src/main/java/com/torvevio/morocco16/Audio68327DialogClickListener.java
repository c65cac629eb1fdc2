package com.torvevio.morocco16;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; which is ignored.
 */
final class Audio68327DialogClickListener implements DialogInterface.OnClickListener {
	final Audio68327 activity;

	Audio68327DialogClickListener(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
