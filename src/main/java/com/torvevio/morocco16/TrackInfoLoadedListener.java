/*
 * Handles a finished tag load for Audio68322. It removes the progress dialog and forgets the held
 * task. It copies the item's title and description, and the loaded artist, album and year, into
 * the activity's track info fields. It puts the scroll back at the top and opens the track info
 * dialog, which reads those fields.
 */
package com.torvevio.morocco16;

/**
 * Fills Audio68322's track info fields from a track's tags and shows the track info dialog in
 * place of the progress dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio68322 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio68322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(Audio68322.DIALOG_TRACK_INFO_PROGRESS);
		// With the task cleared, a later cancel of the progress dialog finds nothing held, so
		// TrackInfoProgressCancelListener does nothing.
		this.activity.currentInfoTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null result still shows the dialog, with artist, album and year blank rather than
		// left from an earlier track.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.getArtist();
			this.activity.trackInfoAlbum = trackInfo.getAlbum();
			this.activity.trackInfoYear = trackInfo.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Stream statistics never apply to a track's tags.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// A new track's info always opens at the top; TrackInfoScroller scrolls to this value.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(Audio68322.DIALOG_TRACK_INFO);
	}
}
