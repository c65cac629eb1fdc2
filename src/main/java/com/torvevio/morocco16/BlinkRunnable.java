/*
 * Shows or hides the activity's blinkView on each run, alternating between the two.
 */
package com.torvevio.morocco16;

import android.view.View;

final class BlinkRunnable
  implements Runnable
{
  final Audio68315 activity;

  BlinkRunnable(Audio68315 a_audio68315)
  {
    this.activity = a_audio68315;
  }

  @Override
  public final void run() {
    if (this.activity.blinkView != null)
    {
      if (this.activity.blinkVisible)
        this.activity.blinkView.setVisibility(View.VISIBLE);
      else {
        this.activity.blinkView.setVisibility(View.INVISIBLE);
      }
      // The flag holds the state for the next run, so successive calls go VISIBLE, INVISIBLE,
      // VISIBLE. Nothing here reposts the runnable.
      this.activity.blinkVisible = (!this.activity.blinkVisible);
    }
  }
}
