/*
 * A Runnable for Audio68327 whose repeated runs alternate the time label, because each run inverts
 * the shared flag it has just read.
 */
package com.torvevio.morocco16;

import android.view.View;

/**
 * Each run flips timeCurrent between visible and invisible, and blinkVisible holds the next
 * state. With no view the flag is left alone.
 */
final class Audio68327_BlinkTask implements Runnable {
	final Audio68327 activity;

	Audio68327_BlinkTask(Audio68327 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.timeCurrent != null) {
			if (this.activity.blinkVisible) {
				// VISIBLE when the flag is true, otherwise INVISIBLE rather than GONE, so the
				// label keeps its space in the layout.
				this.activity.timeCurrent.setVisibility(View.VISIBLE);
			} else {
				this.activity.timeCurrent.setVisibility(View.INVISIBLE);
			}
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
