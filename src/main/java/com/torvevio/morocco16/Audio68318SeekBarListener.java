/*
 * Handles seek bar moves for Audio68318, acting only on user drags and only while an audio service
 * is set. The player seeks only while a playlist is playing, but the time label follows the drag
 * either way.
 */
package com.torvevio.morocco16;

import android.widget.SeekBar;

final class Audio68318SeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final Audio68318 audio;

   Audio68318SeekBarListener(Audio68318 audio) {
      this.audio = audio;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if(fromUser) {
         if(this.audio.audioService != null) {
            if(this.audio.isPlayingPlaylist()) {
               this.audio.audioService.seekTo(progress);
            }

            Audio68318.updateCurrentTime(this.audio, Audio68318.formatTime(progress));
         }
      }

   }

   /**
    * Touch start and stop need no action, because seeking happens on each progress change.
    */
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
