/*
 * A two-value flag passed to Playlist.advance; this screen's next button passes MANUAL when the
 * service is on another list.
 */
package com.torvevio.morocco16;

/**
 * Why the playlist moves on: the user asked for the next track (MANUAL), or the current track
 * ended (AUTOMATIC). Only an automatic advance obeys RepeatMode.ONE_TRACK and stops after the
 * last track when repeat is off.
 */
enum AdvanceMode
{
	MANUAL,
	AUTOMATIC
}
