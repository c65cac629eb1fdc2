/*
 * A constant switch: isEnabled returns false on every call and has no state or setup.
 */
package com.torvevio.morocco16;

/**
 * The app sends no usage data: there is no analytics service, so analytics is never enabled and
 * the About dialog keeps its analytics notice hidden.
 */
final class Analytics {

	private Analytics() {
	}

	static boolean isEnabled() {
		return false;
	}
}
