/*
 * Toggles the Audio68320 current-time label between visible and invisible on each run, flipping
 * blinkVisible each time; it does nothing while the label is unset.
 */
package com.torvevio.morocco16;

import android.view.View;

final class Audio68320BlinkRunnable implements Runnable {
   final Audio68320 audio;

   Audio68320BlinkRunnable(Audio68320 audio) {
      this.audio = audio;
   }

   public final void run() {
      if(this.audio.timeCurrentView != null) {
         if(this.audio.blinkVisible) {
            // INVISIBLE keeps the label's space, so nothing shifts during the blink.
            this.audio.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         // The runnable never reposts itself, so the caller must schedule each step of the blink.
         this.audio.blinkVisible = !this.audio.blinkVisible;
      }

   }
}
