/*
 * Receives the stream metadata result for one AudioItem on Audio68318, fills the screen's track
 * info fields from it and swaps the progress dialog for the track info dialog. With metadata, the
 * raw song title is added under the item's title and a five-line status block is built. For
 * example, item title A and song title B give A, two line separators, then B. Without metadata,
 * only the item's title and description are shown. The pending item and the loader reference are
 * both cleared before the dialog opens, so the screen no longer counts the lookup as running.
 */
package com.torvevio.morocco16;

/**
 * Custom listener that triggers once stream metadata
 * has been requested and subsequently shows the
 * information obtained to the user
 */
final class Audio68318MetadataLoadedCallback implements StreamInfoListener {
    
    //final fields
    final Audio68318 player;
    final AudioItem item;
    
    //constructor
    Audio68318MetadataLoadedCallback(Audio68318 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    /**
     * Besides null, the shared empty Metadata instance is treated as no data; the check is by
     * reference, so another instance with no content takes the first branch. The stream title is
     * appended after a blank line only when non-empty.
     */
    @Override //StreamInfoListener
    public final void onMetadataResult(Metadata metadata) {
        //close the progress dialog
        player.removeDialog(Audio68318.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog and the pending item are cleared first, so nothing stays waiting
        // whichever branch follows.
        Audio68318.clearTrackInfoItem(player);
        //update track information
        if (metadata != null && metadata != Metadata.empty()) {
            //save endline
            final String n = System.getProperty("line.separator");
            //update track information UI to reflect metadata
            player.trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    //display raw title from shoutcast only if present
                    item.getTitle() + n + n + metadata.getSongTitle() :
                    //display custom title
                    item.getTitle();
            // Builds five lines: online or offline, current and unique listeners, peak, max, and
            // bitrate, joined with the platform line separator. Any nonzero status counts as
            // online.
            player.trackInfoShoutcast = (
                    (metadata.getStatus() != 0) ?
                            //online
                            player.getString(R.string.metadata_status_online) :
                            //offline
                            player.getString(R.string.metadata_status_offline)
                            ) + n +
                    player.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + n +
                    player.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + n +
                    player.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + n +
                    player.getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            //update track information UI to reflect metadata is unavailable
            player.trackInfoTitle = item.getTitle();
            // The status text is emptied, so status from an earlier stream is not shown.
            player.trackInfoShoutcast = "";
        }
        //the following will always be metadata unavailable
        player.trackInfoArtist = "";
        // Streams give no artist, album or year, so these are cleared on both branches.
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        // The description comes from the item on both branches.
        player.trackInfoDescription = item.getDescription();
        //show the track information from its top
        Audio68318.resetTrackInfoScrollY(player);
        //show track info dialog
        player.showingTrackInfo = true;
        // Released just before showDialog, so the loader field is already null when the track info
        // dialog is prepared.
        Audio68318.clearTrackInfoLoader(player);
        player.showDialog(Audio68318.DIALOG_TRACK_INFO);
    }

}
