/*
 * An immutable set of six tag strings; the shared empty() instance stands for a read that failed.
 */
package com.torvevio.morocco16;

/**
 * The tags of one track as MediaMetadataRetriever gives them. A tag the file does not have is
 * null.
 */
final class TrackInfo {
	/**
	 * A single instance is shared by every failed read, so callers can compare it by identity.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");

	/**
	 * All six tags are stored, but only artist, album and year have getters in this class.
	 */
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	TrackInfo(String title, String artist, String album, String year, String duration,
			String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/**
	 * The shared result of a read that failed: every tag is "".
	 */
	static TrackInfo empty() {
		return EMPTY;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
