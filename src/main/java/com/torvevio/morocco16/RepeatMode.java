/*
 * Only the constant names matter outside this enum: stored settings hold name(), so renaming a
 * constant makes earlier stored values unreadable.
 */
package com.torvevio.morocco16;

/**
 * What happens at the end of a track: stop after the last track, play the same track again, or
 * start over after the last track. Screens store it by name() under REPEAT_MODE.
 */
enum RepeatMode
{
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
