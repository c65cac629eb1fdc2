/*
 * Receives the stream status on the main thread, drops the progress dialog and the task reference,
 * and builds the title and statistics text. It clears the fields a stream lacks and opens the
 * track info dialog only after every track info field is set.
 */
package com.torvevio.morocco16;

/**
 * Fills Audio68322's track info fields from a live stream's server status and shows the track info
 * dialog in place of the progress dialog.
 */
final class LiveStreamInfoListener implements StreamInfoListener {
	final Audio68322 activity;
	final AudioItem item;

	LiveStreamInfoListener(Audio68322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(Metadata metadata) {
		this.activity.removeDialog(Audio68322.DIALOG_TRACK_INFO_PROGRESS);
		this.activity.currentInfoTask = null;
		// Metadata.empty() is compared by reference; it and null both show the title alone, with
		// no statistics.
		if (metadata == null || metadata == Metadata.empty()) {
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			// A song title follows the item title after a blank line.
			if (metadata.getSongTitle().length() > 0) {
				// Example: item "Radio" with song "A - B" gives "Radio", a blank line, then "A -
				// B".
				this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}
			// Five lines: online or offline (any nonzero status is online), current and unique
			// listeners, peak, maximum and bitrate.
			String status = metadata.getStatus() != 0
					? this.activity.getString(R.string.metadata_status_online)
					: this.activity.getString(R.string.metadata_status_offline);
			// Each statistic is formatted by its own string resource, one per line, with no
			// separator after the bitrate line.
			this.activity.trackInfoShoutcast = status + separator
					+ this.activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + separator
					+ this.activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + separator
					+ this.activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + separator
					+ this.activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		// A stream has no artist, album or year.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// New info opens scrolled to its top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(Audio68322.DIALOG_TRACK_INFO);
	}
}
