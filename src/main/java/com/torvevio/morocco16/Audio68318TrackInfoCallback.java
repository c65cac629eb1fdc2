/*
 * Receives the result of a track info load and shows it. The getting-track-info dialog is removed,
 * and the item's own title and description are always used. Artist, album and year come from the
 * loaded info, the stream field is always blank, and the loader is cleared just before the track
 * info dialog opens.
 */
package com.torvevio.morocco16;

final class Audio68318TrackInfoCallback implements TrackInfoListener {
   final Audio68318 audio;
   final AudioItem item;

   Audio68318TrackInfoCallback(Audio68318 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.audio.removeDialog(Audio68318.DIALOG_GETTING_TRACK_INFO);
      Audio68318.clearTrackInfoItem(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      // A null info still opens the dialog, with the three tag fields empty.
      if(info != null) {
         this.audio.trackInfoArtist = info.getArtist();
         this.audio.trackInfoAlbum = info.getAlbum();
         this.audio.trackInfoYear = info.getYear();
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getDescription();
      Audio68318.resetTrackInfoScrollY(this.audio);
      this.audio.showingTrackInfo = true;
      Audio68318.clearTrackInfoLoader(this.audio);
      this.audio.showDialog(Audio68318.DIALOG_TRACK_INFO);
   }
}
