/*
 * Queues downloads on one worker thread. onStartCommand records each URI in pending and submits a
 * job; the job downloads and broadcasts the outcome, then posts back to the main thread to drop
 * the URI and stop the service once nothing is pending. Cancelling works through a shared set that
 * the worker polls before connecting and between reads. With a single thread, requests run one at
 * a time in arrival order.
 */
package com.torvevio.morocco16;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file over HTTP to a local path, one request after the other on a worker thread.
 * A request carries FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY, OVERWRITE and
 * UNACCEPTABLE_MIME_TYPES; the CANCEL action with a FROM_URI stops that download, queued or
 * running. Each request ends in one FileDownloader broadcast: DOWNLOADED, CANCELLED or ERROR
 * (with ERROR_MESSAGE), all with FROM_URI and TO_PATH; DOWNLOADING is sent once the server has
 * answered and the body is being read. The body is written to TO_PATH + ".part" and renamed when
 * complete, so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends Service {
	/**
	 * Milliseconds allowed to open the connection; a timeout raises an IOException that is
	 * reported as ERROR.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	/**
	 * Milliseconds a single read may block before the download ends as ERROR.
	 */
	private static final int READ_TIMEOUT = 30000;

	private final Handler handler = new Handler();
	private ExecutorService executor;

	/** URIs queued or being downloaded; written on the main thread only. */
	private final ArrayList<String> pending = new ArrayList<String>();

	/** URIs whose download was cancelled; read by the worker thread. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		// shutdownNow drops the queued jobs, which then send no broadcast, and interrupts the
		// running one, whose read loop checks the interrupt flag.
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopIfIdle();
			return START_NOT_STICKY;
		}
		final String fromUri = intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI");
		if ("com.torvevio.morocco16.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A cancel for a URI that is not pending is ignored, so it cannot stop a later request
			// for the same URI.
			if (fromUri != null && pending.contains(fromUri)) {
				cancelled.add(fromUri);
			}
			stopIfIdle();
			return START_NOT_STICKY;
		}
		final String toPath = intent.getStringExtra("com.torvevio.morocco16.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.torvevio.morocco16.extra.ACCEPT_HEADER");
		final boolean autoplay = intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false);
		final boolean overwrite = intent.getBooleanExtra("com.torvevio.morocco16.extra.OVERWRITE", false);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torvevio.morocco16.extra.UNACCEPTABLE_MIME_TYPES");
		// A URI already queued or downloading is that same download: the screens' cache refresh
		// asks again for every entry still QUEUED.
		if (pending.contains(fromUri)) {
			// Returns without stopIfIdle, since the earlier request for this URI keeps the service
			// busy.
			return START_NOT_STICKY;
		}
		pending.add(fromUri);
		// A new request for the URI replaces a cancel that was meant for an earlier one.
		cancelled.remove(fromUri);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(fromUri, toPath, accept, autoplay, overwrite, unacceptable);
				// The bookkeeping goes back to the main thread, because pending is a plain
				// ArrayList used only there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Removed only after download returns, so a cancel that arrives meanwhile
						// still finds the URI pending.
						pending.remove(fromUri);
						stopIfIdle();
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		if (pending.isEmpty()) {
			stopSelf();
		}
	}

	/**
	 * Runs on the worker thread and sends the broadcast that ends the request.
	 */
	private void download(String fromUri, String toPath, String accept, boolean autoplay,
			boolean overwrite, ArrayList<String> unacceptable) {
		// A cancel that came in while the job was queued ends it here, before any connection.
		// remove also consumes that cancel.
		if (cancelled.remove(fromUri)) {
			broadcast("com.torvevio.morocco16.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
			return;
		}
		File target = new File(toPath);
		// Without OVERWRITE an existing file is kept and the request ends as ERROR.
		if (target.exists() && !overwrite) {
			broadcastError(fromUri, toPath, "File already exists: " + toPath);
			return;
		}
		// Data goes to a sibling file, e.g. a.mp3.part next to a.mp3, and replaces the target only
		// once the whole body is read.
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int responseCode = connection.getResponseCode();
			// Any status outside 200–299, e.g. 404, ends as ERROR with the code and reason phrase.
			if (responseCode < 200 || responseCode >= 300) {
				broadcastError(fromUri, toPath, "HTTP " + responseCode + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptable != null) {
				// Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg",
				// ignoring case.
				String mimeType = contentType.split(";")[0].trim();
				for (String type : unacceptable) {
					if (type.equalsIgnoreCase(mimeType)) {
						broadcastError(fromUri, toPath, "Unacceptable content type " + mimeType);
						return;
					}
				}
			}
			broadcast("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath);
			File directory = partFile.getParentFile();
			if (directory != null) {
				// The result is ignored; a directory that cannot be made shows up as an
				// IOException from FileOutputStream.
				directory.mkdirs();
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked once per buffer of up to 8192 bytes, so a cancel takes effect at the
				// next read and the partial file is deleted.
				if (cancelled.remove(fromUri) || Thread.currentThread().isInterrupted()) {
					out.close();
					out = null;
					partFile.delete();
					broadcast("com.torvevio.morocco16.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
					return;
				}
				out.write(buffer, 0, count);
			}
			out.close();
			out = null;
			// With OVERWRITE the old file is removed first, so renameTo does not meet an existing
			// target.
			if (overwrite) {
				target.delete();
			}
			if (!partFile.renameTo(target)) {
				partFile.delete();
				broadcastError(fromUri, toPath, "Unable to write " + toPath);
				return;
			}
			// Built here rather than through broadcast(), because only DOWNLOADED also carries
			// AUTOPLAY.
			Intent intent = new Intent();
			intent.setAction("com.torvevio.morocco16.FileDownloader.broadcast.DOWNLOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", fromUri);
			intent.putExtra("com.torvevio.morocco16.extra.TO_PATH", toPath);
			intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", autoplay);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			// Closes the stream so the .part file can be deleted; a second failure while closing
			// is ignored.
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e2) {
				}
				out = null;
			}
			partFile.delete();
			String message = e.getMessage();
			// Some IOExceptions have no message; the exception's toString is sent instead.
			broadcastError(fromUri, toPath, (message != null) ? message : e.toString());
		}
		finally {
			// Runs on every path, the early returns included, so the stream and the connection are
			// always released.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(String action, String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.morocco16.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String toPath, String message) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.morocco16.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.morocco16.extra.TO_PATH", toPath);
		intent.putExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
