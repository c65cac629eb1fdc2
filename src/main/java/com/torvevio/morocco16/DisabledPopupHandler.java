/*
 * A BaseVisibilityHandler that always refuses. Its availability and show checks return false for
 * any activity, view or context passed to them.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledPopupHandler extends BaseVisibilityHandler
{
  @Override
  protected final boolean isAvailable()
  {
    return false;
  }

  @Override
  public final boolean canShow(Activity a_host) {
    return false;
  }

  @Override
  protected final boolean canShowIn(Activity a_host, View a_parent) {
    return false;
  }

  @Override
  public final boolean canShowInGroup(Activity a_host, ViewGroup a_parent, ViewContext a_didTriggerViaMenu)
  {
    return false;
  }

  @Override
  protected final int getPriority() {
    // Priority and delay are fixed at zero, with no field or argument involved.
    return 0;
  }

  @Override
  protected final int getDelay() {
    return 0;
  }
}
