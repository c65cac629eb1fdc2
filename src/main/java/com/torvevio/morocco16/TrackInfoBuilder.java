/*
 * A builder for TrackInfo whose setters return the builder, so the tags can be set in one chain
 * and any tag left unset stays null.
 */
package com.torvevio.morocco16;

/**
 * Collects the tags read from a track, then builds its TrackInfo. Tags not given stay null.
 */
final class TrackInfoBuilder {
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	TrackInfoBuilder title(String title) {
		this.title = title;
		return this;
	}

	TrackInfoBuilder artist(String artist) {
		this.artist = artist;
		return this;
	}

	TrackInfoBuilder album(String album) {
		this.album = album;
		return this;
	}

	TrackInfoBuilder year(String year) {
		this.year = year;
		return this;
	}

	/** Duration in milliseconds, as text. */
	TrackInfoBuilder duration(String duration) {
		this.duration = duration;
		return this;
	}

	TrackInfoBuilder genre(String genre) {
		this.genre = genre;
		return this;
	}

	/**
	 * Each call builds a new TrackInfo from the current fields; the builder can keep being changed
	 * afterwards.
	 */
	TrackInfo build() {
		return new TrackInfo(title, artist, album, year, duration, genre);
	}
}
