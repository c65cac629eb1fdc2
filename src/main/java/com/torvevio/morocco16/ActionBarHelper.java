/*
 * Reads a screen's theme from the manifest and uses it to style an ActionBarSherlock bar. The
 * theme's actionBarStyle supplies the icon, title and background, and the activity's manifest icon
 * and label are the fallbacks. Every lookup builds a scratch Resources.Theme, resolves
 * actionBarStyle in it, then reads one attribute from that style. getThemeStyle runs once in a
 * screen's onCreate, and its result is passed back into applyActionBarStyle, updateActionBar and
 * getFallbackName. The options handler shows the About dialog or goes up through the manifest's
 * parentActivityName.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the screens. A screen's theme style is the resource id of its theme
 * (the activity's own, else the application's); the icon, the title and the background that the
 * theme's action bar style names are applied to the bar.
 */
final class ActionBarHelper {

	private ActionBarHelper() {
	}

	/**
	 * The theme of the activity as the manifest declares it, falling back to the application's
	 * theme; 0 when neither has one.
	 */
	static int getThemeStyle(Context context) {
		// Only an Activity has a component to look up; any other context, or a failed lookup,
		// falls through to the application theme.
		if (context instanceof Activity) {
			ActivityInfo info = getActivityInfo((Activity)context);
			if (info != null) {
				// getThemeResource already returns the application theme when the activity
				// declares none.
				return info.getThemeResource();
			}
		}
		return context.getApplicationInfo().theme;
	}

	/**
	 * useLogo picks the logo over the icon; homeAsUp shows the up caret on the home item, which
	 * also makes it clickable.
	 */
	static void configureActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		// Clickability is tied to the caret, so with homeAsUp false the home item never reaches
		// handleOptionsItem as android.R.id.home.
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	/**
	 * Sets the icon that the theme's action bar style names, else the activity's icon, and the
	 * title from getFallbackName.
	 */
	static void applyActionBarStyle(Activity activity, ActionBar actionBar, int themeStyle) {
		Drawable icon = null;
		// Index 0 of the returned array is the one requested attribute; every caller reads it and
		// recycles the array before moving on.
		TypedArray a = obtainActionBarAttribute(activity, themeStyle, android.R.attr.icon);
		if (a != null) {
			icon = a.getDrawable(0);
			a.recycle();
		}
		if (icon != null) {
			actionBar.setIcon(icon);
		}
		else {
			// Without a styled icon, the manifest icon is used: the activity's, or the
			// application's when it has none. A value of 0 leaves the bar's current icon in place.
			ActivityInfo info = getActivityInfo(activity);
			if (info != null && info.getIconResource() != 0) {
				actionBar.setIcon(info.getIconResource());
			}
		}
		actionBar.setTitle(getFallbackName(activity, themeStyle));
	}

	/**
	 * Sets the background of the theme's action bar style again, for a bar that was restyled
	 * while the screen was stopped. Does nothing without an action bar or a background.
	 */
	static void updateActionBar(ActionBar actionBar, int themeStyle) {
		if (actionBar == null) {
			return;
		}
		// Resolved against the bar's themed context, and that context's theme is the one copied
		// when themeStyle is 0.
		TypedArray a = obtainActionBarAttribute(
				actionBar.getThemedContext(), 
				themeStyle, 
				android.R.attr.background);
		if (a != null) {
			Drawable background = a.getDrawable(0);
			a.recycle();
			if (background != null) {
				actionBar.setBackgroundDrawable(background);
			}
		}
	}

	/**
	 * The name shown when there is nothing better, e.g. in "Listening to ...": the title of the
	 * theme's action bar style, else the activity's label, which the package manager already
	 * falls back to the application's label for.
	 */
	static String getFallbackName(Activity activity, int themeStyle) {
		TypedArray a = obtainActionBarAttribute(activity, themeStyle, android.R.attr.title);
		if (a != null) {
			CharSequence title = a.getText(0);
			a.recycle();
			// A title of length 0 counts as missing and falls through to the label.
			if (title != null && title.length() > 0) {
				return title.toString();
			}
		}
		ActivityInfo info = getActivityInfo(activity);
		if (info != null) {
			return info.loadLabel(activity.getPackageManager()).toString();
		}
		// Reached only when the activity lookup failed.
		return activity.getString(R.string.app_name);
	}

	/**
	 * The About item of default_options_menu shows dialog 0, DIALOG_ABOUT on every screen. The
	 * home item goes up to the parent activity when the manifest names one, and leaves the screen
	 * in any case, as the up caret that HomeAsUpDecider shows promises.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			// Uses the Activity's managed-dialog API, so the calling screen's onCreateDialog must
			// handle id 0.
			activity.showDialog(0);
			return true;
		}
		// Anything other than About and home is left to the caller, which then tries its own
		// super.
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		String parentName = getParentActivityName(activity);
		if (parentName != null) {
			Intent intent = new Intent();
			intent.setClassName(activity, parentName);
			// CLEAR_TOP finishes the activities above an existing parent in the task and brings
			// that parent forward, instead of stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ActivityLauncher.startIntent(activity, intent);
		}
		// Finishing runs with or without a parent, so for a screen with no parent the home item
		// acts like Back.
		activity.finish();
		return true;
	}

	/**
	 * The manifest's parentActivityName of the activity as a full class name, or null.
	 */
	static String getParentActivityName(Activity activity) {
		ActivityInfo info = getActivityInfo(activity);
		return (info != null) ? info.parentActivityName : null;
	}

	private static ActivityInfo getActivityInfo(Activity activity) {
		try {
			// Flags 0 ask for the basic ActivityInfo only; a component that the package manager
			// cannot find yields null, which every caller checks.
			return activity.getPackageManager().getActivityInfo(
					activity.getComponentName(), 
					0);
		}
		catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Reads one attribute of the action bar style that the theme names (the context's own theme
	 * when themeStyle is 0). Null when the theme names no action bar style; the caller recycles
	 * the array.
	 */
	private static TypedArray obtainActionBarAttribute(Context context, int themeStyle, int attr) {
		// A fresh theme is used, so applying the style here never changes the theme the context
		// itself uses.
		Resources.Theme theme = context.getResources().newTheme();
		if (themeStyle != 0) {
			// force=true lets the style's values override values already present in the new theme.
			theme.applyStyle(themeStyle, true);
		}
		else {
			// A themeStyle of 0 means there is no manifest theme, so the context's current theme
			// is copied in.
			theme.setTo(context.getTheme());
		}
		// Two steps are needed: the theme names the action bar style by reference, and only that
		// style holds the icon, title and background.
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.actionBarStyle });
		int actionBarStyle = a.getResourceId(0, 0);
		a.recycle();
		if (actionBarStyle == 0) {
			return null;
		}
		// Reads attr from the style resource, still resolving theme references through this theme.
		return theme.obtainStyledAttributes(actionBarStyle, new int[] { attr });
	}
}
