/*
 * Runs one status request as an AsyncTask. doInBackground builds the status URL from the stream
 * URI, reads the page and parses it into Metadata, and onPostExecute passes that to the listener
 * on the main thread. Cancelling drops the listener and also stops the read loop, so a cancelled
 * task delivers nothing.
 */
package com.torvevio.morocco16;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/**
 * Reads a live stream server's status off the UI thread and hands it to the listener unless the
 * task was cancelled. The status is the SHOUTcast (v1) status page /7.html of the stream's server,
 * whose body is one line of seven comma-separated values, e.g.
 * "&lt;body&gt;2,1,5,32,1,128,Artist - Song&lt;/body&gt;" (see Metadata for their order).
 */
final class LiveStreamLoader extends AsyncTask<String, Void, Metadata>
		implements TrackInfoTask {
	/**
	 * Resolved against the stream URI, so only its scheme, host and port are kept and its path is
	 * replaced.
	 */
	private static final String STATUS_PATH = "/7.html";

	private StreamInfoListener listener;

	LiveStreamLoader(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final void onCancelled() {
		// Dropping the listener keeps a late result from reaching it after cancel.
		this.listener = null;
	}

	/**
	 * Only the first URI is read: the status page is asked of the same host and port. Any failure
	 * (no server, an error reply, a page that is not a status line) yields Metadata.empty().
	 */
	@Override
	protected final Metadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			// A URI that is not a valid URL throws MalformedURLException, an IOException, and the
			// result is Metadata.empty().
			URL statusUrl = new URL(new URL(uris[0]), STATUS_PATH);
			connection = (HttpURLConnection)statusUrl.openConnection();
			// A SHOUTcast server gives the status page only to browsers and the stream to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return Metadata.empty();
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				// A cancel stops reading between buffers. The partial page is still parsed, but a
				// cancelled AsyncTask gets onCancelled rather than onPostExecute.
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					page.write(buffer, 0, n);
				}
				// Decoded as UTF-8 whatever charset the server declares.
				return parseStatus(page.toString("UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return Metadata.empty();
	}

	/**
	 * Takes the text between &lt;body&gt; and &lt;/body&gt; and splits it at the first six commas,
	 * so a song title may hold commas.
	 */
	private static Metadata parseStatus(String page) {
		int start = page.indexOf("<body>");
		// Searched after start, so a "</body>" that comes before "<body>" is not used.
		int end = page.indexOf("</body>", start + 1);
		if (start < 0 || end < 0) {
			return Metadata.empty();
		}
		// Example: "2,1,5,32,1,128,Artist - Song, Live" gives six numbers and "Artist - Song,
		// Live". Fewer than seven fields give Metadata.empty().
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		if (values.length < 7) {
			return Metadata.empty();
		}
		// Any of the first six fields that is not an integer after trimming, e.g. an empty one,
		// makes the whole result Metadata.empty().
		try {
			return new Metadata(
					Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[5].trim()),
					values[6].trim());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return Metadata.empty();
		}
	}

	@Override
	protected final void onPostExecute(Metadata metadata) {
		// The listener is null only after onCancelled; both checks keep a cancelled task silent.
		if (!isCancelled() && listener != null) {
			listener.onMetadataResult(metadata);
		}
	}
}
