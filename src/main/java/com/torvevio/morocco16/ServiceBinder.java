/*
 * Gives bound clients in the same process direct access to the service object by wrapping the
 * Service in a Binder.
 */
package com.torvevio.morocco16;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder returned by onBind of AudioService and AudioCacheService. A bound client casts it
 * and takes the service itself with getService.
 */
class ServiceBinder extends Binder {
	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
