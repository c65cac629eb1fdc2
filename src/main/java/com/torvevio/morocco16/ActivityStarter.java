/*
 * Wraps one startActivity call so it can be queued as a Runnable; the activity and intent are
 * fixed at construction and used once, when run.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the intent from the activity when run; ActivityLauncher posts it through
 * ActivityLifecycleTracker.
 */
final class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
