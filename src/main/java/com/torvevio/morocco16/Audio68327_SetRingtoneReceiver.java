/*
 * The activity holds this receiver. It reads the action of each ringtone-service broadcast and
 * compares it with the RINGTONE_SET and ERROR actions.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for the ringtone service's result and error broadcasts; the activity registers it in
 * onStart and unregisters it in onStop.
 */
public class Audio68327_SetRingtoneReceiver
  extends BroadcastReceiver
{
  final Audio68327 activity;
  
  public Audio68327_SetRingtoneReceiver(Audio68327 paramAudio68327)
  {
    this.activity = paramAudio68327;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // A null action is handled: equals called on the constant string simply returns false.
    String action = paramIntent.getAction();
    // Neither result nor error broadcast triggers any further action.
    if (!"com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.torvevio.morocco16.SetRingtoneService.ERROR".equals(action);
    }
  }
}
