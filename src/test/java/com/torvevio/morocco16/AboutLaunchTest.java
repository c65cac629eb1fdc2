/*
 * Robolectric tests on Audio68318, started from its launcher intent. They check that About shows
 * the manifest version and that ActivityLauncher starts a screen by class name only while the
 * caller is in front. They also check that the Up item finishes the screen and that every disabled
 * ad handler refuses to show. Before each test a new Host is built and settled after setup, so the
 * screen's start-up work has run.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The About item, ActivityLauncher through ActivityLifecycleTracker, the home item and
 * the disabled ad handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutLaunchTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio68318> controller;
	private Audio68318 screen;

	@Before
	public void start() {
		host = new Host();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Audio68318.class);
		// setup() takes the activity through create, start, resume and becoming visible, so its
		// menu and action bar exist.
		controller = Robolectric.buildActivity(Audio68318.class, launch).setup();
		screen = controller.get();
		host.settle();
	}

	@Test
	public void aboutShowsTheManifestVersion() {
		assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void launchesByNameOnceTheScreenIsInFront() {
		// NoSuchScreen names no screen class and starts nothing, so the two starts checked below
		// are both Audio68322.
		ActivityLauncher.launchByName(screen, "NoSuchScreen", "Nothing");
		ActivityLauncher.launchByName(screen, "Audio68322", "Second");
		// The start waits while the screen is paused and comes when it is back in front.
		controller.pause();
		ActivityLauncher.launchByName(screen, "Audio68322", "Third");
		host.settle();
		// Only the launch made while the screen was resumed has started; the one made during the
		// pause is still held.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName(app, Audio68322.class), started.getComponent());
		assertNull(shadowOf(screen).getNextStartedActivity());
		controller.resume();
		host.settle();
		// Resuming releases the held launch, exactly once, as the following null shows.
		assertEquals(new ComponentName(app, Audio68322.class), shadowOf(screen).getNextStartedActivity().getComponent());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void homeGoesUpAndLeavesTheScreen() {
		// Home must be set to go up, or the click below would not be the Up action.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void disabledHandlersNeverShow() {
		FrameLayout group = new FrameLayout(screen);
		for (BaseVisibilityHandler handler : new BaseVisibilityHandler[] { new DisabledAdHandler(),
				new DisabledBannerHandler(), new DisabledInterstitialHandler(), new DisabledNativeAdHandler(),
				new DisabledPopupHandler() }) {
			assertFalse(handler.canShow(screen));
			// A fresh empty group and ViewContext suffice, since each handler must refuse whatever
			// it is given.
			assertFalse(handler.canShowInGroup(screen, group, new ViewContext()));
		}
	}
}
