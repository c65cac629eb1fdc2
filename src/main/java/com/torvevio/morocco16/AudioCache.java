/*
 * AudioCacheMap implements these operations and AudioCacheService forwards them. Screens and
 * AudioService can therefore read and update download state per track URI without knowing which
 * map is current. The listener set here hears of state changes.
 */
package com.torvevio.morocco16;

/**
 * The operations on the audio cache, keyed by the track URI. AudioCacheMap holds the entries;
 * AudioCacheService forwards each call to its current map.
 */
interface AudioCache {
	/** True when the cache holds an entry for the URI, whatever its state. */
	boolean isCached(String uri);

	/** True when the entry for the URI has a complete downloaded file. */
	boolean hasFile(String uri);

	/**
	 * In AudioCacheMap, a URI the cache does not hold reads as CacheItemState.NONE.
	 */
	CacheItemState getStatus(String uri);

	/** Path of the entry's file, or "" when there is none. */
	String getFilePath(String uri);

	/** Name of the entry's file without its folder, or "" when there is none. */
	String getFileName(String uri);

	/** Folder that holds the downloaded files. */
	String getDirectory();

	/** A path in the cache folder for a new download of the URI, one that no file has yet. */
	String createFilePath(String uri);

	// The setters add an entry for a URI the cache does not hold yet.
	void setStatus(String uri, CacheItemState status);

	void setComplete(String uri, boolean complete);

	void setFilePath(String uri, String path);

	void setProgress(String uri, int progress);

	/**
	 * Progress and state change together; in AudioCacheMap this happens under one lock.
	 */
	void setProgressStatus(String uri, int progress, CacheItemState status);

	/** A copy of the entry, or CacheItem.empty() for a URI the cache does not hold. */
	CacheItem getItem(String uri);

	void setListener(AudioCacheListener listener);
}
