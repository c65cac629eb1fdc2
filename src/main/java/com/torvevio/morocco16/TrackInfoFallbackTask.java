package com.torvevio.morocco16;

/**
 * Custom task that shows the track information
 * dialog with no data available
 */
final class TrackInfoFallbackTask implements Runnable {
    
    //final fields
    final Audio68315 player;
    final AudioItem item;
    
    //constructor
    TrackInfoFallbackTask(Audio68315 player, AudioItem item) {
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
        player.clearTrackInfoItem();
        player.clearTrackInfoTask();
        //assign empty values
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoSource = item.getUri();
        //show track info dialog
        player.resetTrackInfoScrollY();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

}
