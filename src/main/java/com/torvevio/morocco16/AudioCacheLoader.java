/*
 * Handles one request at a time on the IntentService worker thread. It opens the named file in the
 * app's private storage, hands the stream to AudioCacheMap.readFrom and closes it whatever
 * happened. The loaded map travels back inside the broadcast as a Parcelable.
 */
package com.torvevio.morocco16;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap stored in the app file named by FILENAME, off the main thread, and
 * broadcasts LOADED with the map in AUDIO_CACHE, or ERROR; both carry the FILENAME. A file that
 * does not exist yet loads as an empty map, so a screen's first switch to its own cache file
 * starts it with an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.torvevio.morocco16.extra.FILENAME");
		// A null or empty name is reported as ERROR, and the ERROR broadcast carries that same
		// name.
		if (filename == null || filename.length() == 0) {
			broadcastError(filename);
			return;
		}
		AudioCacheMap cache;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			cache = AudioCacheMap.readFrom(in);
		}
		catch (FileNotFoundException e) {
			// This catch comes before the general IOException because FileNotFoundException is a
			// subclass; in the other order, a first run would be reported as ERROR.
			cache = new AudioCacheMap();
		}
		catch (IOException e) {
			// Unknown versions, unknown states and truncated files all end here; a short file
			// fails with an EOFException from readFrom.
			e.printStackTrace();
			broadcastError(filename);
			return;
		}
		finally {
			// If openFileInput threw, in is still null and there is nothing to close.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torvevio.morocco16.AudioCacheLoader.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.torvevio.morocco16.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torvevio.morocco16.AudioCacheLoader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torvevio.morocco16.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
}
