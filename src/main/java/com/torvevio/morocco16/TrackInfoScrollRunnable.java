/*
 * Runnable, so it can be posted to run later; it reads Audio68325's trackInfoScrollY when it runs,
 * not when it is built.
 */
package com.torvevio.morocco16;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll of Audio68325's track info view; x is always 0.
 */
final class TrackInfoScrollRunnable implements Runnable {
	final Audio68325 activity;
	final ScrollView scrollView;

	TrackInfoScrollRunnable(Audio68325 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
