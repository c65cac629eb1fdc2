package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Saved, cancelled and failed saves all end the save and then
 * load any pending file, so a switchCache request is never stranded when its save does not
 * succeed.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.torvevio.morocco16.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            // Only the save currently in progress is acted on; results for other names are
            // ignored.
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(filename);
                this.service.isSaving = false;
                this.service.savingFileName = "";
                if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        }
        else if ("com.torvevio.morocco16.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastCancelled(filename);
                this.service.isSaving = false;
                this.service.savingFileName = "";
                if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        }
        else if ("com.torvevio.morocco16.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastError();
                this.service.isSaving = false;
                this.service.savingFileName = "";
                if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        }
    }
}
