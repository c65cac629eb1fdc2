/*
 * Reads tags from an audio asset on a background thread and hands a TrackInfo to the listener on
 * the main thread. doInBackground reads the first descriptor with MediaMetadataRetriever. Any
 * failure yields TrackInfo.empty(). onPostExecute delivers the result unless the task was
 * cancelled.
 */
package com.torvevio.morocco16;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
  implements TrackInfoTask
{
  /**
   * Cleared on cancel, so a cancelled task delivers nothing.
   */
  private TrackInfoListener listener;

  public MetadataLoadTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected final void onCancelled()
  {
    this.listener = null;
  }

  /**
   * Only the first descriptor is read. A null first element skips the retriever and returns the
   * empty result.
   */
  private static TrackInfo readMetadata(AssetFileDescriptor[] descriptors) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    if (descriptors[0] != null)
      try
      {
        AssetFileDescriptor fd = descriptors[0];
        // The offset and length limit reading to this asset's slice of the underlying file.
        retriever.setDataSource(fd.getFileDescriptor(), fd
          .getStartOffset(), fd.getLength());

        // Title, artist (album artist as fallback), album, year, duration, genre
        return new TrackInfoBuilder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
          .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
          .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
          .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
          .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
          .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
          .build();
      } catch (IllegalArgumentException e) {
        // After either catch, control falls through to the empty result below.
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace(); } finally {
        // Released on every path, including after the successful return.
        // release() declares IOException since API 29.
        try {
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    return TrackInfo.empty();
  }

  @Override
  protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
    return readMetadata(params);
  }

  @Override
  protected final void onPostExecute(TrackInfo trackInfo) {
    // Both checks are needed: isCancelled covers a cancel racing with completion, and the null
    // check covers a listener cleared by onCancelled.
    if ((!isCancelled()) && (this.listener != null))
      this.listener.onTrackInfoLoaded(trackInfo);
  }
}
