/*
 * Binds the activity to AudioCacheService, sets that service's cache file and then refreshes the
 * activity from it.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
  implements ServiceConnection
{
  final Audio68315 activity;

  CacheServiceConnection(Audio68315 a_audio68315)
  {
    this.activity = a_audio68315;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The binder must be a ServiceBinder whose service is an AudioCacheService, otherwise the cast
    // throws.
    this.activity.cacheService = ((AudioCacheService)((ServiceBinder)service).getService());
    this.activity.cacheServiceBound = true;
    // The cache file is switched before refreshCache, so the refresh reads from this file.
    this.activity.cacheService.switchCache("Audio68315_cache.dat");
    this.activity.refreshCache();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // The flag is cleared before the cache reference is dropped.
    this.activity.cacheServiceBound = false;
    this.activity.cacheService = null;
  }
}
