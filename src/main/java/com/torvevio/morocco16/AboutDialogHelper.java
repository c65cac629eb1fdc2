package com.torvevio.morocco16;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {
	/**
	 * Reads versionName from the app's own package entry; if the package manager reports the name
	 * as not found, the empty default is returned instead of an exception.
	 */
	private static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	static AlertDialog createAboutDialog(final Context context) {
		String aboutTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

		// The same themed wrapper inflates the layout and builds the dialog, so both the views and
		// the dialog frame take the AboutDialog style.
		ContextThemeWrapper cw = new ContextThemeWrapper(context, R.style.AboutDialog);

		View view = View.inflate(cw, R.layout.about_dialog, null);

		// App Version
		TextView appVersion = (TextView) view.findViewById(R.id.app_version);
		if (appVersion != null) {
			// Html.fromHtml lets the formatted string carry markup, such as the bold tags passed
			// for the developer line below.
			appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
		}

		// App Developer
		TextView appDeveloper = (TextView) view.findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
			// The developer label is made visible here whatever visibility the layout gives it.
			appDeveloper.setVisibility(View.VISIBLE);
		}

		// Build Version
		TextView buildVersion = (TextView) view.findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.5.2/331"));
		}

		// Copyright
		TextView copyrightText = (TextView) view.findViewById(R.id.copyright);
		if (copyrightText != null) {
			copyrightText.setText(context.getString(R.string.about_dialog_copyright, "2015"));
		}

		// Separator
		View separator = view.findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		// These three views, the custom text and the analytics notice are all set GONE, so they
		// take no space in the dialog.
		View andromo = view.findViewById(R.id.about_andromo);
		if (andromo != null) {
			andromo.setVisibility(View.GONE);
		}

		View andromoLogo = view.findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}

		View andromoBanner = view.findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		TextView customText = (TextView) view.findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}

		Analytics.isEnabled();

		View analyticsNotice = view.findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}

		// A null positive listener means OK only dismisses the dialog, and the caller must still
		// call show() on the returned dialog.
		return new AlertDialog.Builder(cw)
				.setTitle(aboutTitle)
				.setView(view)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.ic_launcher_icon)
				.create();
	}
}
