/*
 * Scrolls the given ScrollView vertically to the activity's stored trackInfoScrollY, at horizontal
 * offset zero, each time it runs.
 */
package com.torvevio.morocco16;

import android.widget.ScrollView;

final class Audio68326ScrollRunnable implements Runnable {
	final Audio68326 activity;
	final ScrollView scrollView;

	Audio68326ScrollRunnable(Audio68326 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
