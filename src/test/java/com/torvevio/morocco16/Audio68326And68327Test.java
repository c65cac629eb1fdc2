/*
 * Runs the same five scenarios on two list screens, Audio68326 and Audio68327, with each public
 * test handing a private scenario method the screen class and the values that differ between them.
 * Every scenario starts the screen with launch and then works it only through what a user touches:
 * list rows, control buttons, the seek bar, the options menu and the context menu reached by
 * choose. After each action the helpers let Host run started services and the main looper, so
 * assertions see settled state. MediaPlayer and MediaMetadataRetriever shadows are fed per asset,
 * keyed by descriptor offset, and the download scenario repoints the fourth row at a local
 * HttpServer.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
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

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens Audio68326 and Audio68327 as a new user tries them, each started from the
 * launcher and driven through its rows, controls, options menu and context menu. Neither screen's
 * tracks hold a playlist to expand, so neither offers Refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio68326And68327Test {
	/**
	 * Titles the list must show, top to bottom; index 1 is the track most scenarios act on, and
	 * index 3 is the row cachesADownload repoints at its server.
	 */
	private static final String[] ROWS_68326 = { "Desert Wind", "Morning Tone", "Morocco 16 Live",
			"Morning Tone (download)" };
	/**
	 * Same layout as ROWS_68326, so plays taps index 1 on both screens and expects that row's
	 * title as the playing track.
	 */
	private static final String[] ROWS_68327 = { "Morning Tone", "Evening Tone", "Morocco 16 Live",
			"Morning Tone (download)" };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Recreated in start for every test, so each test gets fresh service instances and an emptied
	 * StartedServices queue.
	 */
	private Host host;

	@Before
	public void start() {
		// Marks external storage as mounted before any screen starts, since setsRingtone expects
		// its copy in the public Ringtones directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The shadows know an asset descriptor by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Built after the transform is set, because Host creates both services at once and they
		// may open descriptors.
		host = new Host();
	}

	/**
	 * Each public test passes only its screen class and the values that differ to a shared
	 * scenario below.
	 */
	@Test
	public void audio68326Plays() throws Exception {
		plays(Audio68326.class, ROWS_68326);
	}

	@Test
	public void audio68327Plays() throws Exception {
		plays(Audio68327.class, ROWS_68327);
	}

	@Test
	public void audio68326ShowsTrackInfo() throws Exception {
		showsTrackInfo(Audio68326.class, "Morning Tone", "A calm sine tone, bundled with the app.");
	}

	@Test
	public void audio68327ShowsTrackInfo() throws Exception {
		showsTrackInfo(Audio68327.class, "Evening Tone", "A lower sine tone, bundled with the app.");
	}

	@Test
	public void audio68326SetsRingtone() throws Exception {
		setsRingtone(Audio68326.class);
	}

	@Test
	public void audio68327SetsRingtone() throws Exception {
		setsRingtone(Audio68327.class);
	}

	@Test
	public void audio68326Shares() {
		shares(Audio68326.class, "Listening to Morning Tone");
	}

	@Test
	public void audio68327Shares() {
		shares(Audio68327.class, "Listening to Evening Tone");
	}

	@Test
	public void audio68326CachesADownload() throws Exception {
		cachesADownload(Audio68326.class);
	}

	@Test
	public void audio68327CachesADownload() throws Exception {
		cachesADownload(Audio68327.class);
	}

	@Test
	public void audio68326OpensAboutAndOffersNoRefresh() {
		opensAboutAndOffersNoRefresh(Audio68326.class);
	}

	@Test
	public void audio68327OpensAboutAndOffersNoRefresh() {
		opensAboutAndOffersNoRefresh(Audio68327.class);
	}

	/** Rows; tap the second to play, pause, seek, play; repeat one at its end; shuffle. */
	private void plays(Class<? extends ListActivity> cls, String[] rows) throws Exception {
		// Rows are read right after launch, so the order checked is the one the screen loads
		// first.
		ListActivity screen = launch(cls);
		assertEquals(Arrays.asList(rows), rows(screen));
		// The shadow player recognises a track by the DataSource made from its descriptor, so this
		// registers row 1's asset with 240000 ms; that duration gives the 4:00 asserted below.
		AssetFileDescriptor afd = app.getAssets().openFd(asset(screen, 1));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd),
				new ShadowMediaPlayer.MediaInfo(240000, 0));
		// The same instance that Host binds and sends started intents to, so its state reflects
		// what the screen asked for.
		AudioService service = host.service(AudioService.class);

		tapRow(screen, 1);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(rows[1], text(screen, R.id.track_title));
		// 240000 ms is 240 s, shown as minutes and seconds: 4:00.
		assertEquals("4:00", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

		click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would; 120000 ms is the
		// middle of the track, and settle delivers the resulting seek to the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120000, true);
		host.settle();
		assertEquals(120000, service.getCurrentPosition());
		// 120000 ms is 120 s, shown as 2:00.
		assertEquals("2:00", text(screen, R.id.time_current));
		click(screen, R.id.play);
		assertEquals(PlayerState.Playing, service.getPlayerState());

		menu(screen, R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_indicator_repeat_one, icon(screen, R.id.indicator_repeat));
		// After the seek the position is 120000, so 121000 ms of looper time runs about a second
		// past the 240000 ms end. With repeat one the same title plays again from the start, hence
		// a position under 2000.
		clock(121000);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(rows[1], service.getCurrentItem().getTitle());
		assertTrue(service.getCurrentPosition() < 2000);

		// Shuffle is checked on both the indicator drawable and the playlist the service holds.
		menu(screen, R.id.shuffle_mode_on);
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(screen, R.id.indicator_shuffle));
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
	}

	/** Track info of the second row: the tags of its asset and its description. */
	private void showsTrackInfo(Class<? extends ListActivity> cls, String title, String description)
			throws Exception {
		// Metadata must be registered after launch, because the key needs the asset path from the
		// screen's playlist.
		ListActivity screen = launch(cls);
		// Not closed: closing needs java.io opened to Robolectric.
		String key = "asset@" + app.getAssets().openFd(asset(screen, 1)).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Test Ensemble");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Sample Sounds");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");

		choose(screen, 1, R.string.audio_context_menu_track_info);
		// The dialog's fields may fill in after background work, so Host.until polls until the
		// title view exists before anything is read.
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// text on a dialog returns null for hidden fields, so each equality also proves that field
		// is visible.
		assertEquals(title, text(info, R.id.title_text));
		assertEquals("Test Ensemble", text(info, R.id.artist_text));
		assertEquals("Sample Sounds", text(info, R.id.album_text));
		assertEquals("2015", text(info, R.id.year_text));
		assertEquals(description, text(info, R.id.description_text));
	}

	/** Ringtone of the second row: SetRingtoneService copies its asset and makes it the default. */
	private void setsRingtone(Class<? extends ListActivity> cls) throws Exception {
		// A provider from RingtoneShareTest is registered under the MediaStore authority and keeps
		// the rows inserted into it, so the file behind the new ringtone URI can be read back.
		RingtoneShareTest.MediaStoreRows media = Robolectric.setupContentProvider(
				RingtoneShareTest.MediaStoreRows.class, MediaStore.AUTHORITY);
		ListActivity screen = launch(cls);
		choose(screen, 1, R.string.audio_context_menu_ringtone);
		int type = RingtoneManager.TYPE_RINGTONE;
		// Polled because the copy and the default-setting run in a started service that Host
		// drives in steps.
		assertTrue(host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The id at the end of the ringtone URI is used as a 1-based index into the recorded rows:
		// id 1 reads rows.get(0), whose DATA column holds the path of the written copy.
		File copy = new File(media.rows.get((int) ContentUris.parseId(uri) - 1)
				.getAsString(MediaStore.MediaColumns.DATA));
		String asset = asset(screen, 1);
		// The copy must sit in the public Ringtones directory under the asset's own file name and
		// hold exactly the asset's bytes.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
				new File(asset).getName()), copy);
		assertArrayEquals(read(asset), Files.readAllBytes(copy.toPath()));
	}

	/**
	 * Share from the second row's context menu must start an ACTION_SEND of plain text whose body
	 * names the track.
	 */
	private void shares(Class<? extends ListActivity> cls, String text) {
		ListActivity screen = launch(cls);
		choose(screen, 1, R.string.audio_context_menu_share);
		// getNextStartedActivity returns the recorded intent without running it, so no chooser or
		// receiving app is needed.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Download to cache of the http file, pointed at the test's server: the file and its mark. */
	private void cachesADownload(Class<? extends ListActivity> cls) throws Exception {
		// Both screens are served the bytes of Audio68327's asset; the test only needs the cached
		// file to equal what was sent.
		byte[] mp3 = read("Audio68327/morning_tone.mp3");
		// Port 0 lets the system pick a free loopback port, read back when the URI is built.
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets a 200 with Content-Length set to the file size, then the whole file.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, mp3.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(mp3);
			}
		});
		server.start();
		try {
			ListActivity screen = launch(cls);
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/morning_tone.mp3";
			// The playlist goes through JSON so only item 3's uri changes and every other item
			// stays as loaded.
			JSONObject json = playlist(screen).toJson();
			json.getJSONArray("items").getJSONObject(3).put("uri", uri);
			setPlaylist(screen, Playlist.fromJson(json));
			choose(screen, 3, R.string.audio_context_menu_cache_download);
			AudioCacheService cache = host.service(AudioCacheService.class);
			// The download runs off the main thread, so the cache state is polled, up to Host's
			// ten-second limit.
			assertTrue(host.until(() -> cache.hasFile(uri)));
			assertArrayEquals(mp3, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
			// The row's mark changes after the service reports completion, so it is polled as
			// well.
			assertTrue(host.until(() -> mark(screen, 3) == android.R.drawable.stat_sys_download_done));
		} finally {
			// In finally so the server stops and frees its port even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * Options panel check: Refresh must be absent, About present and opening a dialog with the
	 * version text.
	 */
	private void opensAboutAndOffersNoRefresh(Class<? extends ListActivity> cls) {
		ListActivity screen = launch(cls);
		// A fresh MenuBuilder filled through onCreatePanelMenu, as the window would, lets the test
		// inspect the items without showing the menu.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.about));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 1.0", text(about, R.id.app_version));
	}

	/**
	 * setup runs the activity through create, start and resume with a launcher intent; settle then
	 * lets services started or bound during startup finish before the test looks.
	 */
	private <T extends ListActivity> T launch(Class<T> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls);
		T screen = Robolectric.buildActivity(cls, intent).setup().get();
		host.settle();
		return screen;
	}

	private static Playlist playlist(ListActivity screen) {
		// Any screen that is not an Audio68326 is cast to Audio68327, so only these two classes
		// may be passed to the scenarios.
		return screen instanceof Audio68326 ? ((Audio68326) screen).playlist : ((Audio68327) screen).playlist;
	}

	/** Gives the screen and its list another playlist, as a load by its playlist manager does. */
	private static void setPlaylist(ListActivity screen, Playlist playlist) {
		// The field and the adapter both get the new playlist, since context menu actions and the
		// drawn rows may read either.
		if (screen instanceof Audio68326) {
			((Audio68326) screen).playlist = playlist;
		} else {
			((Audio68327) screen).playlist = playlist;
		}
		((PlaylistAdapter) screen.getListAdapter()).setPlaylist(playlist);
		// Idling the main looper lets the adapter's change redraw the rows before choose reads
		// children by position.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The asset path of the row's track: the screen's folder and the track's file. */
	private static String asset(ListActivity screen, int position) {
		// Folder and item uri joined with a slash, the same relative form read and openFd take.
		return playlist(screen).getFolder() + "/" + playlist(screen).getItem(position).getUri();
	}

	/**
	 * Reads attached child views only, so rows must fit on screen; the h1000dp qualifier on the
	 * class keeps all four visible.
	 */
	private static List<String> rows(ListActivity screen) {
		List<String> titles = new ArrayList<>();
		ListView list = screen.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		}
		return titles;
	}

	private void tapRow(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// Child index equals adapter position only while the list is unscrolled; position is
		// passed as the id too.
		list.performItemClick(list.getChildAt(position), position, position);
		host.settle();
	}

	/** Long-presses the row and picks the item with this title from its context menu. */
	private void choose(ListActivity screen, int position, int title) {
		// The menu opens as an AlertDialog list. Items are matched against the string resource's
		// text and the first match is clicked; no match throws AssertionError naming the item, so
		// a missing option fails clearly.
		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(position));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (screen.getString(title).equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no " + screen.getString(title) + " item");
	}

	private void click(ListActivity screen, int id) {
		// Every control action is followed by settle, so service commands and the screen's updates
		// land before the next assertion.
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(ListActivity screen, int id) {
		// Sends the item id straight to the window's options panel, the path a menu selection
		// takes, without opening the menu.
		screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		host.settle();
	}

	private void clock(long ms) {
		// Advances the paused main looper's clock by ms, running whatever was posted for that
		// span, then settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	private byte[] read(String asset) throws Exception {
		// Closed by try-with-resources; readAllBytes returns the whole asset.
		try (InputStream in = app.getAssets().open(asset)) {
			return in.readAllBytes();
		}
	}

	private static String text(ListActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of a dialog's field, or null when the field is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null rather than its stale text, so callers can tell hidden from
		// empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static boolean shown(ListActivity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int icon(ListActivity screen, int id) {
		// getCreatedFromResId gives the resource the drawable came from, so icons are compared as
		// resource ids.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The sign at the right of the row's title: the cache mark, or 0. */
	private static int mark(ListActivity screen, int position) {
		TextView title = screen.getListView().getChildAt(position).findViewById(R.id.title_text);
		// Index 2 of the compound drawables is the right-hand one; the order is left, top, right,
		// bottom.
		Drawable sign = title.getCompoundDrawables()[2];
		return sign == null ? 0 : shadowOf(sign).getCreatedFromResId();
	}
}
