/*
 * Stands in for the system side of services under Robolectric: it keeps one instance per service
 * class, registers their binders so bindService on the app reaches them, and drains
 * StartedServices.queue by calling onStartCommand for each intent. Tests call settle after every
 * action and until to wait for a condition. Both interleave draining that queue with idling the
 * main looper and 25 ms sleeps, so background threads get real time to post results.
 */
package com.torvevio.morocco16;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part that Android plays for the app and Robolectric leaves to its caller: it creates the
 * services once, hands bound clients their binders, delivers the intents of startService to the
 * running service, and runs the main looper while background work finishes.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per class, created lazily by service, so bindings and started intents all reach
	 * the same objects.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Shared across every service and increasing, so each onStartCommand gets a new start id.
	 */
	private int startId;

	/**
	 * The cache service is bound by the plain intent that AudioService and the screens use; every
	 * other bind reaches AudioService.
	 */
	Host() {
		// The queue is static, so intents left by an earlier test are dropped before this Host
		// serves anything.
		StartedServices.queue.clear();
		// Only a bind with exactly this intent gets the cache service's binder; any other bind
		// falls to the AudioService registration below.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class).onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
	}

	<T extends Service> T service(Class<T> cls) {
		Service s = services.get(cls);
		if (s == null) {
			// create runs onCreate only; starting and binding are driven by Host itself.
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
		}
		return cls.cast(s);
	}

	/** Runs started services and the main looper until done says so, for at most ten seconds. */
	boolean until(BooleanSupplier done) {
		// Wall-clock deadline, because background threads run in real time while the looper clock
		// stands still.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			step();
			if (done.getAsBoolean()) {
				return true;
			}
			// Sleeps 25 ms between checks so background threads can make progress.
			pause();
		}
		return false;
	}

	/** Runs started services and the main looper until a quarter second passes with nothing new. */
	void settle() {
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		// quiet counts consecutive steps that found no work, and any work resets it to 0; ten
		// quiet steps at 25 ms each make the quarter second. After ten seconds it returns even if
		// work keeps arriving.
		while (quiet < 10 && System.currentTimeMillis() < end) {
			quiet = step() ? 0 : quiet + 1;
			pause();
		}
	}

	private boolean step() {
		boolean work = false;
		Intent intent;
		// Loops until the queue is empty, so intents queued by onStartCommand itself also run in
		// this step.
		while ((intent = next()) != null) {
			try {
				// The intent's component names the service; a class that is not a Service fails
				// the asSubclass cast.
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				// A queued intent naming an unknown class stops the test at once rather than being
				// skipped.
				throw new IllegalStateException(e);
			}
			work = true;
		}
		// Pending looper tasks count as work, checked before idle runs them.
		work |= !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		return work;
	}

	private static Intent next() {
		// Polled under the queue's own lock, so intents added from other threads are taken one at
		// a time.
		synchronized (StartedServices.queue) {
			return StartedServices.queue.poll();
		}
	}

	private static void pause() {
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
