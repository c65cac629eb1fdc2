/*
 * Sets Audio68320's seek bar and current-time label from the audio service's playback position,
 * then posts seekBarUpdater again after 1000 ms while the service is playing.
 */
package com.torvevio.morocco16;

final class Audio68320ProgressRunnable implements Runnable {
   final Audio68320 audio;

   Audio68320ProgressRunnable(Audio68320 audio) {
      this.audio = audio;
   }

   public final void run() {
      if(this.audio.audioService != null) {
         if(this.audio.seekBar != null) {
            int position = this.audio.audioService.getCurrentPosition();
            // A position of -1 is still passed to the seek bar, but the label shows 0:00 instead
            // of a formatted time.
            if(position != -1) {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTime(TimeFormatter.format(position));
            } else {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTime("0:00");
            }

            // Once playback stops, no new post is made, so the updates end until something posts
            // the updater again.
            if(this.audio.audioService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.seekBarUpdater, 1000L);
            }
         }
      }

   }
}
