/*
 * A Runnable that holds one Audio68322; when it is scheduled again and again the label alternates,
 * because the flag one run writes decides what the next run shows.
 */
package com.torvevio.morocco16;

import android.view.View;

/**
 * Blinks Audio68322's current-time label: each run shows or hides it by blinkVisible and then
 * flips the flag. With no label nothing changes.
 */
final class Audio68322BlinkTask implements Runnable {
	final Audio68322 activity;

	Audio68322BlinkTask(Audio68322 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.timeCurrentView != null) {
			// INVISIBLE keeps the label's space, so the layout does not shift while it blinks.
			if (this.activity.blinkVisible) {
				this.activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			// The flag flips after the view is updated, so a run that starts with true shows the
			// label, and the next run, now false, hides it.
			this.activity.blinkVisible = !this.activity.blinkVisible;
		}
	}
}
