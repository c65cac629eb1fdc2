/*
 * One callback, called at most once per load, reports a live stream's status to the screen.
 */
package com.torvevio.morocco16;

/**
 * Receives a live stream server's status read by LiveStreamLoader, on the UI thread. When the
 * status could not be read the result is the shared Metadata.empty(); nothing arrives after the
 * task was cancelled.
 */
interface StreamInfoListener {
	void onMetadataResult(Metadata metadata);
}
