/*
 * Takes the result of a stream metadata request for one item, closes the progress dialog, fills
 * the activity's shared trackInfo fields and shows the track-info dialog. A null or empty result
 * gives only the item title. Otherwise the song title is added after it, and a listener summary is
 * built from the metadata's counters.
 */
package com.torvevio.morocco16;

/**
 * Builds the track-info text of Audio68326 from live stream metadata and opens dialog 2 in place
 * of dialog 3.
 */
final class Audio68326MetadataCallback implements StreamInfoListener {
	final Audio68326 activity;
	/**
	 * The item supplies the base title and the description; the metadata only adds to them.
	 */
	final AudioItem item;

	Audio68326MetadataCallback(Audio68326 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(Metadata metadata) {
		this.activity.removeDialog(Audio68326.DIALOG_PROGRESS);
		this.activity.pendingTrackItem = null;
		// The empty marker is compared by identity, so an equal but distinct instance takes the
		// other branch.
		if (metadata == null || metadata == Metadata.empty()) {
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		} else {
			// The platform line separator is used both between the title and the song and between
			// the summary lines.
			String separator = System.getProperty("line.separator");
			// An empty song title leaves only the item title, with no blank lines after it.
			if (metadata.getSongTitle().length() > 0) {
				// The station title, a blank line, then the song.
				this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}

			// Any nonzero status counts as online; 0 counts as offline.
			String status = metadata.getStatus() != 0
					? this.activity.getString(R.string.metadata_status_online)
					: this.activity.getString(R.string.metadata_status_offline);
			// Five lines joined by the separator: status, current listeners, peak, max and
			// bitrate.
			this.activity.trackInfoShoutcast = status + separator
					+ this.activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + separator
					+ this.activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + separator
					+ this.activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + separator
					+ this.activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}

		// Streams give no artist, album or year.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		// The description always comes from the item, whatever the metadata holds.
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Here trackInfoTask is cleared last, right before the dialog is shown, after all fields
		// are filled.
		this.activity.trackInfoTask = null;
		this.activity.showDialog(Audio68326.DIALOG_TRACK_INFO);
	}
}
