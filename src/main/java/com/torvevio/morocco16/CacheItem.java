/*
 * Holds one URI's cache fields as plain package-private fields. The copy constructor gives a
 * field-by-field duplicate, and empty() gives the default entry.
 */
package com.torvevio.morocco16;

/**
 * One entry of the audio cache: where the downloaded file of a URI is kept, whether that file is
 * complete, the entry's state and the stored playback position (progress, in milliseconds).
 * AudioCacheMap owns the entries and hands out copies, so a CacheItem read by a caller does not
 * change under it.
 */
final class CacheItem {
	String filePath;
	boolean complete;
	CacheItemState status;
	int progress;

	CacheItem() {
		this.filePath = "";
		this.complete = false;
		this.status = CacheItemState.NONE;
		this.progress = 0;
	}

	/**
	 * Copies all four fields. filePath is a String and status an enum, so the copy shares nothing
	 * that can change.
	 */
	CacheItem(CacheItem other) {
		this.filePath = other.filePath;
		this.complete = other.complete;
		this.status = other.status;
		this.progress = other.progress;
	}

	/**
	 * A new entry with no file, not complete, in state NONE; what is returned for a URI the cache
	 * does not hold.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItemState getStatus() {
		return status;
	}

	/**
	 * True once the whole file has been downloaded to filePath.
	 */
	boolean isComplete() {
		return complete;
	}
}
