/*
 * Callback through which a track info load hands the tags it read back to a screen.
 */
package com.torvevio.morocco16;

/**
 * Receives the tags read by MetadataLoadTask or LocalTrackInfoTask, on the UI thread. A failed read
 * gives TrackInfo.empty(); nothing arrives after the task was cancelled.
 */
interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
