package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache broadcasts, but the handler does nothing.
 */
public class Audio68326$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio68326 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}

}
