package com.torvevio.morocco16;

/**
 * Opens dialog 2 with only the item's title and URL; every other info field is blanked. Unlike the
 * callback, access$5100 runs before the fields are set.
 */
final class Audio68327ShowInfoTask implements Runnable {
	final Audio68327 activity;
	final AudioItem item;

	Audio68327ShowInfoTask(Audio68327 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio68327.access$4400(this.activity);
		Audio68327.access$5100(this.activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoUrl = this.item.getUrl();
		Audio68327.access$4800(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
