package com.torvevio.morocco16;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads tag metadata off the UI thread and hands it to the listener unless the task was cancelled.
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
  implements TrackInfoTask
{
  private TrackInfoListener listener;

  public MetadataLoadTask(TrackInfoListener a_taskListener)
  {
    this.listener = a_taskListener;
  }

  @Override
  protected final void onCancelled()
  {
    // Dropping the listener keeps a late result from reaching it after cancel.
    this.listener = null;
  }

  /**
   * Only the first descriptor is read. A null first entry or any read failure yields
   * TrackInfo.empty().
   */
  private static TrackInfo readMetadata(AssetFileDescriptor[] a_fdArray) {
    MediaMetadataRetriever o_metaRetriever = new MediaMetadataRetriever();
    if (a_fdArray[0] != null)
      try
      {
        AssetFileDescriptor o_fd = a_fdArray[0];
        // Offset and length limit reading to the asset's range within the underlying file.
        o_metaRetriever.setDataSource(o_fd.getFileDescriptor(), o_fd
          .getStartOffset(), o_fd.getLength());

        // Title, artist (album artist as fallback), album, year, duration, genre
        return new MetadataBuilder().title(o_metaRetriever.extractMetadata(7))
          .artist(o_metaRetriever.extractMetadata(2) != null ? o_metaRetriever.extractMetadata(2) : o_metaRetriever.extractMetadata(13))
          .album(o_metaRetriever.extractMetadata(1))
          .year(o_metaRetriever.extractMetadata(8))
          .duration(o_metaRetriever.extractMetadata(9))
          .genre(o_metaRetriever.extractMetadata(6))
          .build();
      } catch (IllegalArgumentException o_e) {
        o_e.printStackTrace();
      } catch (RuntimeException o_e) {
        o_e.printStackTrace(); } finally {
        // Released on every path, including after the successful return.
        // release() declares IOException since API 29.
        try {
          o_metaRetriever.release();
        } catch (IOException o_e) {
          o_e.printStackTrace();
        }
      }
    return TrackInfo.empty();
  }

  @Override
  protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
    return readMetadata(params);
  }

  @Override
  protected final void onPostExecute(TrackInfo a_trackInfo) {
    // Both checks are needed: the listener is also null when none was supplied.
    if ((!isCancelled()) && (this.listener != null))
      this.listener.onTrackInfoLoaded(a_trackInfo);
  }
}
