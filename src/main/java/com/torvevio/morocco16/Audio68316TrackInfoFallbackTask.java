/*
 * Runnable for Audio68316 that ends a track info lookup without data. It closes the progress
 * dialog, releases the pending item and task, fills the fields from the AudioItem alone and opens
 * the track info dialog (id 2).
 */
package com.torvevio.morocco16;

/**
 * Custom task that shows the track information
 * dialog with no data available
 */
final class Audio68316TrackInfoFallbackTask implements Runnable {
    
    //final fields
    final Audio68316 player;
    final AudioItem item;
    
    //constructor
    Audio68316TrackInfoFallbackTask(Audio68316 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    /**
     * Shows the same dialog as a successful lookup, but with only the title and source filled in;
     * the other fields are cleared so stale values are not displayed.
     */
    @Override
    public final void run() {
        //close the progress dialog
        player.removeDialog(3);
        // Item and task are released before the dialog opens, so nothing is left marked as
        // loading.
        player.trackInfoItem = null;
        player.clearTrackInfoTask();
        //assign empty values
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoSource = item.getUri();
        //show track info dialog from its top
        player.scrollPosition = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

}
