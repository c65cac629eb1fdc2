/*
 * Reads one track's tags on a background thread with MediaMetadataRetriever and passes a TrackInfo
 * to the listener on the UI thread. The listener is the only shared state: onCancelled clears it
 * and onPostExecute checks both isCancelled and null before calling, so a cancelled task delivers
 * nothing. A failed read never reaches the listener as an exception; it arrives as
 * TrackInfo.empty().
 */
package com.torvevio.morocco16;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of a track that is not an asset, from a file path or an http(s) URL, off the UI
 * thread and hands them to the listener unless the task was cancelled.
 */
final class LocalTrackInfoTask extends AsyncTask<String, Void, TrackInfo>
		implements TrackInfoTask {
	private TrackInfoListener listener;

	LocalTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final void onCancelled() {
		// Dropping the listener keeps a late result from reaching it after cancel.
		this.listener = null;
	}

	/**
	 * Only the first URI is read. Any read failure yields TrackInfo.empty().
	 */
	@Override
	protected final TrackInfo doInBackground(String... uris) {
		// The retriever is released in the finally block on both paths, also after the return
		// inside try has computed its value.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A call with no arguments throws ArrayIndexOutOfBoundsException here, which the
			// RuntimeException catch turns into the empty result.
			String uri = uris[0];
			// The path form reads local files only; URLs need the form that takes headers.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(uri);
			}
			// Title, artist (album artist as fallback), album, year, duration, genre
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return new TrackInfoBuilder()
					.title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.artist(artist != null ? artist
							: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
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
	protected final void onPostExecute(TrackInfo trackInfo) {
		// A null listener passed to the constructor is skipped the same way as one cleared by
		// cancel.
		if (!isCancelled() && listener != null) {
			listener.onTrackInfoLoaded(trackInfo);
		}
	}
}
