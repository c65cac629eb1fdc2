/*
 * Lists the lifecycle states of a cache entry, from no entry, through queued, downloading and the
 * download outcomes, to the playback states.
 */
package com.torvevio.morocco16;

/**
 * State of one entry of the audio cache. The download states come from AudioCacheService and its
 * FileDownloader; the playback states are set by the screens' cache refresh tasks. The name of a
 * constant travels in the STATUS extra of the AudioCache STATUS_CHANGE broadcast.
 */
enum CacheItemState {
	/** No entry for the URI. */
	NONE,
	/** Nothing is going on with the entry. */
	READY,
	/** A download was asked for and has not started yet. */
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
