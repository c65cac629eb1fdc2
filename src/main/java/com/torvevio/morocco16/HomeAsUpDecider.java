/*
 * Decides once whether home-as-up applies. Any mode other than "none" gives true, while "none"
 * gives true only when the activity has a parent activity name.
 */
package com.torvevio.morocco16;

import android.app.Activity;

public final class HomeAsUpDecider
{
  private boolean useHomeAsUp;
  private boolean resolved;

  // Decided once; later calls return the cached answer.
  public boolean shouldUseHomeAsUp(Activity activity, String mode)
  {
    boolean result = resolved;
    if (!result)
    {
      // A null mode is not equal to "none", so it also yields true.
      if (!("none".equals(mode)))
      {
        result = true;
      }
      else
      {
        if (ActionBarHelper.getParentActivityName(activity) == null)
        {
          result = false;
        }
        else
        {
          result = true;
        }
      }
      // Later arguments, even a different mode or activity, cannot change the stored answer.
      useHomeAsUp = result;
      resolved = true;
    }
    return useHomeAsUp;
  }
}
