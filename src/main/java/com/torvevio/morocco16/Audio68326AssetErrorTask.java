/*
 * A Runnable that swaps the progress dialog for the track-info dialog and fills the activity's
 * shared trackInfo fields from the item alone, with no lookup result involved.
 */
package com.torvevio.morocco16;

/**
 * Opens dialog 2 with only the item's title and URL; every other info field is blanked. Unlike the
 * callback, trackInfoTask is cleared before the fields are set.
 */
final class Audio68326AssetErrorTask implements Runnable {
	final Audio68326 activity;
	final AudioItem item;

	Audio68326AssetErrorTask(Audio68326 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio68326.DIALOG_PROGRESS);
		// The pending item and the task reference are cleared first, so neither still points at
		// this request when the dialog opens.
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// The scroll offset goes back to 0, so the text starts from the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio68326.DIALOG_TRACK_INFO);
	}
}
