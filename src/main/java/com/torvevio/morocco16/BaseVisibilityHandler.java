/*
 * Declares the answers a visibility handler gives: whether it is available, whether it may show in
 * an activity, a host view or a container group, and its priority and delay.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad services' handler base, which is not rebuilt here: it only declares the
 * checks that the Disabled*Handler classes answer (all of them with "never").
 */
public abstract class BaseVisibilityHandler {

	protected abstract boolean isAvailable();

	public abstract boolean canShow(Activity activity);

	protected abstract boolean canShowIn(Activity activity, View host);

	public abstract boolean canShowInGroup(Activity activity, ViewGroup container, ViewContext context);

	protected abstract int getPriority();

	protected abstract int getDelay();
}
