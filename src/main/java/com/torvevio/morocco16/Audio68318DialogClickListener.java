/*
 * Clears Audio68318's showingTrackInfo flag on a click of any button of the attached dialog, since
 * the which argument is ignored.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

final class Audio68318DialogClickListener implements android.content.DialogInterface.OnClickListener {
	final Audio68318 audio;

	Audio68318DialogClickListener(Audio68318 audio) {
		this.audio = audio;
	}

	public final void onClick(DialogInterface dialog, int which) {
		this.audio.showingTrackInfo = false;
	}
}
