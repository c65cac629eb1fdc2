/*
 * Collects tracks from parallel string arrays, fetching and parsing any playlist entries over
 * HTTP, and turns them with the chosen modes into a Playlist. Calls go in order: the setters, then
 * setTracks or addTracks, more than once if needed, then build. state and connection are volatile
 * so cancel on another thread can mark the job and cut the fetch under way, and each later step
 * checks isCancelled first. A failed fetch sets ERROR_EXPANDING, after which addTracks adds
 * nothing and build gives null.
 */
package com.torvevio.morocco16;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist from a screen's track arrays: files, titles, descriptions and track types,
 * one track per index. The track type says what the file is:
 *
 *   "stream"           a live stream URL
 *   "playlist"         the URL of an M3U or PLS file whose entries are audio files
 *   "stream_playlist"  the URL of an M3U or PLS file whose entries are live streams
 *   anything else      an audio file ("audio"): an asset name, an http(s) URL or a local file
 *
 * A playlist track is expanded: its file is fetched over HTTP and its entries take its place
 * (PlaylistParser). This blocks, so only the playlist manager's worker adds such tracks; a screen
 * builds in place only when Playlist.hasExpandableTracks is false. When a playlist track cannot
 * be fetched or read, build gives null.
 *
 * The expander is a job the playlist manager can cancel from another thread: UNKNOWN until
 * tracks are added, EXPANDING while they are, then EXPANDED, ERROR_EXPANDING or CANCELLED.
 */
final class PlaylistExpander
{
	static final String TYPE_STREAM = "stream";
	static final String TYPE_PLAYLIST = "playlist";
	static final String TYPE_STREAM_PLAYLIST = "stream_playlist";

	/**
	 * Applied to connecting and to reading alike, so a stalled server can hold each phase for up
	 * to 15 seconds.
	 */
	private static final int TIMEOUT_MILLISECS = 15000;

	/**
	 * Written by the worker and by cancel from another thread; volatile makes each write seen by
	 * the other.
	 */
	private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;
	/**
	 * Set only while fetchEntries runs, so cancel has a connection to cut.
	 */
	private volatile HttpURLConnection connection;

	private String id;
	private String name;
	private PlaylistBuildMode buildMode;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String ownerClassName;
	private final List<AudioItem> items = new ArrayList<AudioItem>();


	/**
	 * For a screen building its own playlist; the screen is its owner until setOwnerClassName.
	 */
	PlaylistExpander(Context context)
	{
		// No id is set here, so build uses the name as the id.
		ownerClassName = context.getClass().getName();
	}


	/**
	 * For the playlist manager, expanding the playlist with this id and name.
	 */
	PlaylistExpander(String id, String name)
	{
		this.id = id;
		this.name = name;
	}


	static boolean isPlaylistType(String trackType)
	{
		String type = normalize(trackType);

		return TYPE_PLAYLIST.equals(type)
			   || TYPE_STREAM_PLAYLIST.equals(type);
	}


	private static String normalize(String trackType)
	{
		// Example: " Playlist " becomes "playlist"; null becomes "", which counts as an audio
		// file.
		return trackType != null ? trackType.trim().toLowerCase(Locale.US) : "";
	}


	/**
	 * Names the playlist; without an id of its own the name is its id as well.
	 */
	PlaylistExpander setName(String name)
	{
		this.name = name;
		return this;
	}


	PlaylistExpander setBuildMode(PlaylistBuildMode buildMode)
	{
		this.buildMode = buildMode;
		return this;
	}


	PlaylistExpander setPlaylistMode(PlaylistMode playlistMode)
	{
		this.playlistMode = playlistMode;
		return this;
	}


