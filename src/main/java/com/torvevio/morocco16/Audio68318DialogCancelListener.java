/*
 * Clears Audio68318's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example with the back key.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

final class Audio68318DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio68318 audio;

	Audio68318DialogCancelListener(Audio68318 audio) {
		this.audio = audio;
	}

	public final void onCancel(DialogInterface dialog) {
		this.audio.showingTrackInfo = false;
	}
}
