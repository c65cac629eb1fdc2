/*
 * Scrolls the given ScrollView to Audio68318's saved trackInfoScrollY offset with x at 0, reading
 * the field when the runnable runs rather than when it is built.
 */
package com.torvevio.morocco16;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
   final Audio68318 audio;
   final ScrollView scrollView;

   ScrollRunnable(Audio68318 audio, ScrollView scrollView) {
      this.audio = audio;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
   }
}
