/*
 * Brings each playlist entry's cache record in line with storage, network and the playback service
 * on a background thread, then refreshes the list adapter on the UI thread if anything changed.
 * doInBackground marks completed entries incomplete when storage is not ready or the file check
 * fails, starts downloads for queued entries while online, and sets playing, streaming or paused
 * states from the service's current item. The audio field must be set before the task runs, and
 * the Boolean that doInBackground returns decides whether onPostExecute refreshes the list.
 */
package com.torvevio.morocco16;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
   /**
    * Must be assigned before execution, because doInBackground dereferences it without a null
    * check.
    */
   Audio68318 audio;

   /**
    * Returns true only if at least one setComplete or setStatus call was made; a null playlist or
    * cache service returns false with no work done.
    */
   protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if(this.audio.playlist != null && this.audio.audioCacheService != null) {
         boolean storageReady = NetworkUtil.isStorageReady();
         boolean online = NetworkUtil.isOnline(this.audio);
         if(this.audio.audioService != null) {
            boolean isCurrentPlaylist;
            if(this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist())) {
               isCurrentPlaylist = true;
            } else {
               isCurrentPlaylist = false;
            }

            // When the service is playing a different playlist, an empty item is compared against
            // each entry instead of the service's current item.
            AudioItem currentItem = isCurrentPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();

            int count = this.audio.playlist.size();

            // Cancellation stops the loop early; any changes already made stay, but onPostExecute
            // then skips the refresh.
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.audio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  boolean isCurrentItem;
                  if(AudioItem.isSameItem(item, currentItem)) {
                     isCurrentItem = true;
                  } else {
                     isCurrentItem = false;
                  }

                  if(this.audio.audioCacheService.isCached(url)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
                     // a completed entry whose file is no longer available is marked incomplete
                     if(cacheItem.isComplete() && (!storageReady || !Audio68318.isCached(this.audio, url))) {
                        this.audio.audioCacheService.setComplete(url, false);
                        changed = true;
                     }

                     CacheItemState status = cacheItem.getStatus();
                     // A queued entry is downloaded only while online, and only if the item is
                     // downloadable and its kind is not local.
                     if(online && status == CacheItemState.QUEUED) {
                        if(item.isDownloadable() && !item.getKind().isLocal()) {
                           this.audio.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((status == CacheItemState.PLAYING || status == CacheItemState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                        // An entry still marked playing or streaming that is not the service's
                        // current item in the current playlist is reset to stopped.
                        this.audio.audioCacheService.setStatus(url, CacheItemState.STOPPED);
                        changed = true;
                     }
                  }

                  // Runs even when the url had no cache entry; a service that is neither playing
                  // nor paused leaves the status unchanged.
                  if(isCurrentPlaylist && isCurrentItem) {
                     if(this.audio.audioService.isPlaying()) {
                        if(this.audio.audioService.isStreaming()) {
                           this.audio.audioCacheService.setStatus(url, CacheItemState.STREAMING);
                           changed = true;
                        } else {
                           this.audio.audioCacheService.setStatus(url, CacheItemState.PLAYING);
                           changed = true;
                        }
                     } else if(this.audio.audioService.isPaused()) {
                        this.audio.audioCacheService.setStatus(url, CacheItemState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no playback service, only the completeness check runs and no status is changed.
            int count = this.audio.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.audio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  if(this.audio.audioCacheService.isCached(url) && this.audio.audioCacheService.getItem(url).isComplete() && (!storageReady || !Audio68318.isCached(this.audio, url))) {
                     this.audio.audioCacheService.setComplete(url, false);
                     changed = true;
                  }
               }
            }
         }
      }

      return new Boolean(changed);
   }

   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object result) {
      // doInBackground returns a Boolean on every path, which this cast relies on.
      if(!this.isCancelled() && ((Boolean)result).booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
