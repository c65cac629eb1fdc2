/*
 * Handles cache-service broadcasts by playing the track whose URI arrives in FROM_URI when
 * AUTOPLAY is set, and then always refreshing the activity's cache display.
 */
package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache broadcasts: a track downloaded or found in the cache with AUTOPLAY set is played,
 * and every broadcast refreshes the activity's cache marks. activity is set by the activity that
 * registers it.
 */
public class Audio68326AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio68326 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false) && activity.playlist != null) {
			// indexOfUri turns the URI into a playlist position, and isValidIndex guards the play
			// call, so a URI that is not in the playlist starts nothing.
			int trackIndex = activity.playlist.indexOfUri(intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI"));
			if (activity.playlist.isValidIndex(trackIndex))
				activity.playTrack(trackIndex);
		}
		// This runs for every broadcast, including those without AUTOPLAY or those that arrive
		// before any playlist exists.
		activity.refreshCache();
	}

}
