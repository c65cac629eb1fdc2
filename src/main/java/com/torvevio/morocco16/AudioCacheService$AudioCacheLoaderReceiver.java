package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Results for any file other than loadingFileName
 * are ignored, so a late result from an older load cannot overwrite the current cache.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.torvevio.morocco16.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.cacheFileName = filename;
                // The loaded map replaces the service's cache object outright. It gets its own
                // listener next, because the listener set in onCreate belongs to the old map.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.morocco16.extra.AUDIO_CACHE");
                if (filename.equals(this.service.pendingFileName)) {
                    this.service.pendingFileName = "";
                }
                this.service.cache.setListener(new ServiceCacheListener(this.service));
                this.service.broadcastLoaded(filename);
                this.service.isLoading = false;
                this.service.loadingFileName = "";
            }
        }
        else if ("com.torvevio.morocco16.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(filename);
                this.service.isLoading = false;
                this.service.loadingFileName = "";
            }
        }
        else if ("com.torvevio.morocco16.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                // Load errors are re-broadcast without a file name. The cache and cacheFileName
                // stay unchanged.
                this.service.broadcastError();
                this.service.isLoading = false;
                this.service.loadingFileName = "";
            }
        }
    }
}
