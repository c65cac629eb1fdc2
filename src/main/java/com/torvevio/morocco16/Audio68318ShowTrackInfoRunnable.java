/*
 * Shows the track info dialog for an item using only its own title and description. It removes the
 * getting-track-info dialog, clears the pending item and loader, blanks the artist, album, year
 * and stream fields, resets the scroll position and sets showingTrackInfo before calling
 * showDialog.
 */
package com.torvevio.morocco16;

final class Audio68318ShowTrackInfoRunnable implements Runnable {
   final Audio68318 audio;
   final AudioItem item;

   Audio68318ShowTrackInfoRunnable(Audio68318 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void run() {
      this.audio.removeDialog(Audio68318.DIALOG_GETTING_TRACK_INFO);
      Audio68318.clearTrackInfoItem(this.audio);
      Audio68318.clearTrackInfoLoader(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getDescription();
      Audio68318.resetTrackInfoScrollY(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio68318.DIALOG_TRACK_INFO);
   }
}
