/*
 * Robolectric shadow for the app's context: it records a copy of every intent passed to
 * startService in a static queue, guarded by the queue's own lock, then runs the normal shadow
 * behaviour.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Keeps the intents of startService apart from those of bindService, which Robolectric lists
 * together, so that Host hands onStartCommand only what was started. Named in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StartedServices extends ShadowContextImpl {
	static final Queue<Intent> queue = new ArrayDeque<>();

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		synchronized (queue) {
			// The copy keeps the recorded intent the same even if the caller changes its own
			// intent afterwards.
			queue.add(new Intent(intent));
		}
		return super.startService(intent);
	}
}
