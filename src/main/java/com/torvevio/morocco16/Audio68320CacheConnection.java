/*
 * Connects Audio68320 to the audio cache service and switches the service to this screen's cache
 * file before refreshing, so the refresh works on that file. Disconnect clears the bound flag and
 * sets the service field back to null.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68320CacheConnection implements ServiceConnection {
   final Audio68320 audio;

   Audio68320CacheConnection(Audio68320 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.audio.cacheServiceBound = true;
      this.audio.audioCacheService.switchCache("Audio68320_cache.dat");
      this.audio.refreshCache();
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.audio.cacheServiceBound = false;
      this.audio.audioCacheService = null;
   }
}
