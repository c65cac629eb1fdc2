/*
 * Receives loaded track info for one playlist item and removes the progress dialog. It copies
 * title and description from the item and artist, album and year from the info into the activity's
 * fields, then shows the track info dialog.
 */
package com.torvevio.morocco16;

final class Audio68326InfoCallback implements TrackInfoListener {
	final Audio68326 activity;
	final AudioItem item;

	Audio68326InfoCallback(Audio68326 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.activity.removeDialog(Audio68326.DIALOG_PROGRESS);
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			this.activity.trackInfoArtist = info.getArtist();
			this.activity.trackInfoAlbum = info.getAlbum();
			this.activity.trackInfoYear = info.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// The scroll position starts at the top for each new item; Audio68326ScrollRunnable reads
		// this value.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoTask = null;
		// The fields are filled before showDialog so the dialog is built from this item's values.
		this.activity.showDialog(Audio68326.DIALOG_TRACK_INFO);
	}
}
