/*
 * Reacts to cache service broadcasts on behalf of an Audio68318 screen.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the host's cache marks on every AudioCache broadcast, and plays a track that was
 * downloaded or found in the cache with AUTOPLAY set. host is set by the screen that registers it.
 */
public class Audio68318AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Must be set before the receiver gets a broadcast, because onReceive always calls
     * host.refreshCache.
     */
    Audio68318 host;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false) && host.playlist != null) {
            // Example: FROM_URI names the downloaded track. If the playlist holds no such URI, the
            // index fails isValidIndex and nothing plays.
            int index = host.playlist.indexOfUri(intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI"));
            if (host.playlist.isValidIndex(index)) {
                host.playTrack(index);
            }
        }
        host.refreshCache();
    }
}
