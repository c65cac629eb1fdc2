/*
 * Takes the item whose tags could not be read and, on Audio68322, replaces the progress dialog
 * with the track info dialog built from the item's own title and description.
 */
package com.torvevio.morocco16;

/**
 * Shows Audio68322's track info dialog for an item whose tags could not be read: only the title
 * and description are filled in, every other field is blanked.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio68322 activity;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio68322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the info dialog is shown, so the two are never
		// open together.
		this.activity.removeDialog(Audio68322.DIALOG_TRACK_INFO_PROGRESS);
		// The finished load is released, so the screen no longer holds a task or item for it.
		this.activity.currentInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// The new dialog starts at the top, not at the scroll position of the last track shown.
		this.activity.trackInfoScrollY = 0;
		// Set before showDialog, so the dialog counts as open for as long as it is shown.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio68322.DIALOG_TRACK_INFO);
	}
}
