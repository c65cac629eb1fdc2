/*
 * Receives stream metadata for one AudioItem and fills the activity's track-info fields with it.
 * It closes dialog 3, builds the title and listener-status text, blanks the fields a stream lacks,
 * and opens dialog 2.
 */
package com.torvevio.morocco16;

final class StreamInfoUpdater
  implements StreamInfoListener
{
  final Audio68315 activity;
  final AudioItem item;

  StreamInfoUpdater(Audio68315 a_audio68315, AudioItem a_audioItem)
  {
    this.activity = a_audio68315; this.item = a_audioItem;
  }

  @Override
  public final void onMetadataResult(Metadata result) {
    // Dialog 3 is removed first, so it is closed whatever the result.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoItem();
    // The sentinel is compared by identity; a different empty-looking instance takes the else
    // branch.
    if ((result == null) || (result == Metadata.empty()))
    {
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoShoutcast = "";
    }
    else
    {
      String a_separator = System.getProperty("line.separator");
      // For item title "Radio" and song "Tune", the title becomes "Radio", two line separators,
      // then "Tune".
      if (result.getSongTitle().length() > 0)
        this.activity.trackInfoTitle = (this.item.getTitle() + a_separator + a_separator + result.getSongTitle());
      else
        this.activity.trackInfoTitle = this.item.getTitle();
      // A nonzero status reads as online. Five lines are joined by the separator: status, current
      // and unique listeners, peak, maximum, and bitrate.
      this.activity.trackInfoShoutcast = ((result.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + a_separator + this.activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners()) }) + a_separator + this.activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.getPeakListeners()) }) + a_separator + this.activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.getMaxListeners()) }) + a_separator + this.activity.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.getBitrate()) }));
    }

    // Streams carry no album, artist or year, so these are blanked in either case to hide values
    // from an earlier track.
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoSource = this.item.getDescription();
    this.activity.resetTrackInfoScrollY();
    // showingTrackInfo is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    // The pending info task is cleared before the dialog is shown.
    this.activity.clearTrackInfoTask();
    this.activity.showDialog(2);
  }
}
