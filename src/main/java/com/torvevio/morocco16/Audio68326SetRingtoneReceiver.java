/*
 * Tells the RINGTONE_SET and ERROR actions apart by their action strings; both branches are empty,
 * and any other action matches neither.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for ringtone results from SetRingtoneService; neither the success nor the error
 * broadcast changes anything here.
 */
public class Audio68326SetRingtoneReceiver extends BroadcastReceiver {

	final Audio68326 activity;

	public Audio68326SetRingtoneReceiver(Audio68326 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A null action matches neither constant, because the comparisons call equals on the
		// constant strings.
		String action = intent.getAction();

		if ("com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone is set.
		} else if ("com.torvevio.morocco16.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not shown here.
		}
	}

}
