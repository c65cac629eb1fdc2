/*
 * Handles cache-service broadcasts for Audio68327: it finds FROM_URI in the playlist and plays
 * that track when AUTOPLAY is true, then refreshes the cache state on every broadcast.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts: a track downloaded or found in the cache with AUTOPLAY
 * set is played, and every broadcast redraws the activity's cache marks. activity is set by the
 * activity that registers it.
 */
public class Audio68327_AudioCacheServiceReceiver
  extends BroadcastReceiver
{
  Audio68327 activity;
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // AUTOPLAY defaults to false, so a broadcast without it only refreshes.
    if ((paramIntent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false)) && (this.activity.playlist != null))
    {
      int trackIndex = this.activity.playlist.indexOfUri(paramIntent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI"));
      // An index outside the playlist, as for a URI the playlist does not hold, plays nothing.
      if (this.activity.playlist.isValidIndex(trackIndex)) {
        this.activity.playTrack(trackIndex);
      }
    }
    this.activity.refreshCache();
  }
}
