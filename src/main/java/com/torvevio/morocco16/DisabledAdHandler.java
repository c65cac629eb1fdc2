/*
 * A BaseVisibilityHandler that always refuses. Its availability and show checks return false for
 * any activity, view or context passed in.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdHandler extends BaseVisibilityHandler {

  @Override
  protected final boolean isAvailable() {
    return false;
  }

  @Override
  public final boolean canShow(Activity activity) {
    return false;
  }

  @Override
  protected final boolean canShowIn(Activity activity, View a_host) {
    return false;
  }

  @Override
  public final boolean canShowInGroup(Activity activity, ViewGroup a_container, ViewContext a_args)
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
