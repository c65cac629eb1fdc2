/*
 * Seeds the podcast preferences file with the stream player type the first time a screen is
 * created, and keeps any value already there.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Called at the end of each screen's onCreate. It writes the default player settings the first
 * time any screen is created, so the preferences file always holds the value PodcastPreferences
 * reads.
 */
final class ActivityBootstrap {

	private ActivityBootstrap() {
	}

	static void initialize(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(
				PodcastPreferences.PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		// Checked with contains, so a value the user chose is never overwritten; commit writes
		// synchronously, before onCreate returns.
		if (!preferences.contains(PodcastPreferences.KEY_PLAYER_TYPE)) {
			preferences.edit()
					.putString(PodcastPreferences.KEY_PLAYER_TYPE, PlayerType.STREAM.name())
					.commit();
		}
	}
}
