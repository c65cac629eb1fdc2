/*
 * Repeats a task on the main looper. start posts one tick, and each tick runs the task and reposts
 * itself while running is true; stop clears the flag and removes the queued tick.
 */
package com.torvevio.morocco16;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the screen's blink task every BLINK_INTERVAL ms on the main thread between start and stop.
 * The screens start it while playback is paused, so the current time label blinks, and stop it
 * otherwise; after stop they make the label visible again, since the last run may have hidden it.
 */
final class BlinkTimer {
	private static final long BLINK_INTERVAL = 500;

	private final Runnable blinkTask;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	/**
	 * Checking running inside the tick ends the series even for a tick that was already dequeued
	 * when stop ran.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				blinkTask.run();
				handler.postDelayed(this, BLINK_INTERVAL);
			}
		}
	};

	BlinkTimer(Runnable blinkTask) {
		this.blinkTask = blinkTask;
	}

	/**
	 * A second start while running does not add a second series of runs.
	 */
	void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
