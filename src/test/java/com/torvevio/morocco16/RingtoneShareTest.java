/*
 * Checks Audio68318's context and options menus for setting default sounds and for sharing, under
 * Robolectric. start mounts external storage and registers MediaStoreRows to record the rows that
 * SetRingtoneService inserts. It then launches the screen and settles Host. choose long-clicks a
 * row and picks a menu item by its title, result finds the service's broadcast for one sound type,
 * and assertRefused and assertShared check the outcomes. The broadcast history builds up within a
 * test, so results are told apart by sound type.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The context menu's Ringtone, Notification sound and Alarm sound items through
 * SetRingtoneService, the screen's refusals, and Share from the context and options menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MediaStoreRows media;
	private Host host;
	private Audio68318 screen;

	@Before
	public void start() {
		// Storage is mounted for every test; the refusal test unmounts it later to get the
		// no-storage refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore.AUTHORITY, so the service's inserts land in media.rows.
		media = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		host = new Host();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Audio68318.class);
		screen = Robolectric.buildActivity(Audio68318.class, launch).setup().get();
		host.settle();
	}

	@Test
	public void setsTheFirstTrackAsEachDefaultSound() throws Exception {
		// The first row's bundled asset, which each copy must match byte for byte.
		byte[] asset = read(app.getAssets().open("Audio68318/morning_tone.mp3"));
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int[] items = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		// The three arrays line up by index: sound type, menu item text and expected public
		// folder.
		for (int i = 0; i < types.length; i++) {
			int type = types[i];
			assertTrue(choose(0, items[i]));
			assertTrue(host.until(() -> result(type) != null));
			Intent result = result(type);
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			assertEquals(uri.toString(), result.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
			// Row ids are 1-based positions in media.rows, so id 1 is rows.get(0); the DATA column
			// holds the copy's path.
			File copy = new File(media.rows.get((int) ContentUris.parseId(uri) - 1)
					.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning_tone.mp3"), copy);
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void refusesALiveStreamNoStorageAndARingtoneWithoutAPhone() {
		// Row 2 must be refused as a live stream, with the sound's name in the toast.
		assertTrue(choose(2, R.string.audio_context_menu_ringtone));
		assertRefused(RingtoneManager.TYPE_RINGTONE,
				screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)));

		// Without a phone the menu leaves Ringtone out, a Ringtone item from a menu built earlier
		// is refused, and the alarm sound is still set.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// choose returns false because the menu no longer offers Ringtone.
		assertFalse(choose(0, R.string.audio_context_menu_ringtone));
		// Stands for a Ringtone item from an older menu and is passed straight to
		// onContextItemSelected, since no current menu offers it.
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		screen.onContextItemSelected(ringtone);
		assertRefused(RingtoneManager.TYPE_RINGTONE, screen.getString(R.string.unable_to_set_ringtone_on_wifi));
		assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
		// Only the ringtone is refused without a phone.
		assertTrue(host.until(() -> result(RingtoneManager.TYPE_ALARM) != null));

		// Storage is unmounted only after the alarm sound was set, so the refusal comes from this
		// later choice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
		assertRefused(RingtoneManager.TYPE_NOTIFICATION, screen.getString(
				R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)));
	}

	@Test
	public void sharesATrackAndTheScreen() throws Exception {
		assertTrue(choose(0, R.string.audio_context_menu_share));
		assertShared("Listening to Morning Tone", shadowOf(app).getNextStartedActivity());
		// Row 3's share text also carries the track's download link.
		assertTrue(choose(3, R.string.audio_context_menu_share));
		assertShared("Listening to Morning Tone (download) http://127.0.0.1:8000/morning_tone.mp3",
				shadowOf(app).getNextStartedActivity());

		// The options menu's share item lists the apps that take the screen's share intent.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		// A fake mail activity that accepts plain-text ACTION_SEND becomes the only share target.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Opens the provider's list of share targets (it returns false without a presenter).
		menu.performIdentifierAction(R.id.share, 0);
		Menu targets = menu.findItem(R.id.share).getSubMenu();
		// Only the fake mail activity resolves, so the list has exactly one target.
		assertEquals(1, targets.size());
		assertTrue(((MenuBuilder) targets).performItemAction(targets.getItem(0), 0));
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		// The screen's own share text is listening_to filled in with the screen's title.
		assertShared(screen.getString(R.string.listening_to, screen.getTitle()), sent);
	}

	/** Long-clicks the row and picks the item from its context menu; false when it is not offered. */
	private boolean choose(int position, int item) {
		ListView list = screen.getListView();
		// setSelection brings the row on screen, and idling the main looper lays it out so that it
		// has a child view.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible row, so position 3 with row 1 first visible
		// is child 2.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = menu.getListView().getAdapter();
		// Searches the items from last to first by title; index ends at -1 when none matches.
		int index = rows.getCount() - 1;
		while (index >= 0 && !((MenuItem) rows.getItem(index)).getTitle().equals(screen.getString(item))) {
			index--;
		}
		if (index >= 0) {
			shadowOf(menu).clickOnItem(index);
		}
		// The menu is dismissed whether or not an item was clicked, so none is left showing for
		// the next choose.
		menu.dismiss();
		return index >= 0;
	}

	/** The service's RINGTONE_SET or ERROR broadcast for the type. */
	private Intent result(int type) {
		// Returns the first match in send order, or null. A broadcast without the type extra reads
		// as -1 and matches none of the RingtoneManager types used here.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1) == type
					&& (SetRingtoneService.ACTION_RINGTONE_SET.equals(intent.getAction())
							|| SetRingtoneService.ACTION_ERROR.equals(intent.getAction()))) {
				return intent;
			}
		}
		return null;
	}

	/** The toast is shown and the service is not asked. */
	private void assertRefused(int type, String toast) {
		// Settles first, so that a request the screen had sent would already have its broadcast.
		host.settle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(result(type));
	}

	private static void assertShared(String text, Intent intent) {
		assertNotNull(intent);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static byte[] read(InputStream in) throws Exception {
		// The stream is closed even when reading fails.
		try (InputStream s = in) {
			return s.readAllBytes();
		}
	}

	/** The media store's part: keeps the inserted rows and answers the MIME type of each. */
	public static class MediaStoreRows extends ContentProvider {
		/**
		 * Inserted values in insert order; a row's id is its index plus one.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert gets id 1, the second id 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Answers the MIME type stored with the row that the URI's id names.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		/**
		 * No other operation keeps state: delete and update report zero rows and query returns no
		 * cursor.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
