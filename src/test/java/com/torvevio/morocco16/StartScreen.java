/*
 * Starts one launcher activity of the app under Robolectric with native graphics and reports what
 * it shows. start picks the first manifest activity that matches the -Dscreen suffix (any activity
 * when it is empty) and resolves for the launcher intent. It builds that activity through the
 * intent, settles Host, prints the title and every list row, and draws the window into
 * target/<simple class name>.png. text flattens a row's views into one line.
 */
package com.torvevio.morocco16;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: does the launcher's part under Robolectric. It starts the launcher activity named by
 * -Dscreen (default: the first launcher activity of the manifest) through its launch intent,
 * prints the rows of its list and writes a PNG of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String screen = System.getProperty("screen", "");
		PackageManager pm = app.getPackageManager();
		Intent intent = null;
		for (ActivityInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, info.name);
			// A name match is not enough; the activity must also resolve for the launcher intent.
			if ((screen.isEmpty() || info.name.endsWith("." + screen)) && pm.resolveActivity(launch, 0) != null) {
				intent = launch;
				break;
			}
		}
		if (intent == null) {
			throw new IllegalArgumentException("No launcher activity " + screen);
		}
		Host host = new Host();
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		host.settle();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
		ListView list = activity.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Rows are numbered from 1, and each row view is built fresh with no view to recycle.
			System.out.println("  " + (i + 1) + ". " + text(adapter.getView(i, null, list)));
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String file = "target/" + activity.getClass().getSimpleName() + ".png";
		// FileOutputStream throws when the target directory does not exist.
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: " + file);
	}

	private static String text(View view) {
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			// Hidden or empty text counts as nothing.
			return view.getVisibility() == View.VISIBLE && t.length() > 0 ? t.toString() : "";
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String part = text(group.getChildAt(i));
				if (!part.isEmpty()) {
					// Non-empty parts are joined with " | ", so a row with a title and a hidden
					// description prints just the title.
					s.append(s.length() > 0 ? " | " : "").append(part);
				}
			}
		}
		return s.toString();
	}
}
