/*
 * Binds an Audio68316 screen to AudioCacheService. On connect it stores the service on the player,
 * points the service at the screen's own cache file and redraws the cache state. On disconnect it
 * clears the bound flag and drops queued refreshes. Both callbacks write the player's fields
 * directly, so the player object is the shared state.
 */
package com.torvevio.morocco16;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Utility class that assists in binding this application to
 * instances of AudioCacheService
 */
final class Audio68316CacheServiceConnection implements ServiceConnection {
    
    //final fields
    final Audio68316 player;
    
    //constructor
    Audio68316CacheServiceConnection(Audio68316 player) {
        this.player = player;
    }
    
    /**
     * The cache file is loaded on every connect, including reconnects after the service was lost.
     */
    @Override //ServiceConnection
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        //obtain reference to the service from binder
        player.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        // The bound flag is set before switchCache and refreshCache run, so anything they read of
        // it already shows the connection.
        player.cacheServiceBound = true;
        //instruct the service to switch to its cache file
        player.cacheService.switchCache("Audio68316_cache.dat");
        // Redrawn after the switch, so the marks reflect the newly selected cache file and not an
        // earlier one.
        player.refreshCache();
    }
    
    /**
     * Queued refreshes use cacheService, so they are cancelled once the connection drops.
     */
    @Override //ServiceConnection
    public final void onServiceDisconnected(ComponentName name) {
        player.cacheServiceBound = false;
        //cancel queued async updates
        player.cancelCacheRefresh();
    }

}
