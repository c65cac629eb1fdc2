package com.torvevio.morocco16;

import android.view.View;

/**
 * Each run flips currentTimeView between visible and invisible, and blinkVisible holds the next
 * state. With no view the flag is left alone.
 */
final class Audio68326BlinkTask implements Runnable {
	final Audio68326 activity;

	Audio68326BlinkTask(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.currentTimeView != null) {
			if (this.activity.blinkVisible) {
				this.activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				this.activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
