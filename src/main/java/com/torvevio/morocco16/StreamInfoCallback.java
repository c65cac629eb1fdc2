/*
 * Turns a stream metadata result into Audio68320's track info dialog. It removes dialog 3 and
 * clears the pending item. When there is metadata, it builds the title and a stream status block
 * from it. It then blanks the tag fields, resets the scroll position, sets showingTrackInfo,
 * clears the loader and shows dialog 2.
 */
package com.torvevio.morocco16;

final class StreamInfoCallback implements StreamInfoListener {
	final Audio68320 audio;
	final AudioItem item;

	StreamInfoCallback(Audio68320 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(Metadata metadata) {
		this.audio.removeDialog(3);
		this.audio.trackInfoItem = null;
		// Both null and the instance returned by Metadata.empty() count as no data; the dialog
		// then shows only the item title and an empty stream block.
		if(metadata != null && metadata != Metadata.empty()) {
			String separator = System.getProperty("line.separator");
			String text;
			// With a song title, the item title, two line separators and the song are joined, so
			// "Radio X" and "Song Y" give "Radio X", a blank line, then "Song Y".
			if(metadata.getSongTitle().length() > 0) {
				StringBuilder titleBuilder = (new StringBuilder()).append(this.item.getTitle()).append(separator).append(separator);
				text = metadata.getSongTitle();
				this.audio.trackInfoTitle = titleBuilder.append(text).toString();
			} else {
				this.audio.trackInfoTitle = this.item.getTitle();
			}

			// Any nonzero status counts as online.
			if(metadata.getStatus() != 0) {
				text = this.audio.getString(R.string.metadata_status_online);
			} else {
				text = this.audio.getString(R.string.metadata_status_offline);
			}

			// The block has five lines joined by the platform line separator: status, current and
			// unique listeners, peak, max and bitrate.
			this.audio.trackInfoShoutcast = (new StringBuilder()).append(text).append(separator).append(this.audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(separator).append(this.audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(separator).append(this.audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(separator).append(this.audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())})).toString();
		} else {
			this.audio.trackInfoTitle = this.item.getTitle();
			this.audio.trackInfoShoutcast = "";
		}

		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoDetails = this.item.getDescription();
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoLoader = null;
		this.audio.showDialog(2);
	}
}
