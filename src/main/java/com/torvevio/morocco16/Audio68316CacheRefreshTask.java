/*
 * Reconciles each playlist entry's cache record with the files on storage and with the playback
 * service's current state, then redraws the player's list if anything changed. The task reads and
 * writes the player's playlist, cacheService and audioService fields from a background thread, so
 * player must be assigned before execute is called, since it is used without a null check. Storage
 * readiness and network state are read once, then each item is checked by its URI key. The Boolean
 * returned from doInBackground is handed to onPostExecute on the main thread, which alone touches
 * the adapter.
 */
package com.torvevio.morocco16;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Custom task responsible for ensuring that the cache
 * is maintained efficiently to reflect the current
 * state of the underlying playlist
 */
final class Audio68316CacheRefreshTask extends AsyncTask <Object, Object, Object> {
    
    //instance fields
    /**
     * Reference to the activity whose playlist is refreshed
     */
    Audio68316 player;
    
    /**
     * Runs off the main thread and reads player fields directly; returns true only if at least one
     * entry was marked incomplete or had its state changed, which decides whether the list is
     * redrawn.
     */
    @Override //AsyncTask
    protected final Object doInBackground(Object... params) {
        //ensure underlying utilities and components are present
        if (player.playlist == null || player.cacheService == null) {
            // Without a playlist or cache service there is nothing to reconcile, so the list is
            // left as is.
            return new Boolean(false);
        }
        // The flag starts false and only ever moves to true, so a single change anywhere in the
        // pass is enough to redraw the whole list.
        boolean providedAtLeastOneRefresh = false;
        //variables
        final boolean hardCacheEnabled = NetworkUtil.isStorageReady();
        // Storage and network are sampled once per pass, so a change made during the pass applies
        // from the next run.
        final boolean prefetchEnabled = NetworkUtil.isOnline(player);
        //iterate through playlist to ensure individual entities conform
        // to the rules of this specific implementation
        if (player.audioService != null) {
            //AudioService available
            Playlist serviceReference = player.audioService.getPlaylist();
            // An item only counts as current when the service plays this same playlist; otherwise
            // nowPlaying is the empty item and no entry is current.
            boolean playlistStillVisible = player.playlist.isSamePlaylist(serviceReference);
            //the current playing entity
            AudioItem nowPlaying = (playlistStillVisible) ? player.audioService.getCurrentItem() : AudioItem.empty();
            //retrieve number of items in underlying playlist
            final int count = player.playlist.size();
            //iterate through data source
            for (int index = 0; index < count; index++) {
                //break out of the loop if task was cancelled
                if (this.isCancelled()) {
                    // Cancellation is checked once per item, so a cancelled pass may leave later
                    // entries unprocessed.
                    break;
                }
                //validate existence of object
                AudioItem tempItem = player.playlist.getItem(index);
                // Null slots in the playlist are skipped without touching the cache or the flag; a
                // playlist holding only nulls returns false.
                if (tempItem == null) {
                    continue;
                }
                //assign key to item
                final String cacheKey = tempItem.getUri();
                //current item evaluation per iteration
                final boolean isCurrent = AudioItem.isSameItem(tempItem, nowPlaying);
                //obtain reference to cache; if entry exists
                if (player.cacheService.isCached(cacheKey)) {
                    //entry available
                    final CacheItem entryAvailable = player.cacheService.getItem(cacheKey);
                    //a complete entry whose file is no longer available is marked incomplete
                    if (entryAvailable.isComplete() && !(hardCacheEnabled && player.isCached(cacheKey))) {
                        // When storage is not ready, hardCacheEnabled is false and every complete
                        // entry is demoted, whether or not its file exists. With storage ready,
                        // only entries the player no longer reports as cached are demoted.
                        player.cacheService.setComplete(cacheKey, false);
                        // Setting the flag here still lets the same item go on to the queued or
                        // playing checks below in this pass.
                        providedAtLeastOneRefresh = true;
                    }
                    //fetch current state
                    final CacheItemState state = entryAvailable.getStatus();
                    //do not interfere with entities if prefetching enabled
                    if (prefetchEnabled && state == CacheItemState.QUEUED) {
                        //prefetchEnabled takes precedence
                        if (tempItem.isDownloadable()) {
                            // Queued entries go to the service only when online and the item is
                            // downloadable and not local; this does not count as a refresh.
                            if (!tempItem.getKind().isLocal()) {
                                //tell service to cache entity
                                player.cacheService.download(tempItem.getUri(), false, false);
                            }
                        }
                    } else if ((state == CacheItemState.PLAYING ||
                            state == CacheItemState.STREAMING) &&
                            (!playlistStillVisible || !isCurrent)) {
                        //entry marked as playing but it is not the current item
                        player.cacheService.setStatus(cacheKey, CacheItemState.STOPPED);
                        // An entry still marked playing or streaming is stopped once it is not the
                        // current item, so only the current item keeps a playback state.
                        providedAtLeastOneRefresh = true;
                    }
                }//cache item exists
                //following behavior independent of key and value existence
                if (playlistStillVisible && isCurrent) {
                    //set playback state to current
                    if (player.audioService.isPlaying()) {
                        // The current item's state is set even without an existing cache entry; a
                        // service neither playing nor paused leaves it unchanged.
                        if (player.audioService.isStreaming()) {
                            // Streaming is tested inside the playing branch, so a service that is
                            // playing and streaming records STREAMING rather than PLAYING.
                            player.cacheService.setStatus(cacheKey, CacheItemState.STREAMING);
                            // The status is written and the flag set without comparing against the
                            // stored state. While something is playing, every pass therefore
                            // returns true and redraws the list.
                            providedAtLeastOneRefresh = true;
                        } else {
                            // Reached when the service is playing but not streaming, as for a
                            // fully cached or local item.
                            player.cacheService.setStatus(cacheKey, CacheItemState.PLAYING);
                            providedAtLeastOneRefresh = true;
                        }
                    } else if (player.audioService.isPaused()) {
                        // Checked only after isPlaying is false, so a service reporting both
                        // playing and paused is recorded as playing or streaming.
                        player.cacheService.setStatus(cacheKey, CacheItemState.PAUSED);
                        // As with the playing states, the flag is set even when the entry was
                        // already paused.
                        providedAtLeastOneRefresh = true;
                    }
                }
            }//iteration for loop
        } else {
            //AudioService not available
            //could not compare by reference; compare by key only
            //retrieve number of items in underlying playlist
            final int count = player.playlist.size();
            // Without the service nothing is known about playback, so this pass only marks
            // complete entries whose file is gone as incomplete.
            for (int index = 0; index < count; index++) {
                //break out of the loop if task was cancelled
                if (this.isCancelled()) {
                    break;
                }
                //validate existence of object
                AudioItem tempItem = player.playlist.getItem(index);
                // Nulls are skipped here as in the service branch, so a playlist of nulls again
                // yields false.
                if (tempItem == null) {
                    continue;
                }
                //obtain key from item
                final String cacheKey = tempItem.getUri();
                //obtain reference to cache if any
                if (player.cacheService.isCached(cacheKey)) {
                    //entry available
                    final CacheItem entryAvailable = player.cacheService.getItem(cacheKey);
                    //a complete entry whose file is no longer available is marked incomplete
                    if (entryAvailable.isComplete() && !(hardCacheEnabled && player.isCached(cacheKey))) {
                        // This uses the same demotion rule as the service branch, so a missing
                        // file is marked incomplete whether or not the service is bound.
                        player.cacheService.setComplete(cacheKey, false);
                        providedAtLeastOneRefresh = true;
                    }
                }//cache entry exists
            }//iteration for loop
        }
        // The result is always a Boolean, so the cast and unboxing in onPostExecute cannot fail on
        // a value from this method.
        return new Boolean(providedAtLeastOneRefresh);
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute after cancellation. Changes already written to
     * the cache service stay, but the list is not redrawn for that pass.
     */
    @Override //AsyncTask
    protected final void onCancelled() {
        // No cleanup is needed because the task holds no resources of its own beyond the player
        // reference.
        return;
    }
    
    /**
     * A false result means nothing changed, so the adapter is not notified and the list is not
     * redrawn.
     */
    @Override //AsyncTask
    protected final void onPostExecute(Object result) {
        //variables
        final Boolean isValid = (Boolean) result;
        //check if task was cancelled or nothing changed
        if (this.isCancelled() || !isValid) {
            // The isCancelled check also covers a cancel that arrives after doInBackground has
            // returned but before this method runs.
            return;
        }
        //refresh the list to reflect the changes
        final BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
        // getListAdapter may return no adapter, for example before one is set. The cache changes
        // then stay in the service and show up the next time the list is drawn.
        if (adapter != null) {
            //allow underlying data source to reflect latest changes
            adapter.notifyDataSetChanged();
        }
    }

}
