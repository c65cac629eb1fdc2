/*
 * Holds an ordered copy of a screen's tracks with the playback position and modes, and decides
 * which track comes next or before. advance and moveToPrevious walk the play order, which
 * getPlayOrder builds either as the item indices or as the shuffle order, drawing a shuffle when
 * none fits the item count. No instance method is synchronized; the current index, shuffle order
 * and modes are plain fields seen by every holder of the instance. toJson and fromJson carry the
 * whole state, so a restored playlist resumes at the same position and in the same shuffle.
 */
package com.torvevio.morocco16;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the state of playing them: the current track, the shuffle order,
 * the playlist and repeat modes and the last player state. The screen, the audio service and the
 * list adapter usually share one instance.
 *
 * The id names the playlist: every playlist built from the same screen's arrays has the same id,
 * whatever its tracks, and its folder is the part of the id before the last '/'. Asset tracks are
 * looked up in that folder.
 *
 * The current index is an index into the items, -1 when there is no current track. In SHUFFLE
 * mode the tracks are played in the order of shuffleOrder, a permutation of the item indices.
 */
final class Playlist
{
	/**
	 * Shared by all playlists for their shuffle orders; made by ensureInitialized.
	 */
	private static Random random;

	private final String id;
	private final String name;
	private final List<AudioItem> items;
	private int currentIndex = -1;
	private int[] shuffleOrder;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	private PlaylistBuildMode buildMode;
	private String ownerClassName;


	Playlist(String id, String name, List<AudioItem> items)
	{
		// A null id becomes "" and a null name falls back to the id, so getId, getName and
		// getFolder never return null.
		this.id = id != null ? id : "";
		this.name = name != null ? name : this.id;
		// The list is copied, so later changes to the caller's list do not reach the playlist; the
		// AudioItem objects themselves are shared.
		this.items = new ArrayList<AudioItem>(items);
	}


	/**
	 * Makes the random generator the shuffle orders are drawn from, once for all playlists.
	 */
	static synchronized void ensureInitialized()
	{
		// Also called from shuffle on each draw; the synchronized check keeps two threads from
		// each making a generator.
		if (random == null)
			random = new Random();
	}


	/**
	 * True when any track of the arrays is a playlist to expand (PlaylistExpander.isPlaylistType)
	 * and names a file. Tracks past the end of the shorter array are not looked at.
	 */
	static boolean hasExpandableTracks(Context context, int trackTypesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);

		// Example: three types and two files look only at indices 0 and 1.
		int count = Math.min(trackTypes.length, files.length);
		for (int i = 0; i < count; i++)
		{
			if (PlaylistExpander.isPlaylistType(trackTypes[i])
				&& files[i] != null
				&& files[i].length() > 0)
			{
				return true;
			}
		}

