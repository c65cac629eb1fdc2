package com.torvevio.morocco16;

/**
 * Blinks the current-time label by toggling it on each run.
 */
final class Audio68318BlinkRunnable implements Runnable {
   final Audio68318 audio;

   Audio68318BlinkRunnable(Audio68318 audio) {
      this.audio = audio;
   }

   public final void run() {
      if(this.audio.timeCurrentView != null) {
         if(this.audio.blinkVisible) {
            // 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the label's space, so the layout
            // does not shift while it blinks.
            this.audio.timeCurrentView.setVisibility(0);
         } else {
            this.audio.timeCurrentView.setVisibility(4);
         }

         this.audio.blinkVisible = !this.audio.blinkVisible;
      }

   }
}
