/*
 * Parameterized Robolectric tests that run every check once for Audio68322 and once for
 * Audio68325. The constructor takes the asset folder name, the class and the expected row titles.
 * Before each test, every asset in the screen's folder is given a 200000 ms length, and the screen
 * is launched and settled. A ShoutcastStub is then started; it serves a live stream for the track
 * info check and a plain file for the cache download, and it is stopped after each test. The
 * helpers reach the playlist field through a cast to the running screen's class.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvevio.morocco16.stubs.ShoutcastStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio68322 and Audio68325 as a new user tries them, each job once per screen: the
 * screen starts from the launcher with its tracks, plays, pauses, seeks, shuffles and repeats,
 * shows track info, sets a ringtone, shares, caches a download and opens About. Their sample
 * tracks hold no playlist to expand, so the screens offer no refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio68322And68325Test {
	private static final int LIVE = 2;
	private static final int DOWNLOAD = 3;

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Expected row titles in list order; index 2 is the live row and index 3 the download row
		// in both screens.
		return Arrays.asList(
				new Object[] { "Audio68322", Audio68322.class,
						new String[] { "Evening Tone", "Market Bell", "Morocco 16 Live", "Morning Tone (download)" } },
				new Object[] { "Audio68325", Audio68325.class,
						new String[] { "Market Bell", "Desert Wind", "Morocco 16 Live", "Morning Tone (download)" } });
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final String name;
	private final Class<? extends Activity> cls;
	private final String[] titles;
	private Host host;
	private Activity screen;
	private ShoutcastStub stub;

	public Audio68322And68325Test(String name, Class<? extends Activity> cls, String[] titles) {
		this.name = name;
		this.cls = cls;
		this.titles = titles;
	}

	@Before
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String file : app.getAssets().list(name)) {
			AssetFileDescriptor afd = app.getAssets().openFd(name + "/" + file);
			// 200000 ms is 3:20, so any row can play and be sought through.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(200000, 0));
			afd.close();
		}
		host = new Host();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls);
		screen = Robolectric.buildActivity(cls, launch).setup().get();
		host.settle();
		// The stub's stream title shows in the track info title, and its file is the morning tone
		// that the cache test compares.
		stub = ShoutcastStub.start(0, "Desert Wind, Live", 64, Paths.get("src/main/assets/Audio68318/morning_tone.mp3"));
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	@Test
	public void playsPausesSeeksShufflesAndRepeatsTheListedTracks() {
		ListView list = screen.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		}
		assertEquals(Arrays.asList(titles), rows);

		AudioService service = host.service(AudioService.class);
		// Row 1 is used, so the checks also show that the tapped row, not the first one, plays.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(titles[1], text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// 60000 ms, sent as a user drag, shows as 1:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		host.settle();
		assertEquals(60000, service.getCurrentPosition());
		assertEquals("1:00", text(R.id.time_current));

		menu(R.id.shuffle_mode_on);
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
		// menu() returns whether the screen handled the item, so this also proves repeat-one is
		// offered.
		assertTrue(menu(R.id.repeat_mode_single));
		assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
		// With repeat one the track starts again at its end.
		click(R.id.play);
		// Resumed at 1:00 of a 3:20 track, 140000 ms remain; 141000 ms of looper time passes the
		// end by 1000 ms, so repeat one must have restarted the same track near its start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(141000));
		host.settle();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(titles[1], service.getNowPlayingText());
		assertTrue(service.getCurrentPosition() < 2000);
	}

	@Test
	public void showsTrackInfoOfAFileAndOfTheLiveStream() throws Exception {
		// The shadow knows a descriptor by its offset; the tags are those of the sample files.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The first item's uri is its file name inside the screen's asset folder.
		AssetFileDescriptor fd = app.getAssets().openFd(name + "/" + playlist().getItem(0).getUri());
		String key = "asset@" + fd.getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Ensemble");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		Dialog info = trackInfo(0);
		assertEquals(titles[0], dialogText(info, R.id.title_text));
		assertEquals("Test Ensemble", dialogText(info, R.id.artist_text));
		assertEquals("Sample Sounds", dialogText(info, R.id.album_text));
		assertEquals("2015", dialogText(info, R.id.year_text));
		// A file's track info hides the stream field.
		assertNull(dialogText(info, R.id.shoutcast_text));
		// Robolectric prepares a dialog only when it is created: the next one is created anew.
		screen.removeDialog(2);

		// Only the live row points at the stub; row 0 keeps its asset.
		pointAt(LIVE, stub.getStreamUrl());
		info = trackInfo(LIVE);
		String n = System.lineSeparator();
		// The title joins the row title, a blank line and the stream's title.
		assertEquals(titles[LIVE] + n + n + "Desert Wind, Live", dialogText(info, R.id.title_text));
		assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Stream is online" + n));
		// A stream's info hides the tag fields, so the artist field reads null.
		assertNull(dialogText(info, R.id.artist_text));
	}

	@Test
	public void setsTheFirstTrackAsRingtone() throws Exception {
		// MediaStoreRows is registered as the MediaStore provider, so the row the screen inserts
		// can be read back.
		RingtoneShareTest.MediaStoreRows media = Robolectric.setupContentProvider(
				RingtoneShareTest.MediaStoreRows.class, MediaStore.AUTHORITY);
		choose(0, R.string.audio_context_menu_ringtone);
		assertTrue(host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The uri's id counts from 1 into the provider's rows list, so id 1 reads rows.get(0); its
		// DATA column is the copied file's path.
		File copy = new File(media.rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), copy.getParentFile());
		try (InputStream asset = app.getAssets().open(name + "/" + playlist().getItem(0).getUri())) {
			// The copy must be byte for byte the first track's asset.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void sharesATrack() {
		choose(1, R.string.audio_context_menu_share);
		// The share intent is looked up among the application's started activities.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The shared text is "Listening to " followed by the row's title.
		assertEquals("Listening to " + titles[1], sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cachesADownloadAndMarksItsRow() throws Exception {
		// The stub's file URL serves the morning tone, so this test needs no server of its own.
		String uri = stub.getFileUrl();
		pointAt(DOWNLOAD, uri);
		choose(DOWNLOAD, R.string.audio_context_menu_cache_download);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Both the cached file and the row's mark arrive in the background, so they are polled
		// together.
		assertTrue(host.until(() -> cache.hasFile(uri) && mark(DOWNLOAD) == android.R.drawable.stat_sys_download_done));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio68318/morning_tone.mp3")),
				Files.readAllBytes(Paths.get(cache.getFilePath(uri))));
	}

	@Test
	public void opensAboutAndOffersNoRefresh() {
		assertTrue(menu(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		// False means no menu item has the refresh id, so the screen offers no refresh.
		assertFalse(menu(R.id.refresh));
	}

	/** The screen's playlist (both screens keep it in a field of that name). */
	private Playlist playlist() {
		return screen instanceof Audio68322 ? ((Audio68322) screen).playlist : ((Audio68325) screen).playlist;
	}

	/** Gives the track at the position another URI, in the screen's playlist and its list. */
	private void pointAt(int position, String uri) throws Exception {
		// Only the one item's uri changes; the rebuilt playlist keeps every other item as it was.
		JSONObject json = playlist().toJson();
		json.getJSONArray("items").getJSONObject(position).put("uri", uri);
		Playlist moved = Playlist.fromJson(json);
		if (screen instanceof Audio68322) {
			((Audio68322) screen).playlist = moved;
		} else {
			((Audio68325) screen).playlist = moved;
		}
		((PlaylistAdapter) ((ListView) screen.findViewById(android.R.id.list)).getAdapter()).setPlaylist(moved);
		host.settle();
	}

	/** Long-presses the row and picks the context menu item with this title. */
	private void choose(int position, int title) {
		ListView list = screen.findViewById(android.R.id.list);
		list.showContextMenuForChild(list.getChildAt(position));
		// The context menu shows as an AlertDialog whose list holds the item titles.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Titles are compared as resolved strings, so the check follows the app's resources.
			if (screen.getString(title).equals(items.getAdapter().getItem(i).toString())) {
				// No view is needed; the position alone picks the item.
				items.performItemClick(null, i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no " + screen.getString(title) + " item");
	}

	/** Track info from the row's context menu: the dialog once it shows. */
	private Dialog trackInfo(int position) {
		choose(position, R.string.audio_context_menu_track_info);
		// Waits for a showing dialog with an artist_text field, which the context menu's dialog
		// lacks.
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	private boolean menu(int id) {
		// Fires the options item with this id as a menu tap would; the result says whether the
		// screen handled it.
		boolean handled = screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		host.settle();
		return handled;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int icon(int id) {
		// The resource id the indicator's drawable was made from tells which state it shows.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The sign at the right of the row's title: the cache mark, or 0. */
	private int mark(int position) {
		ListView list = screen.findViewById(android.R.id.list);
		// Index 2 of getCompoundDrawables is the drawable at the right of the title.
		Drawable sign = ((TextView) list.getChildAt(position).findViewById(R.id.title_text)).getCompoundDrawables()[2];
		return sign == null ? 0 : shadowOf(sign).getCreatedFromResId();
	}

	/** The text of a field of the track info dialog, or null when the field is hidden. */
	private static String dialogText(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
