/*
 * Posted to run later, it reads the activity's trackInfoScrollY when it runs, not when it is
 * built, and applies that offset to the ScrollView it was given.
 */
package com.torvevio.morocco16;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll of the Audio68327 track-info view once it has laid out.
 */
final class Audio68327_ScrollRunnable implements Runnable {
	final Audio68327 activity;
	final ScrollView scrollView;

	Audio68327_ScrollRunnable(Audio68327 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		// Only the vertical offset is restored; x is always reset to 0.
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
