/*
 * Connects an Audio68318 screen to the audio cache service. On connect it stores the service,
 * marks it bound, switches to this screen's cache file and refreshes; on disconnect it clears the
 * flag and calls Audio68318.releaseCache.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68318CacheConnection implements ServiceConnection {
   final Audio68318 audio;

   Audio68318CacheConnection(Audio68318 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.audio.cacheServiceBound = true;
      // The switch comes before refreshCache, so the refresh works on this screen's cache file.
      this.audio.audioCacheService.switchCache("Audio68318_cache.dat");
      this.audio.refreshCache();
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.audio.cacheServiceBound = false;
      Audio68318.releaseCache(this.audio);
   }
}
