/*
 * Walks the activity's playlist on a background thread and rewrites each entry's record in the
 * cache service. It clears complete flags unless storage is ready and the track is cached,
 * downloads queued remote items when online, and stops playing or streaming states on items the
 * player is not on. When the player service holds the same playlist, the current item's state is
 * then taken from the player as streaming, playing or paused. The activity field must be set
 * before execute. onPostExecute redraws the list only if something changed and the task was not
 * cancelled.
 */
package com.torvevio.morocco16;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache state of each playlist item in line with the player and
 * reports whether anything changed.
 */
final class Audio68326CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Read without a null check throughout doInBackground and onPostExecute, so it has to be
	 * assigned before the task starts.
	 */
	Audio68326 activity;

	@Override
	protected final Boolean doInBackground(Void... params) {
		// Set each time a flag or state is written, even when the value written is unchanged, so
		// the adapter is redrawn only after writes.
		boolean changed = false;
		if (this.activity.playlist != null && this.activity.audioCacheService != null) {
			// True when external storage is mounted. Only then can a complete entry keep its
			// flag, through isTrackCached.
			boolean skipHeadTailOnCellular = NetworkUtil.isStorageReady();
			// True with a network connection. Only then are queued entries downloaded.
			boolean preferAudioOnlyOnCellular = NetworkUtil.isOnline(this.activity);
			if (this.activity.audioService != null) {
				boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				// With a different playlist in the service, current is compared with
				// AudioItem.empty() rather than the service's item.
				AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = this.activity.playlist.size();
				int index = 0;
				// The cancel check runs before each item, so a cancelled task stops at the next
				// item and AsyncTask then calls onCancelled instead of onPostExecute.
				while (index < count && !isCancelled()) {
					AudioItem item = this.activity.playlist.getItem(index);
					if (item != null) {
						// The item's URI is the key for every cache-service call below.
						String cacheKey = item.getUri();
						boolean current = AudioItem.isSameItem(item, currentItem);
						if (this.activity.audioCacheService.isCached(cacheKey)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);

							if (cacheItem.isComplete()) {
								// Example: storage is ready but isTrackCached returns false, so
								// keepOnCellular is false and the complete flag is cleared.
								boolean keepOnCellular = skipHeadTailOnCellular && this.activity.isTrackCached(cacheKey);
								if (!keepOnCellular) {
									this.activity.audioCacheService.setComplete(cacheKey, false);
									changed = true;
								}
							}

							CacheItemState cacheItemState = cacheItem.getStatus();
							// Only QUEUED entries trigger a download, and only for downloadable
							// items whose kind is not local; the else-if means a queued entry
							// never reaches the stop check.
							if (preferAudioOnlyOnCellular && cacheItemState == CacheItemState.QUEUED) {
								if (item.isDownloadable() && !item.getKind().isLocal()) {
									this.activity.audioCacheService.download(item.getUri(), false, false);
								}
							} else if (cacheItemState == CacheItemState.PLAYING || cacheItemState == CacheItemState.STREAMING) {
								// A playing or streaming entry is set to STOPPED unless it is the
								// service's current item in the same playlist.
								boolean stopCachedPlayback = !samePlaylist || !current;
								if (stopCachedPlayback) {
									this.activity.audioCacheService.setStatus(cacheKey, CacheItemState.STOPPED);
									changed = true;
								}
							}
						}

						// Runs even when isCached was false for this key, so the current item gets
						// a state written whatever its cache record.
						if (samePlaylist && current) {
							boolean playing = this.activity.audioService.isPlaying();
							if (playing) {
								boolean streamRange = this.activity.audioService.isStreaming();
								if (streamRange) {
									this.activity.audioCacheService.setStatus(cacheKey, CacheItemState.STREAMING);
									changed = true;
								} else {
									this.activity.audioCacheService.setStatus(cacheKey, CacheItemState.PLAYING);
									changed = true;
								}
							} else {
								// When the player is neither playing nor paused, the entry's state
								// is left as it was.
								boolean paused = this.activity.audioService.isPaused();
								if (paused) {
									this.activity.audioCacheService.setStatus(cacheKey, CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
					index++;
				}
			} else {
				// Without the player only complete flags are cleared; states are left alone.
				int count = this.activity.playlist.size();
				int index = 0;
				while (index < count && !isCancelled()) {
					AudioItem item = this.activity.playlist.getItem(index);
					if (item != null) {
						String cacheKey = item.getUri();
						if (this.activity.audioCacheService.isCached(cacheKey)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);
							if (cacheItem.isComplete()) {
								boolean keepOnCellular = skipHeadTailOnCellular && this.activity.isTrackCached(cacheKey);
								if (!keepOnCellular) {
									this.activity.audioCacheService.setComplete(cacheKey, false);
									changed = true;
								}
							}
						}
					}
					index++;
				}
			}
		}

		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Boolean result) {
		// result is never null here because doInBackground always returns a Boolean.
		if (!isCancelled() && result.booleanValue()) {
			// The cast requires the list adapter to be a BaseAdapter; notifyDataSetChanged redraws
			// rows with the new cache states.
			BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
