/*
 * An immutable track record. The constructor makes every text field non-null and fixes the Kind
 * once from the URI and the stream flag, and the predicate methods answer from that Kind alone.
 * The same values go out and come back through the Parcel and JSON forms, so each pair of writer
 * and reader must match in order and key names.
 */
package com.torvevio.morocco16;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its URI is the value of the screen's track files array (or an entry of
 * an expanded playlist file): an asset name, relative to the playlist's folder, an http(s) URL,
 * or a local file path or file:// URI. The kind follows from the URI and from the track type; a
 * live stream is always remote but never downloadable.
 *
 * Items travel in intents and saved state as Parcelables, and in the playlist file as JSON.
 */
final class AudioItem implements Parcelable
{
	/**
	 * Where the sound of an item comes from. Only STREAM has no end and no file to download.
	 */
	enum Kind
	{
		ASSET,
		REMOTE_FILE,
		STREAM,
		LOCAL_FILE;

		boolean isStream()
		{
			return this == STREAM;
		}

		/**
		 * True when the sound is already on the device, in the assets or in a local file.
		 */
		boolean isLocal()
		{
			return this == ASSET
				   || this == LOCAL_FILE;
		}
	}


	private final String uri;
	private final String title;
	private final String description;
	private final String artist;
	private final String album;
	private final String year;
	private final Kind kind;


	AudioItem(String uri, String title, String description, String artist, String album, String year, boolean stream)
	{
		// Null fields become empty strings, so the getters never return null and isSameItem can
		// call equals without a null check.
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
		this.kind = kindOf(this.uri, stream);
	}


	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing the order on one
	 * side only corrupts every item in transit.
	 */
	private AudioItem(Parcel in)
	{
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// valueOf throws IllegalArgumentException for a name that is not a Kind constant.
		kind = Kind.valueOf(in.readString());
	}


	/**
	 * A stream is what its track type says; otherwise the URI tells: http and https are remote,
	 * file:// and content:// URIs and absolute paths are local, anything else names an asset.
	 */
	private static Kind kindOf(String uri, boolean stream)
	{
		if (stream)
			return Kind.STREAM;

		// Locale.US keeps the lower-casing of the scheme independent of the device language.
		String lower = uri.toLowerCase(java.util.Locale.US);
		if (lower.startsWith("http://") || lower.startsWith("https://"))
			return Kind.REMOTE_FILE;

		if (lower.startsWith("file://") || lower.startsWith("content://") || uri.startsWith("/"))
			return Kind.LOCAL_FILE;

		return Kind.ASSET;
	}


	/**
	 * An item with no URI and no title, standing for "no item": it is the same item as no
	 * playlist track that has a URI.
	 */
	static AudioItem empty()
	{
		return new AudioItem("", "", "", "", "", "", false);
	}


	/**
	 * Same track when both exist and have the same URI, title and kind. Null is the same as
	 * nothing, not even another null.
	 */
	static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// Description, artist, album and year are ignored, so two rows with the same URI, title
		// and kind count as one track.
		return a != null
			   && b != null
			   && a.uri.equals(b.uri)
			   && a.title.equals(b.title)
			   && a.kind == b.kind;
	}


	String getUri()
	{
		return uri;
	}


	String getTitle()
	{
		return title;
	}


	String getDescription()
	{
		return description;
	}


	String getArtist()
	{
		return artist;
	}


	String getAlbum()
	{
		return album;
	}


	String getYear()
	{
		return year;
	}


	Kind getKind()
	{
		return kind;
	}


	boolean isAsset()
	{
		return kind == Kind.ASSET;
	}


	boolean isLocalFile()
	{
		return kind == Kind.LOCAL_FILE;
	}


	/**
	 * Reached over the network, a remote file or a live stream; its URI is worth showing and
	 * sharing.
	 */
	boolean isRemote()
	{
		return kind == Kind.REMOTE_FILE
			   || kind == Kind.STREAM;
	}


	/**
	 * Only remote files can be downloaded into the cache.
	 */
	boolean isDownloadable()
	{
		return kind == Kind.REMOTE_FILE;
	}


	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		json.put("artist", artist);
		json.put("album", album);
		json.put("year", year);
		// Only the stream flag is stored. fromJson rebuilds the kind from the URI and the flag,
		// which yields the same Kind.
		json.put("stream", kind.isStream());
		return json;
	}


	static AudioItem fromJson(JSONObject json) throws JSONException
	{
		// A missing uri throws JSONException; every other key falls back to an empty string or
		// false.
		return new AudioItem(json.getString("uri"),
							 json.optString("title", ""),
							 json.optString("description", ""),
							 json.optString("artist", ""),
							 json.optString("album", ""),
							 json.optString("year", ""),
							 json.optBoolean("stream", false));
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The kind is stored by name, so the parcel does not depend on the order of the constants.
		out.writeString(kind.name());
	}


	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
