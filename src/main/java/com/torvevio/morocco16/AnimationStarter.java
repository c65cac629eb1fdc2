/*
 * Starts an animation on a view when run, but only if the view still exists and is not GONE.
 */
package com.torvevio.morocco16;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
  implements Runnable
{
  /**
   * Held weakly so that a pending post does not keep the view alive; a collected view makes run()
   * a no-op.
   */
  private final WeakReference viewRef;
  private final Animation animation;

  public AnimationStarter(View a_view, Animation a_animation)
  {
    this.viewRef = new WeakReference(a_view);
    this.animation = a_animation;
  }

  @Override
  public final void run() {
    View o_view = (View)this.viewRef.get();
    Animation o_animation = this.animation;
    // 8 is View.GONE; views that are VISIBLE or INVISIBLE are still animated.
    if ((o_view != null) && (o_animation != null) && 
      (o_view.getVisibility() != 8))
      o_view.startAnimation(o_animation);
  }
}
