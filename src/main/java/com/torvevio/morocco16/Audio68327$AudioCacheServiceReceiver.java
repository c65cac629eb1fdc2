package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; its onReceive ignores every intent.
 */
public class Audio68327$AudioCacheServiceReceiver
  extends BroadcastReceiver
{
  Audio68327 activity;
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Cache service broadcasts are not acted upon.
  }
}
