/*
 * Ties the activity to the cache service. On connect it stores the service, marks it bound,
 * switches it to this activity's own cache file and refreshes cache state; on disconnect it clears
 * the bound flag and the activity's cache reference.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68326CacheServiceConnection implements ServiceConnection {
	final Audio68326 activity;

	Audio68326CacheServiceConnection(Audio68326 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.cacheServiceBound = true;
		// The switch comes before refreshCache so the refresh reads this activity's cache file.
		this.activity.audioCacheService.switchCache("Audio68326_cache.dat");
		this.activity.refreshCache();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioCacheService keeps its last value; cacheServiceBound is the flag to check.
		this.activity.cacheServiceBound = false;
		this.activity.cache = null;
	}
}
