/*
 * Connects Audio68325 to the audio cache service. On connect it stores the service, sets
 * cacheServiceBound, switches the service to this screen's cache file and refreshes the screen. On
 * disconnect it clears the flag and drops the playlist load task.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for Audio68325 and points it at the screen's own cache file.
 */
final class CacheServiceConnectionHandler implements ServiceConnection {
	final Audio68325 activity;

	CacheServiceConnectionHandler(Audio68325 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.cacheServiceBound = true;
		// The file name is per screen, so other screens keep their own cache entries.
		this.activity.cacheService.switchCache("Audio68325_cache.dat");
		// Runs after switchCache, so the refresh reads this screen's cache file rather than the
		// one used before.
		this.activity.refreshCache();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// cacheService keeps its last value; cacheServiceBound is the flag to check.
		this.activity.cacheServiceBound = false;
		this.activity.playlistLoadTask = null;
	}
}
