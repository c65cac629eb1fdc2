/*
 * Clears showingTrackInfo when any dialog button is pressed, whatever the which value, the same as
 * the cancel path.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

final class Audio68326DialogClickListener implements DialogInterface.OnClickListener {
	final Audio68326 activity;

	Audio68326DialogClickListener(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