	PlaylistExpander setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		return this;
	}


	PlaylistExpander setOwnerClassName(String ownerClassName)
	{
		this.ownerClassName = ownerClassName;
		return this;
	}


	/**
	 * Adds the tracks of the four string-array resources.
	 */
	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Resources resources = context.getResources();

		return addTracks(resources.getStringArray(filesResId),
						 resources.getStringArray(titlesResId),
						 resources.getStringArray(descriptionsResId),
						 resources.getStringArray(trackTypesResId));
	}


	/**
	 * Adds one track per file, expanding playlist tracks. Titles, descriptions and types may be
	 * shorter than files; missing ones are empty. Stops at the first playlist that cannot be read
	 * and when cancelled.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
	{
		// A cancelled or failed job ignores further calls, so a later addTracks cannot revive it.
		if (isCancelled() || state == PlaylistStatus.ERROR_EXPANDING)
			return this;

		// Set on every call that gets this far, also after an earlier build had set EXPANDED.
		state = PlaylistStatus.EXPANDING;

		for (int i = 0; i < files.length; i++)
		{
			if (isCancelled())
				return this;

			String file = files[i];
			// Example: three files and one title give titles[0], "" and "" for the three tracks.
			String title = i < titles.length ? titles[i] : "";
			String description = i < descriptions.length ? descriptions[i] : "";
			String type = normalize(i < trackTypes.length ? trackTypes[i] : "");

			if (isPlaylistType(type))
			{
				try
				{
					// The playlist track's own title and description go to the parser with its
					// URL; only stream_playlist marks its entries as streams.
					items.addAll(fetchEntries(file, title, description, TYPE_STREAM_PLAYLIST.equals(type)));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A failure caused by cancel's disconnect keeps CANCELLED rather than turning
					// it into an error.
					if (!isCancelled())
						state = PlaylistStatus.ERROR_EXPANDING;
					return this;
				}
			}
			else
			{
				// Only the type "stream" marks the item as a live stream; every other non-playlist
				// type, empty included, is an audio file.
				items.add(new AudioItem(file, title, description, "", "", "", TYPE_STREAM.equals(type)));
			}
		}

		return this;
	}


	private List<AudioItem> fetchEntries(String url, String title, String description, boolean streams) throws IOException
	{
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// Published before any network work so cancel can disconnect it while it connects or
		// reads.
		connection = http;
		try
		{
			http.setConnectTimeout(TIMEOUT_MILLISECS);
			http.setReadTimeout(TIMEOUT_MILLISECS);

			int code = http.getResponseCode();
			// Any code other than 200, other 2xx codes included, counts as a failure, with the
			// code and URL in the message.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + url);

			// The body is always read as UTF-8, whatever charset the server declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
			try
			{
				return new PlaylistParser(url, title, description, streams).parse(reader);
			}
			finally
			{
				reader.close();
			}
		}
		finally
		{
			// Cleared in finally, so once a fetch ends cancel has nothing to disconnect.
			connection = null;
			http.disconnect();
		}
	}


	/**
	 * The playlist, or null when a playlist track could not be expanded or the job was
	 * cancelled.
	 */
	Playlist build()
	{
		if (isCancelled() || state == PlaylistStatus.ERROR_EXPANDING)
			return null;

		// The id wins; without one, as after the Context constructor, the name stands in, and with
		// neither the Playlist constructor makes both "". The items are copied, so a later
		// addTracks does not change a playlist already built.
		Playlist playlist = new Playlist(id != null ? id : name, name, items);
		playlist.setBuildMode(buildMode);
		playlist.setPlaylistMode(playlistMode);
		playlist.setRepeatMode(repeatMode);
		playlist.setOwnerClassName(ownerClassName);

		// EXPANDED is set only once the playlist exists; another build call gives a new playlist
		// from the same items.
		state = PlaylistStatus.EXPANDED;

		return playlist;
	}


	/**
	 * Stops the job; a playlist being fetched is cut off.
	 */
	void cancel()
	{
		state = PlaylistStatus.CANCELLED;

		// The field is read once into a local, since the worker may clear it between the check and
		// the disconnect.
		HttpURLConnection http = connection;
		if (http != null)
			http.disconnect();
	}


	boolean isPending()
	{
		// True only before the first addTracks call; a build straight from UNKNOWN goes to
		// EXPANDED without passing through EXPANDING.
		return state == PlaylistStatus.UNKNOWN;
	}


	boolean isRunning()
	{
		return state == PlaylistStatus.EXPANDING;
	}


	boolean isCancelled()
	{
		return state == PlaylistStatus.CANCELLED;
	}
}
