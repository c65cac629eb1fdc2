/*
 * Runs on the IntentService worker thread, one request at a time. It checks the two extras, writes
 * the map to the name plus .tmp in the app's files folder, closes that file and renames it over
 * the real one. Any IOException along the way deletes the temporary file and reports ERROR.
 */
package com.torvevio.morocco16;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app file named by FILENAME, off the
 * main thread, and broadcasts SAVED or ERROR with that FILENAME. The map is first written to a
 * temporary file and then renamed, so a failed save leaves the earlier file as it was.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.morocco16.extra.AUDIO_CACHE");
		// A missing name or map is reported as ERROR and nothing is written.
		if (filename == null || filename.length() == 0 || cache == null) {
			broadcast("com.torvevio.morocco16.AudioCacheSaver.broadcast.ERROR", filename);
			return;
		}
		// getFileStreamPath uses the same folder as openFileInput, so AudioCacheLoader finds the
		// file under the same name.
		File file = getFileStreamPath(filename);
		File tempFile = getFileStreamPath(filename + ".tmp");
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
			cache.writeTo(out);
			// Closing before the rename flushes the buffered bytes, so the renamed file is
			// complete.
			out.close();
			// Set to null so the catch block does not close a stream that is already closed.
			out = null;
			// renameTo reports failure by returning false; it is turned into an IOException so it
			// takes the same cleanup path.
			if (!tempFile.renameTo(file)) {
				throw new IOException("Unable to rename " + tempFile + " to " + file);
			}
			broadcast("com.torvevio.morocco16.AudioCacheSaver.broadcast.SAVED", filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e2) {
				}
			}
			tempFile.delete();
			broadcast("com.torvevio.morocco16.AudioCacheSaver.broadcast.ERROR", filename);
		}
	}

	private void broadcast(String action, String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.morocco16.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
}
