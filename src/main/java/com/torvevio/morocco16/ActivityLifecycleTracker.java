/*
 * Keeps a lifecycle state for each screen in a static map, updated by the screens' own lifecycle
 * callbacks, and holds posted Runnables until their screen resumes. post either hands work
 * straight to a main-looper Handler wrapped in GuardedTask, or queues it in waiting. onResume
 * drains that queue into the handler in order. onBackPressed and onDestroy drop queued work, and
 * GuardedTask checks the state again when it finally runs. prepare must create the handler before
 * the first post.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Follows the screens through their lifecycle, fed by their lifecycle methods, and runs the work
 * that ActivityLauncher posts for a screen. Posted work runs on the main thread once its screen is
 * in front: at once when it already is, otherwise from the screen's onResume. Work for a screen
 * that is left with Back or destroyed first is dropped. All calls come from the main thread.
 */
final class ActivityLifecycleTracker {
	private static final int CREATED = 1;
	private static final int STARTED = 2;
	private static final int RESUMED = 3;
	private static final int PAUSED = 4;
	private static final int STOPPED = 5;
	/**
	 * Set by onBackPressed; from then on post discards work for the screen, and GuardedTasks
	 * already queued skip it.
	 */
	private static final int LEAVING = 6;

	/**
	 * Weak keys, so a screen that goes away without onDestroy is not kept alive by these maps.
	 */
	private static final Map<Activity, Integer> states = new WeakHashMap<Activity, Integer>();
	private static final Map<Activity, List<Runnable>> waiting = new WeakHashMap<Activity, List<Runnable>>();
	/**
	 * Holds only the last stopped screen, because onRestart gets no activity argument.
	 */
	private static WeakReference<Activity> lastStopped;
	private static Handler handler;

	private ActivityLifecycleTracker() {
	}

	static void onCreate(Activity activity) {
		states.put(activity, CREATED);
	}

	static void onStart(Activity activity) {
		states.put(activity, STARTED);
	}

	/**
	 * Work waiting for this screen is posted now, in the order it came.
	 */
	static void onResume(Activity activity) {
		states.put(activity, RESUMED);
		List<Runnable> tasks = waiting.remove(activity);
		if (tasks != null) {
			for (Runnable task : tasks) {
				// Each task is wrapped at this point, so the guard checks the screen's state when
				// the handler runs it, not now.
				handler.post(new GuardedTask(activity, task));
			}
		}
	}

	static void onPause(Activity activity) {
		states.put(activity, PAUSED);
	}

	static void onStop(Activity activity) {
		states.put(activity, STOPPED);
		lastStopped = new WeakReference<Activity>(activity);
	}

	/**
	 * The system restarts the screen that was stopped last; it counts as started again until its
	 * own onStart.
	 */
	static void onRestart() {
		Activity activity = (lastStopped != null) ? lastStopped.get() : null;
		Integer state = (activity != null) ? states.get(activity) : null;
		// Only a screen still STOPPED moves on; one that has moved further, or has been destroyed,
		// is left alone.
		if (state != null && state == STOPPED) {
			states.put(activity, STARTED);
		}
	}

	static void onBackPressed(Activity activity) {
		states.put(activity, LEAVING);
		waiting.remove(activity);
	}

	static void onDestroy(Activity activity) {
		states.remove(activity);
		waiting.remove(activity);
	}

	/**
	 * Makes the main-thread handler that post uses; ActivityLauncher calls it before each post.
	 */
	static void prepare() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * A screen the tracker does not know (it never reported onCreate) gets its work posted at once.
	 */
	static void post(Activity activity, Runnable task) {
		Integer state = states.get(activity);
		// Example: a STOPPED screen queues the task; onRestart marks it STARTED, so later work
		// still queues, and onResume posts it all.
		if (state == null || state == RESUMED) {
			handler.post(new GuardedTask(activity, task));
		}
		else if (state != LEAVING) {
			List<Runnable> tasks = waiting.get(activity);
			if (tasks == null) {
				tasks = new ArrayList<Runnable>();
				waiting.put(activity, tasks);
			}
			tasks.add(task);
		}
	}

	/**
	 * Runs the task unless its screen was left with Back, or was known and then destroyed, while
	 * the task sat in the queue.
	 */
	private static final class GuardedTask implements Runnable {
		private final Activity activity;
		private final boolean known;
		private final Runnable task;

		GuardedTask(Activity activity, Runnable task) {
			this.activity = activity;
			// Captured at post time: a screen absent from states both then and at run time is one
			// the tracker never followed, and its task runs.
			this.known = states.containsKey(activity);
			this.task = task;
		}

		@Override
		public void run() {
			Integer state = states.get(activity);
			// Traced: a screen known at post time and then destroyed gives state null with known
			// true, so the task is skipped. A screen unknown both times runs it. Any state but
			// LEAVING runs it.
			if (state == null ? !known : state != LEAVING) {
				task.run();
			}
		}
	}
}
