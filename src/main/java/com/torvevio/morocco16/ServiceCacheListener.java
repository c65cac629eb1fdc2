/*
 * Sends cache state changes both to broadcast receivers and to the service's own listener, in that
 * order.
 */
package com.torvevio.morocco16;

/**
 * Listener that AudioCacheService sets on its cache map: each state change is broadcast as
 * AudioCache STATUS_CHANGE and passed on to the listener set on the service, if any.
 */
final class ServiceCacheListener implements AudioCacheListener {
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public final void onStatusChanged(String uri, CacheItemState status) {
		this.service.broadcastStatusChange(uri, status);
		// The field is read once into a local, so the null check and the call use the same
		// listener even if it is changed meanwhile.
		AudioCacheListener listener = this.service.listener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}
}
