package com.torvevio.morocco16;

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
    // Each run flips the view between VISIBLE and INVISIBLE, which keeps its layout space. A null
    // view is skipped.
    if (this.activity.blinkView != null)
    {
      if (this.activity.blinkVisible)
        this.activity.blinkView.setVisibility(0);
      else {
        this.activity.blinkView.setVisibility(4);
      }
      this.activity.blinkVisible = (!this.activity.blinkVisible);
    }
  }
}
