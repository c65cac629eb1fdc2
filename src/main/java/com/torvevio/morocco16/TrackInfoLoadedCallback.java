package com.torvevio.morocco16;

/**
 * Custom listener that triggers once a track information
 * request completes and subsequently shows the
 * information obtained to the user
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {
    
    //final fields
    final Audio68315 player;
    final AudioItem item;
    
    //constructor
    TrackInfoLoadedCallback(Audio68315 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    /**
     * Fills every track info field before the views are refreshed and the dialog is shown, so the
     * dialog never shows values left from an earlier track.
     */
    @Override //TrackInfoListener
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        //close the progress dialog
        player.removeDialog(3);
        player.clearTrackInfoItem();
        //update track information
        player.trackInfoTitle = item.getTitle();
        // A null result means the lookup failed; the fields are then cleared instead of keeping
        // their previous contents.
        if (trackInfo != null) {//successful
            player.trackInfoArtist = trackInfo.getArtist();
            player.trackInfoAlbum = trackInfo.getAlbum();
            player.trackInfoYear = trackInfo.getYear();
        } else {//unsuccessful
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoSource = item.getUri();
        //update track information views
        player.resetTrackInfoScrollY();
        //show track info dialog
        player.showingTrackInfo = true;
        player.clearTrackInfoTask();
        player.showDialog(2);
    }

}
