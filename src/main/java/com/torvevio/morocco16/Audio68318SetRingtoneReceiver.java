/*
 * Receiver for ringtone service broadcasts, built with the Audio68318 screen it belongs to;
 * onReceive only compares the intent's action with the set and error action names.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop; it changes no host
 * state.
 */
public class Audio68318SetRingtoneReceiver extends BroadcastReceiver {

    final Audio68318 host;

    public Audio68318SetRingtoneReceiver(Audio68318 parent) {
        this.host = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.torvevio.morocco16.SetRingtoneService.ERROR".equals(action);
        }
    }
}
