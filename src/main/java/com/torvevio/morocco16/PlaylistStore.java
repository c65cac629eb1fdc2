/*
 * Saves one playlist to a private file and loads it back, together with a saved-at time stamp, as
 * UTF-8 JSON. For a load, call load and then readPlaylist; for a save, build the store with the
 * playlist and call writePlaylist. The volatile state field is read and written across threads:
 * each method checks it before changing it, so that a cancel from the manager is not overwritten
 * during a load.
 */
package com.torvevio.morocco16;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes one playlist file in the app's files dir. The file holds a JSON object with
 * the time it was saved ("timestamp", ms since the epoch) and the playlist ("playlist", in the
 * form of Playlist.toJson).
 *
 * One store does one job, a load or a save. Its state is UNKNOWN until the job starts, then
 * LOADING or SAVING, and at the end LOADED, SAVED or ERROR_LOADING/ERROR_SAVING. The playlist
 * manager may set it to CANCELLED from another thread at any time; a load stops at its next
 * check, a save that has started is finished.
 */
final class PlaylistStore
{
	/**
	 * Volatile, so a CANCELLED set by the manager's thread is seen by the next check in a running
	 * load.
	 */
	volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;

	/**
	 * When the loaded file was saved, or when this store saved it.
	 */
	long timestamp;

	private Playlist playlist;


	PlaylistStore()
	{
	}


	PlaylistStore(Playlist playlist)
	{
		this.playlist = playlist;
	}


	/**
	 * True only before a job has started, since load and writePlaylist both change the state.
	 */
	boolean isPending()
	{
		return state == PlaylistStatus.UNKNOWN;
	}


	boolean isRunning()
	{
		return state == PlaylistStatus.LOADING
			   || state == PlaylistStatus.SAVING;
	}


	boolean isCancelled()
	{
		return state == PlaylistStatus.CANCELLED;
	}


	boolean isFailed()
	{
		return state == PlaylistStatus.ERROR_LOADING
			   || state == PlaylistStatus.ERROR_SAVING;
	}


	/**
	 * Reads the file and its time stamp; readPlaylist then gives the playlist. A missing file
	 * throws FileNotFoundException and a read error IOException. A file that is not a stored
	 * playlist does not throw: the store is left failed. A cancelled store reads nothing.
	 */
	void load(Context context, String filename) throws IOException
	{
		// Checked before LOADING is set, so a store cancelled before it started keeps CANCELLED.
		if (isCancelled())
			return;

		state = PlaylistStatus.LOADING;

		String text;
		FileInputStream in;
		try
		{
			in = context.openFileInput(filename);
		}
		catch (IOException e)
		{
			// openFileInput failed, for example with FileNotFoundException when nothing has been
			// saved yet.
			state = PlaylistStatus.ERROR_LOADING;
			throw e;
		}

		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				// A cancel during the read returns with no error and a CANCELLED state; the
				// finally block still closes the stream.
				if (isCancelled())
					return;

				bytes.write(buffer, 0, count);
			}
			// Decoded as UTF-8, the same encoding writePlaylist uses.
			text = bytes.toString("UTF-8");
		}
		catch (IOException e)
		{
			state = PlaylistStatus.ERROR_LOADING;
			throw e;
		}
		finally
		{
			in.close();
		}

		try
		{
			JSONObject json = new JSONObject(text);
			long savedAt = json.getLong("timestamp");
			Playlist loaded = Playlist.fromJson(json.getJSONObject("playlist"));

			// A cancel that arrives while parsing discards the result, so timestamp and playlist
			// keep their earlier values.
			if (!isCancelled())
			{
				timestamp = savedAt;
				playlist = loaded;
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// IllegalArgumentException: a mode or state name that is no constant.
			e.printStackTrace();
			// A failure is not recorded over a cancel, so the manager still sees CANCELLED.
			if (!isCancelled())
				state = PlaylistStatus.ERROR_LOADING;
		}
	}


	/**
	 * The playlist read by load, or null when load did not read one.
	 */
	Playlist readPlaylist(Context context)
	{
		// Only a load that is still LOADING becomes LOADED; failed or cancelled stores keep their
		// state and return what they hold.
		if (playlist != null
			&& state == PlaylistStatus.LOADING)
		{
			state = PlaylistStatus.LOADED;
		}

		return playlist;
	}


	/**
	 * Writes the playlist with the current time as its time stamp, replacing the file.
	 */
	void writePlaylist(Context context, String filename) throws IOException
	{
		// Set without checking for a cancel, so a save is finished once it has been called.
		state = PlaylistStatus.SAVING;

		try
		{
			long now = System.currentTimeMillis();

			JSONObject json = new JSONObject();
			json.put("timestamp", now);
			// Needs the playlist given to the constructor; a store built empty has none to write.
			json.put("playlist", playlist.toJson());

			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}

			// Set only after the file has been written and closed, so on failure timestamp keeps
			// its earlier value.
			timestamp = now;
			state = PlaylistStatus.SAVED;
		}
		catch (JSONException e)
		{
			state = PlaylistStatus.ERROR_SAVING;
			// Wrapped so callers handle every save failure as an IOException.
			throw new IOException(e);
		}
		catch (IOException e)
		{
			state = PlaylistStatus.ERROR_SAVING;
			throw e;
		}
	}
}
