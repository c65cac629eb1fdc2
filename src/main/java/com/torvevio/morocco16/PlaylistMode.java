/*
 * Only the constant names matter outside this enum: stored settings hold name(), so renaming a
 * constant makes earlier stored values unreadable.
 */
package com.torvevio.morocco16;

/**
 * Order in which a playlist is played: as listed, or in the playlist's shuffle order. Screens
 * store it by name() under PLAYLIST_MODE.
 */
enum PlaylistMode
{
	SEQUENTIAL,
	SHUFFLE
}
