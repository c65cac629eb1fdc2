/*
 * The only mode; a null build mode means none, and Playlist.toJson then leaves the key out.
 */
package com.torvevio.morocco16;

/**
 * How a playlist built by a screen is kept up to date. AUTOMATIC lets the playlist manager expand
 * and save it again without the user asking; the expander carries it over to the new playlist.
 */
enum PlaylistBuildMode
{
	AUTOMATIC
}
