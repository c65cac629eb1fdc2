/*
 * Reads the player type from the same preferences file that the screens use, so both see one
 * stored value.
 */
package com.torvevio.morocco16;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept with the screens' other settings, in the shared preferences file
 * com.torvevio.morocco16.AudioActivity.
 */
final class PodcastPreferences {
	static final String PREFERENCES_NAME = "com.torvevio.morocco16.AudioActivity";
	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored. As with the screens' modes, an unknown
	 * stored name throws IllegalArgumentException.
	 */
	static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		// The default is given by name and goes through valueOf like a stored value, so both paths
		// yield a PlayerType constant.
		return PlayerType.valueOf(
				preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
