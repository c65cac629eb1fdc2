/*
 * Resolves a short class name against the launching activity's package and runs it. An Activity
 * subclass is started through an Intent handed to ActivityLifecycleTracker. Any other class is
 * instantiated and its runIntent methods are invoked with the activity. In both launch paths,
 * ActivityLifecycleTracker.prepare() is called before post().
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {

  /**
   * Posts an ActivityStarter for the given intent against the source activity instead of starting
   * it directly.
   */
  public static void startIntent(Activity sourceActivity, Intent intent)
  {
    ActivityLifecycleTracker.prepare();
    ActivityLifecycleTracker.post(sourceActivity, new ActivityStarter(sourceActivity, intent));
  }

  public static void launchByName(Activity launchingActivity, String className, String name)
  {
    // For package "a.b" and className "Menu", this gives "a.b.Menu", so className must be relative
    // to the package.
    String a_fullClassName = launchingActivity.getPackageName() + "." + className;
    try
    {
      Class fullName = Class.forName(a_fullClassName);
      if (Activity.class.isAssignableFrom(fullName))
      {
        Intent o_intent = new Intent(launchingActivity, fullName);
        // CLEAR_TOP is added only on this path; intents passed to startIntent are posted
        // unchanged.
        o_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityLifecycleTracker.prepare();
        ActivityLifecycleTracker.post(launchingActivity, new ActivityStarter(launchingActivity, o_intent));
      }
      else
      {
        // Not an activity: instantiate it and call its runIntent method(s)
        Object o_object = fullName.newInstance();
        // newInstance above needs an accessible no-argument constructor. Every declared method
        // named runIntent is called with the activity as its only argument. An exception thrown
        // inside one call is caught there, so the loop goes on to the next method.
        Method[] a_methodList = fullName.getDeclaredMethods();
        Method[] a_methods = a_methodList; int j = a_methodList.length;
        for (int i = 0; i < j; i++)
        {
          Method o_method = a_methods[i];
          if (o_method.getName().equals("runIntent"))
            try {
              o_method.invoke(o_object, launchingActivity);
            }
            catch (InvocationTargetException o_e)
            {
            }
        }
      }
    }
    catch (ClassNotFoundException o_e)
    {
      // The display name is used only in this log message.
      String a_message = "Unknown class '" + a_fullClassName + "' for '" + name + "' activity.";
      Log.e("ActivityLauncher", a_message);
    }
    catch (InstantiationException o_e)
    {
    }
    catch (IllegalAccessException o_e)
    {
    }
  }
}
