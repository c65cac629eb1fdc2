/*
 * Refreshes the progress bar and elapsed-time label from the audio service, and reposts itself
 * once per second while playback continues.
 */
package com.torvevio.morocco16;

final class ProgressUpdater
  implements Runnable
{
  final Audio68315 activity;

  ProgressUpdater(Audio68315 a_audio68315)
  {
    this.activity = a_audio68315;
  }

  @Override
  public final void run() {
    if (this.activity.audioService != null)
    {
      if (this.activity.progressBar != null)
      {
        int a_positionMs = this.activity.audioService.getCurrentPosition();
        // -1 means no position is available, so the label shows "0:00" and the bar is set to -1.
        if (a_positionMs != -1) {
          this.activity.progressBar.setProgress(a_positionMs);
          this.activity.setElapsedTime(Audio68315.formatTime(a_positionMs));
        }
        else {
          this.activity.progressBar.setProgress(a_positionMs);
          this.activity.setElapsedTime("0:00");
        }
        // It reposts only while playing, so a pause or stop ends the loop and something else must
        // post it again.
        if (this.activity.audioService.isPlaying()) {
          this.activity.progressBar.postDelayed(this.activity.progressUpdater, 1000L);
        }
      }
    }
  }
}
