/*
 * Immutable holder of one status reading for a live stream, built once and read through plain
 * getters. One shared empty instance stands for no reading, so callers test for it with == instead
 * of looking at the fields.
 */
package com.torvevio.morocco16;

/**
 * A live stream server's status: the seven values of a SHOUTcast server's status line, in its
 * order: current listeners, stream status (nonzero while a source is connected), peak listeners,
 * max listeners, unique listeners, bitrate in kbit/s and the current song title.
 */
final class Metadata {
	/**
	 * All zeros and an empty title; a reading built with these same values is still a different
	 * object and so passes a reference check as real status.
	 */
	private static final Metadata EMPTY = new Metadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	Metadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The shared "no status" value. Listeners compare against it by reference.
	 */
	static Metadata empty() {
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	/** Never null; "" when the server names no song. */
	String getSongTitle() {
		return songTitle;
	}
}
