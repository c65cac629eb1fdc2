/*
 * Posted to run on the activity, it resets the activity's track-info fields from one AudioItem and
 * opens dialog 2. Title and description come from the item; artist, album, year and the shoutcast
 * field are set to empty.
 */
package com.torvevio.morocco16;

/**
 * Opens dialog 2 with only the item's title and URL; every other info field is blanked. Unlike the
 * callback, trackInfoTask is cleared before the fields are set.
 */
final class Audio68327_ShowInfoTask implements Runnable {
	final Audio68327 activity;
	final AudioItem item;

	Audio68327_ShowInfoTask(Audio68327 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together from
		// this path.
		this.activity.removeDialog(3);
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// A scroll of 0 makes the info view open at its top when the scroll runnable applies it.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
