/*
 * A single-method callback that receives the URI and its new state after each change.
 */
package com.torvevio.morocco16;

/**
 * Told by an AudioCacheMap whenever the state of one of its entries changes.
 */
interface AudioCacheListener {
	void onStatusChanged(String uri, CacheItemState status);
}
