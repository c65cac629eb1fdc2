/*
 * Lets a screen hold whichever loader is running under one type and stop it without knowing which
 * loader it is.
 */
package com.torvevio.morocco16;

/**
 * A running track info load, kept by a screen so that cancelling the progress dialog or destroying
 * the screen can stop it. The loaders (MetadataLoadTask for asset tags, LocalTrackInfoTask for a
 * file's or URL's tags, LiveStreamLoader for a live stream's status) are AsyncTasks, whose
 * cancel(boolean) fulfils this.
 */
interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
