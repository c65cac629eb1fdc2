/*
 * Runnable for Audio68322 that reads trackInfoScrollY only when it runs; after
 * TrackInfoLoadedListener that value is 0, the top.
 */
package com.torvevio.morocco16;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll of Audio68322's track info view; x is always 0.
 */
final class TrackInfoScroller implements Runnable {
	final Audio68322 activity;
	final ScrollView scrollView;

	TrackInfoScroller(Audio68322 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
