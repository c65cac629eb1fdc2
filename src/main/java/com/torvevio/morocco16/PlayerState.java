/*
 * Renaming a constant changes the broadcast and makes saved playlists holding the old name fail in
 * Playlist.fromJson.
 */
package com.torvevio.morocco16;

/**
 * State of the player, sent by name() in the service's STATE_CHANGED broadcast and kept by the
 * playlist so its rows can show it. The names are part of that broadcast.
 */
enum PlayerState
{
	Stopped,
	Preparing,
	Playing,
	Paused
}
