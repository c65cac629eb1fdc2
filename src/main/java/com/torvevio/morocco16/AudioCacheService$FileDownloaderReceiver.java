package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache. Only URIs the current map already tracks are
 * updated; others are dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
            if (downloadPath != null && downloadPath.length() > 0) {
                // This reads service.cache directly and expects it to be non-null while the
                // receiver is registered. onDestroy unregisters the receiver before clearing the
                // cache.
                if (this.service.cache.isCached(downloadPath)) {
                    final String filePath = intent.getStringExtra("com.torvevio.morocco16.extra.TO_PATH");
                    this.service.cache.setStatus(downloadPath, CacheItemState.DOWNLOADING);
                    this.service.broadcastDownloading(downloadPath, filePath);
                }
            }
        }
        // This is a separate if rather than an else-if. Actions are distinct, so at most one
        // branch still runs per broadcast.
        if ("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
            if (downloadPath != null && downloadPath.length() > 0) {
                if (this.service.cache.isCached(downloadPath)) {
                    final String filePath = intent.getStringExtra("com.torvevio.morocco16.extra.TO_PATH");
                    // The entry is marked complete before the status changes, so anything reacting
                    // to DOWNLOADED already sees a finished file.
                    this.service.cache.setComplete(downloadPath, true);
                    this.service.cache.setStatus(downloadPath, CacheItemState.DOWNLOADED);
                    final boolean autoPlay = intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(downloadPath, filePath, autoPlay);
                }
            }
        }
        else if ("com.torvevio.morocco16.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
            if (downloadPath != null && downloadPath.length() > 0) {
                if (this.service.cache.isCached(downloadPath)) {
                    // A cancelled download only updates the entry's status; no AudioCache
                    // broadcast is sent.
                    this.service.cache.setStatus(downloadPath, CacheItemState.CANCELLED);
                }
            }
        }
        else if ("com.torvevio.morocco16.FileDownloader.broadcast.ERROR".equals(action)) {
            final String downloadPath = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
            if (downloadPath != null && downloadPath.length() > 0) {
                if (this.service.cache.isCached(downloadPath)) {
                    this.service.cache.setStatus(downloadPath, CacheItemState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
                    // A non-empty message is passed on through broadcastErrorFile. Without one,
                    // listeners get an error with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        this.service.broadcastErrorFile(errorMessage);
                    }
                    else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }
}
