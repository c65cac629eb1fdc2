/*
 * When the dialog is cancelled, cancels a running track info loader, clears the loader and the
 * pending item, and removes the getting-track-info dialog; if no loader is set, nothing happens.
 */
package com.torvevio.morocco16;

import android.content.DialogInterface;

final class Audio68318TaskCancelListener implements android.content.DialogInterface.OnCancelListener {
   final Audio68318 audio;

   Audio68318TaskCancelListener(Audio68318 audio) {
      this.audio = audio;
   }

   public final void onCancel(DialogInterface dialog) {
      if(this.audio.trackInfoLoader != null) {
         this.audio.trackInfoLoader.cancel(true);
         Audio68318.clearTrackInfoLoader(this.audio);
         Audio68318.clearTrackInfoItem(this.audio);
         this.audio.removeDialog(Audio68318.DIALOG_GETTING_TRACK_INFO);
      }

   }
}