		return false;
	}


	String getId()
	{
		return id;
	}


	String getName()
	{
		return name;
	}


	/**
	 * The part of the id before its last '/', or "" when the id has none.
	 */
	String getFolder()
	{
		int slash = id.lastIndexOf('/');

		// slash > 0 rather than >= 0, so an id "/a" gives "" like an id with no slash;
		// "music/jazz/list" gives "music/jazz".
		return slash > 0 ? id.substring(0, slash) : "";
	}


	PlaylistBuildMode getBuildMode()
	{
		return buildMode;
	}


	void setBuildMode(PlaylistBuildMode buildMode)
	{
		this.buildMode = buildMode;
	}


	/**
	 * Class name of the screen the playlist belongs to, so the service can lead back to it.
	 */
	String getOwnerClassName()
	{
		return ownerClassName;
	}


	void setOwnerClassName(String ownerClassName)
	{
		this.ownerClassName = ownerClassName;
	}


	int size()
	{
		return items.size();
	}


	boolean isValidIndex(int index)
	{
		return index >= 0
			   && index < items.size();
	}


	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}


	String getItemUri(int index)
	{
		AudioItem item = getItem(index);

		return item != null ? item.getUri() : null;
	}


	/**
	 * Index of the first track that is the same item (AudioItem.isSameItem), or -1.
	 */
	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.isSameItem(items.get(i), item))
				return i;
		}

		return -1;
	}


	/**
	 * Index of the first track with this URI, or -1.
	 */
	int indexOfUri(String uri)
	{
		if (uri != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (uri.equals(items.get(i).getUri()))
					return i;
			}
		}

		return -1;
	}


	int getCurrentIndex()
	{
		return currentIndex;
	}


	/**
	 * An index outside the items clears the current track.
	 */
	void setCurrentIndex(int index)
	{
		// Example: with three items, 3 and -5 both leave currentIndex at -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}


	boolean isCurrentIndex(int index)
	{
		return isValidIndex(index)
			   && index == currentIndex;
	}


	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}


	PlaylistMode getPlaylistMode()
	{
		return playlistMode;
	}


	void setPlaylistMode(PlaylistMode playlistMode)
	{
		this.playlistMode = playlistMode;
	}


	RepeatMode getRepeatMode()
	{
		return repeatMode;
	}


	void setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
	}


	PlayerState getPlayerState()
	{
		return playerState;
	}


	void setPlayerState(PlayerState playerState)
	{
		this.playerState = playerState;
	}


	/**
	 * The same playlist: one with the same id, whether or not its tracks have changed since.
	 */
	boolean isSamePlaylist(Playlist other)
	{
		return other != null
			   && id.equals(other.id);
	}


	/**
	 * The same tracks in the same order, compared with AudioItem.isSameItem.
	 */
	boolean hasSameItems(Playlist other)
	{
		if (other == null
			|| other.items.size() != items.size())
		{
			return false;
		}

		for (int i = 0; i < items.size(); i++)
		{
			if (!AudioItem.isSameItem(items.get(i), other.items.get(i)))
				return false;
		}

		return true;
	}


	/**
	 * Draws a new shuffle order. The current track, if any, comes first in it, so the tracks
	 * after it are the ones still to be heard.
	 */
	void shuffle()
	{
		// The generator is made on first use, so shuffle works without an earlier
		// ensureInitialized call.
		ensureInitialized();

		int count = items.size();
		int[] order = new int[count];
		for (int i = 0; i < count; i++)
			order[i] = i;

		// Fisher-Yates
		for (int i = count - 1; i > 0; i--)
		{
			// j runs from 0 to i inclusive, so each slot from the back swaps with one at or before
			// it and every permutation is equally likely; with zero or one item the loop does not
			// run.
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}

		// Example: order {2,0,1} with current track 1 becomes {1,0,2}; the current track's slot
		// takes the old first entry and the current track moves to the front.
		if (isValidIndex(currentIndex))
		{
			for (int i = 0; i < count; i++)
			{
				if (order[i] == currentIndex)
				{
					order[i] = order[0];
					order[0] = currentIndex;
					break;
				}
			}
		}

		shuffleOrder = order;
	}


	/**
	 * The play order of the current mode: the shuffle order (drawn first when it does not fit the
	 * tracks), or the item indices in turn.
	 */
	private int[] getPlayOrder()
	{
		int count = items.size();

		if (playlistMode == PlaylistMode.SHUFFLE)
		{
			// An order restored or drawn for a different number of tracks is replaced; one of the
			// right length is kept as it is.
			if (shuffleOrder == null
				|| shuffleOrder.length != count)
			{
				shuffle();
			}

			// The stored array itself is returned; advance and moveToPrevious only read it.
			return shuffleOrder;
		}

		// The sequential order is built afresh on every call.
		int[] order = new int[count];
		for (int i = 0; i < count; i++)
			order[i] = i;

		return order;
	}


	private static int positionOf(int[] order, int index)
	{
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == index)
				return i;
		}

		// -1 also stands for a currentIndex of -1; advance adds 1 to it and so lands on the first
		// position.
		return -1;
	}


	/**
	 * Moves to the next track of the play order. Without a current track the first one is taken.
	 * When the current track has ended (AUTOMATIC), ONE_TRACK keeps it, and after the last track
	 * the first comes again only with ALL_TRACKS; otherwise the playlist goes back to the first
	 * track and false is returned, so the player stops. A MANUAL advance always goes round.
	 *
	 * Returns whether there is a track to play now.
	 */
	boolean advance(AdvanceMode mode)
	{
		if (items.isEmpty())
		{
			currentIndex = -1;
			return false;
		}

		// ONE_TRACK repeats only on an automatic advance; a manual next still moves on below.
		if (mode == AdvanceMode.AUTOMATIC
			&& repeatMode == RepeatMode.ONE_TRACK
			&& isValidIndex(currentIndex))
		{
			return true;
		}

		int[] order = getPlayOrder();
		// Example: order {2,0,1} with current track 0 at position 1 gives position 2, so track 1
		// comes next.
		int position = positionOf(order, currentIndex) + 1;

		// Past the end the first track of the order becomes current even when false is returned,
		// so a stopped player starts over from it.
		if (position >= order.length)
		{
			currentIndex = order[0];

			return mode == AdvanceMode.MANUAL
				   || repeatMode == RepeatMode.ALL_TRACKS;
		}

		currentIndex = order[position];

		return true;
	}


	/**
	 * Moves to the track before the current one in the play order, from the first to the last.
	 * Without a current track the first one is taken. Returns whether there is a current track.
	 */
	boolean moveToPrevious()
	{
		if (items.isEmpty())
		{
			currentIndex = -1;
			return false;
		}

		int[] order = getPlayOrder();
		int position = positionOf(order, currentIndex);

		// position is -1 when there is no current track.
		if (position == -1)
			currentIndex = order[0];
		else if (position == 0)
			currentIndex = order[order.length - 1];
		else
			currentIndex = order[position - 1];

		return true;
	}


	/**
	 * The form the playlist file keeps (see PlaylistStore).
	 */
	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		if (buildMode != null)
			json.put("buildMode", buildMode.name());
		if (ownerClassName != null)
			json.put("ownerClassName", ownerClassName);
		json.put("playlistMode", playlistMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("playerState", playerState.name());
		// A currentIndex of -1 is written as is; fromJson passes it back through setCurrentIndex.
		json.put("currentIndex", currentIndex);

		if (shuffleOrder != null)
		{
			JSONArray order = new JSONArray();
			for (int index : shuffleOrder)
				order.put(index);
			json.put("shuffleOrder", order);
		}

		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
			tracks.put(item.toJson());
		json.put("items", tracks);

		return json;
	}


	static Playlist fromJson(JSONObject json) throws JSONException
	{
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>(tracks.length());
		for (int i = 0; i < tracks.length(); i++)
			items.add(AudioItem.fromJson(tracks.getJSONObject(i)));

		// optString with a null default leaves name null when the key is absent, and the
		// constructor then uses the id.
		Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);

		// An unknown enum name in buildMode or the mode fields makes valueOf throw
		// IllegalArgumentException, not JSONException.
		if (json.has("buildMode"))
			playlist.buildMode = PlaylistBuildMode.valueOf(json.getString("buildMode"));
		if (json.has("ownerClassName"))
			playlist.ownerClassName = json.getString("ownerClassName");
		playlist.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.playerState = PlayerState.valueOf(json.optString("playerState", PlayerState.Stopped.name()));
		// An index no longer inside the items clears the current track instead of failing.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));

		JSONArray order = json.optJSONArray("shuffleOrder");
		// An order whose length does not match the items is dropped; getPlayOrder then draws a new
		// one when SHUFFLE is in effect.
		if (order != null
			&& order.length() == items.size())
		{
			playlist.shuffleOrder = new int[order.length()];
			for (int i = 0; i < order.length(); i++)
				playlist.shuffleOrder[i] = order.getInt(i);
		}

		return playlist;
	}
}
