/*
 * A single way of reaching a track, so the only ordinal passed is 0.
 */
package com.torvevio.morocco16;

/**
 * How the player reaches a track; the screens ask for it in PodcastPreferences and pass its
 * ordinal as PLAYER_TYPE.
 */
enum PlayerType
{
	STREAM
}
