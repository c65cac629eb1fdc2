/*
 * Robolectric tests of Audio68315, Audio68316 and Audio68320 as started from the launcher. Each
 * test checks the listed rows, then plays, pauses and seeks through the shared AudioService, opens
 * track info from the context menu and downloads the http row into AudioCacheService. A loopback
 * HttpServer serves the morning tone bytes, and the cached file must equal them. After the screen
 * and its services are torn down and the screen starts again, the row must still carry its cache
 * mark. The helpers work on any of the screens through a getter and a setter for its playlist
 * field.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torvevio.morocco16.stubs.ShoutcastStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The screens Audio68315, Audio68316 and Audio68320 as a new user meets them: started from the
 * launcher they list their tracks; a tapped row plays, pause pauses, the seek bar moves the
 * service, Track info shows the track's tags (the live stream's status on Audio68320, whose
 * track info reads only streams), and the http file is downloaded into the cache, its row marked
 * then and after a new start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio68315And68316And68320Test {
	/**
	 * Row indexes in every screen's list: row 2 is the live stream, row 3 the http download.
	 */
	private static final int LIVE = 2;
	private static final int DOWNLOAD = 3;

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private byte[] mp3;
	private Host host;
	private ActivityController<? extends Activity> controller;

	@Before
	public void start() throws Exception {
		// Set before any launch, so the screens and services see mounted storage from their first
		// check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaPlayer and MediaMetadataRetriever know an asset by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// These bytes are both what the server sends and what the cached file must equal.
		try (InputStream in = app.getAssets().open("Audio68318/morning_tone.mp3")) {
			mp3 = in.readAllBytes();
		}
		// Port 0 lets the system choose a free loopback port; download() reads it back through
		// getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets the same full mp3 with its exact length, so any URL on this server
		// downloads it.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, mp3.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(mp3);
			}
		});
		server.start();
		host = new Host();
	}

	@After
	public void stop() {
		// stop(0) closes the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void audio68315() throws Exception {
		Audio68315 screen = launch(Audio68315.class, R.array.Audio68315_track_titles, "Audio68315/evening_tone.mp3");
		playPauseSeek(screen);
		assertTags(trackInfo(screen, 0), "Evening Tone");
		// Every screen keeps its list in a field named playlist; the two lambdas give the shared
		// helpers read and write access to it.
		download(screen, s -> s.playlist, (s, p) -> s.playlist = p);
	}

	@Test
	public void audio68316() throws Exception {
		Audio68316 screen = launch(Audio68316.class, R.array.Audio68316_track_titles, "Audio68316/market_bell.mp3");
		playPauseSeek(screen);
		assertTags(trackInfo(screen, 0), "Market Bell");
		download(screen, s -> s.playlist, (s, p) -> s.playlist = p);
	}

	@Test
	public void audio68320() throws Exception {
		Audio68320 screen = launch(Audio68320.class, R.array.Audio68320_track_titles, "Audio68320/desert_wind.mp3");
		playPauseSeek(screen);
		// The stub's stream title and 64 kbps bitrate are what the title and shoutcast fields are
		// checked against below.
		ShoutcastStub stub = ShoutcastStub.start(0, "Desert Wind", 64,
				Paths.get("src/main/assets/Audio68320/desert_wind.mp3"));
		try {
			// Only the live row points at the stub, since Audio68320's track info reads streams
			// only.
			point(screen, s -> s.playlist, (s, p) -> s.playlist = p, LIVE, stub.getStreamUrl());
			Dialog info = trackInfo(screen, LIVE);
			// The dialog title is the row title, a blank line, then the stream's own title.
			assertEquals("Morocco 16 Live" + System.lineSeparator() + System.lineSeparator() + "Desert Wind",
					text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		} finally {
			stub.stop();
		}
		download(screen, s -> s.playlist, (s, p) -> s.playlist = p);
	}

	/**
	 * Starts the screen from its launch intent, with MediaPlayer knowing the first track (three
	 * minutes), and checks that the rows are the screen's tracks. The first track's file carries
	 * the sample tags, here given to MediaMetadataRetriever.
	 */
	private <T extends Activity> T launch(Class<T> cls, int titles, String firstTrack) throws Exception {
		// This is the descriptor whose start offset the transform in start() turns into the
		// metadata key.
		AssetFileDescriptor fd = app.getAssets().openFd(firstTrack);
		// 180000 ms is the three minutes that playPauseSeek expects as the seek bar's maximum.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(180000, 0));
		String key = "asset@" + fd.getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Ensemble");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls);
		ActivityController<T> started = Robolectric.buildActivity(cls, intent).setup();
		// Kept so that download() can pause, stop and destroy this same screen.
		controller = started;
		T screen = started.get();
		host.settle();
		// getChildCount counts only laid-out rows; the h1000dp height set in @Config leaves room
		// for all of them.
		ListView list = screen.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView)list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
		}
		assertEquals(Arrays.asList(app.getResources().getStringArray(titles)), rows);
		return screen;
	}

	/** Taps the first row, pauses with the pause button, and drags the seek bar to 2:00. */
	private void playPauseSeek(Activity screen) {
		AudioService service = host.service(AudioService.class);
		ListView list = screen.findViewById(android.R.id.list);
		// Fires the list's item click on row 0, as a tap would.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settle();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertTrue(AudioItem.isSameItem((AudioItem)list.getAdapter().getItem(0), service.getCurrentItem()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(180000, seekBar.getMax());
		// The listener is called with fromUser true, as a drag would, so the screen sends 120000
		// ms to the service; 120000 ms shows as 2:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120000, true);
		host.settle();
		assertEquals(120000, service.getCurrentPosition());
		assertEquals("2:00", ((TextView)screen.findViewById(R.id.time_current)).getText().toString());
	}

	private static void assertTags(Dialog info, String title) {
		assertEquals(title, text(info, R.id.title_text));
		assertEquals("Test Ensemble", text(info, R.id.artist_text));
		assertEquals("Sample Sounds", text(info, R.id.album_text));
		assertEquals("2015", text(info, R.id.year_text));
	}

	/**
	 * Points the http file at the test's server and downloads it through the context menu: the
	 * file is stored and its row marked, and the mark stays when the screen and the services end
	 * (the cache map is saved) and start again (it is loaded).
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> void download(T screen, Function<T, Playlist> get, BiConsumer<T, Playlist> set)
			throws Exception {
		// The path names the morning tone, but the server ignores paths and returns the same bytes
		// for any of them.
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/morning_tone.mp3";
		point(screen, get, set, DOWNLOAD, uri);
		choose(screen, DOWNLOAD, "Download to cache");
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The download runs in the background, so the test polls until the cache reports the file.
		assertTrue(host.until(() -> cache.hasFile(uri)));
		assertArrayEquals(mp3, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		// The row's mark may lag behind the cache, so it is polled separately.
		assertTrue(host.until(() -> mark(screen, DOWNLOAD) == android.R.drawable.stat_sys_download_done));

		// Ending the screen and both services is what saves the cache map, in a file named after
		// the screen class, such as Audio68315_cache.dat.
		controller.pause().stop().destroy();
		host.settle();
		host.service(AudioService.class).onDestroy();
		cache.onDestroy();
		String cacheFile = screen.getClass().getSimpleName() + "_cache.dat";
		assertTrue(host.until(() -> app.getFileStreamPath(cacheFile).exists()));
		// A new Host, since the old one's services have been destroyed.
		host = new Host();
		// Rebuilt with the same launch intent, the screen lists its asset playlist again. The row
		// is pointed at the server once more before the saved mark is checked.
		T again = (T)Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().get();
		host.settle();
		point(again, get, set, DOWNLOAD, uri);
		assertTrue(host.until(() -> mark(again, DOWNLOAD) == android.R.drawable.stat_sys_download_done));
	}

	/** The sign at the right of the row's title: the cache mark, or 0. */
	private static int mark(Activity screen, int position) {
		ListView list = screen.findViewById(android.R.id.list);
		// Index 2 of getCompoundDrawables is the drawable at the right; its resource id tells
		// which sign it is.
		Drawable sign = ((TextView)list.getChildAt(position).findViewById(R.id.title_text)).getCompoundDrawables()[2];
		return sign == null ? 0 : shadowOf(sign).getCreatedFromResId();
	}

	/** Gives a track of the screen's playlist another URL, as the list and context menu see it. */
	private <T extends Activity> void point(T screen, Function<T, Playlist> get, BiConsumer<T, Playlist> set,
			int position, String url) throws Exception {
		// The playlist is rebuilt from its JSON with only one item's uri changed, so the other
		// items keep everything they had.
		JSONObject json = get.apply(screen).toJson();
		json.getJSONArray("items").getJSONObject(position).put("uri", url);
		Playlist playlist = Playlist.fromJson(json);
		set.accept(screen, playlist);
		((PlaylistAdapter)((ListView)screen.findViewById(android.R.id.list)).getAdapter()).setPlaylist(playlist);
		host.settle();
	}

	private Dialog trackInfo(Activity screen, int position) {
		choose(screen, position, "Track info");
		// The context menu is also an AlertDialog, but it has no title_text field, so only the
		// info dialog passes this check.
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	/** Long-presses the row and picks the context menu item with this title. */
	private void choose(Activity screen, int position, String title) {
		ListView list = screen.findViewById(android.R.id.list);
		list.showContextMenuForChild(list.getChildAt(position));
		// The context menu shows as an AlertDialog whose list holds the item titles.
		ListView items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				// No view is needed; the position alone picks the item.
				items.performItemClick(null, i, i);
				host.settle();
				return;
			}
		}
		// Fails the test when the menu lacks the item, instead of silently doing nothing.
		throw new AssertionError("no " + title + " item");
	}

	/** The text of a field of the track info dialog, or null when the field is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
