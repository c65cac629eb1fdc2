/*
 * Drives the Audio screens' playlist managers end to end under Robolectric. Each test starts a
 * loopback HTTP server whose handler counts fetches and answers with the current value of served.
 * The TrackArrays resource shadow points the screen's playlist track at that server. Tests then
 * start Audio68318 or send intents straight to a manager, and wait on Host until the status read
 * back from the manager, or the list adapter's titles, match. Finally they check the fetch count,
 * the saved JSON file and the broadcasts. TrackArrays and the manager's current playlist are
 * static and outlive each test, so serve and stop reset them around every test.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The playlist job: load, expand and save through the screens' playlist managers, mostly
 * Audio68318's. The screens' own sample tracks hold no playlist track, so TrackArrays gives a
 * screen a track list with one (a bundled file and a playlist served by this test on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.TrackArrays.class)
public class PlaylistTest {
	/**
	 * Name of the file the manager saves to in the app's files directory; saved() reads it, and
	 * the cancel test checks that it was never written.
	 */
	private static final String FILE = "Audio68318_playlist.json";
	/**
	 * Screens whose playlist managers are looked up by reflection as screen + "_PlaylistManager"
	 * and driven by intents whose actions carry the same name.
	 */
	private static final String[] MANAGERS = { "Audio68316", "Audio68318", "Audio68320", "Audio68322",
			"Audio68325", "Audio68326", "Audio68327" };
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts requests across the server's threads, so a test can tell a fetch from a load of the
	 * saved file.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * Holds slow requests until it is counted down, by cancelDropsTheExpansionInProgress or by
	 * stop.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Body of every response; volatile because tests change it on the test thread while server
	 * threads read it. It starts as an extended M3U with two titled entries.
	 */
	private volatile String served = "#EXTM3U\n#EXTINF:-1,Served A\na.mp3\n#EXTINF:-1,Served B\nb.mp3\n";
	private volatile boolean slow;
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free loopback port; base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			try {
				if (slow) {
					// Waits at most ten seconds, then answers anyway, so a request that is never
					// released cannot hang the server.
					release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and still sends the response.
				Thread.currentThread().interrupt();
			}
			byte[] body = served.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, not the string length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Every test starts from the default track arrays, whose second track is the playlist at
		// base + "list.m3u"; the handler answers any path under "/".
		tracks(base + "list.m3u");
		// The manager's current playlist is static, so one left by an earlier test would otherwise
		// reach the next screen.
		Audio68318_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void stop() {
		// Frees any request still blocked on release before the server stops.
		release.countDown();
		server.stop(0);
		// Clears the shadow's statics so that later tests read the real string arrays.
		TrackArrays.tracks = null;
		TrackArrays.screen = "Audio68318";
	}

	@Test
	public void firstStartExpandsAndSavesSecondStartLoadsRefreshExpandsAgain() throws Exception {
		Host host = new Host();
		ActivityController<Audio68318> first = start(host);
		assertTrue(host.until(() -> status() == PlaylistStatus.SAVED
				&& titles(first.get()).equals(Arrays.asList("Morning Tone", "Served A", "Served B"))));
		assertEquals(1, fetches.get());
		assertTrue(saved().contains("Served B"));
		first.pause().stop().destroy();
		host.settle();

		// Switches to a one-entry PLS, so a later fetch can be told apart from the saved list by
		// its titles.
		served = "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/c.mp3\nTitle1=Served C\n";
		Audio68318 second = start(host).get();
		// The old titles show that the second screen read the saved file rather than fetching the
		// new body.
		assertTrue(host.until(() -> titles(second).equals(Arrays.asList("Morning Tone", "Served A", "Served B"))));
		host.settle();
		assertEquals("loaded from the saved file, not fetched", 1, fetches.get());

		// Refresh fetches even though a saved file exists: the count goes to 2 and the file now
		// holds Served C.
		assertTrue(shadowOf(second).clickMenuItem(R.id.refresh));
		assertTrue(host.until(() -> status() == PlaylistStatus.SAVED
				&& titles(second).equals(Arrays.asList("Morning Tone", "Served C"))));
		assertEquals(2, fetches.get());
		assertTrue(saved().contains("Served C"));
	}

	@Test
	public void aStaleSavedFileIsExpandedAgain() throws Exception {
		Host host = new Host();
		ActivityController<Audio68318> first = start(host);
		assertTrue(host.until(() -> status() == PlaylistStatus.SAVED && titles(first.get()).size() == 3));
		first.pause().stop().destroy();
		host.settle();
		JSONObject json = new JSONObject(saved());
		// Moves the saved timestamp 25 hours (25 × 3600 × 1000 ms) into the past and keeps the
		// rest of the file.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		Files.write(new File(app.getFilesDir(), FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		// An M3U with no #EXTINF line, so its one entry has no title of its own.
		served = "#EXTM3U\nnew.mp3\n";
		Audio68318 second = start(host).get();
		// The entry takes the playlist track's title "Playlist", the default-title case that
		// parsesM3uAndPlsEntries checks; the second fetch shows the old file was not used.
		assertTrue(host.until(() -> titles(second).equals(Arrays.asList("Morning Tone", "Playlist"))));
		assertEquals(2, fetches.get());
	}

	@Test
	public void anUnreachablePlaylistOnRefreshKeepsTheList() throws Exception {
		Host host = new Host();
		Audio68318 audio = start(host).get();
		assertTrue(host.until(() -> status() == PlaylistStatus.SAVED && titles(audio).size() == 3));
		String file = saved();

		int closed;
		// Binds a free loopback port and closes it at once, leaving a port that very likely has no
		// listener, so the refresh's fetch cannot connect.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		tracks("http://127.0.0.1:" + closed + "/list.m3u");
		assertTrue(shadowOf(audio).clickMenuItem(R.id.refresh));
		assertTrue(host.until(() -> status() == PlaylistStatus.ERROR_EXPANDING));
		// Settles after ERROR_EXPANDING so that any late change to the list or the file would show
		// in the asserts below.
		host.settle();
		assertEquals(Arrays.asList("Morning Tone", "Served A", "Served B"), titles(audio));
		assertEquals(file, saved());
	}

	@Test
	public void cancelDropsTheExpansionInProgress() throws Exception {
		// Every request now blocks on release, so the expansion is caught while it is still
		// fetching.
		slow = true;
		Host host = new Host();
		Audio68318 audio = start(host).get();
		assertTrue(host.until(() -> fetches.get() == 1 && Audio68318_PlaylistManager.isExpanding(audio)));
		app.startService(new Intent(app, Audio68318_PlaylistManager.class)
				.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.action.CANCEL"));
		host.settle();
		// The held request answers only after the cancel has been handled, so its result arrives
		// late.
		release.countDown();
		assertTrue(host.until(() -> status() == PlaylistStatus.CANCELLED_EXPANDING));
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// Nothing from the late response reaches the screen; titles also gives an empty list when
		// there is no adapter.
		assertEquals(0, titles(audio).size());
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	/** An EXPAND handled after a CANCEL reports the cancel once, and nothing else. */
	@Test
	public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception {
		Host host = new Host();
		for (String screen : MANAGERS) {
			Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
			// Gives the manager a current playlist with no items, so EXPAND has something to work
			// on without a screen.
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
					.invoke(null, new Playlist(screen + "/list", "List", new ArrayList<AudioItem>()));
			// CANCEL is sent first; the EXPAND right after it must still end cancelled.
			app.startService(new Intent(app, manager).setAction("com.torvevio.morocco16." + screen + ".PlaylistManager.action.CANCEL"));
			app.startService(new Intent(app, manager).setAction("com.torvevio.morocco16." + screen + ".PlaylistManager.action.EXPAND"));
			host.settle();
			// Clears the static playlist so it does not carry into the next manager or test.
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
			assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status(manager));
			// Broadcast actions carry the screen name, so earlier loop passes do not raise this
			// screen's count.
			assertEquals(screen, 1, broadcasts(screen, "ERROR").size());
		}
	}

	/** A saved file that is no playlist ends the load in ERROR_LOADING, not in LOADING for good. */
	@Test
	public void aDamagedSavedFileEndsInErrorLoading() throws Exception {
		// The file stops after its first key and is not valid JSON.
		Files.write(new File(app.getFilesDir(), "damaged.json").toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
		Host host = new Host();
		for (String screen : MANAGERS) {
			Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
			app.startService(new Intent(app, manager).setAction("com.torvevio.morocco16." + screen + ".PlaylistManager.action.LOAD")
					.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", "damaged.json"));
			host.settle();
			assertEquals(screen, PlaylistStatus.ERROR_LOADING, status(manager));
			// The first PLAYLIST_NOT_LOADED broadcast of this screen must carry the same status in
			// its STATUS extra.
			assertEquals(screen, "ERROR_LOADING", broadcasts(screen, "PLAYLIST_NOT_LOADED").get(0)
					.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS"));
		}
	}

	/**
	 * Track info of a bundled track that is still loading when the screen is recreated, before its
	 * playlist has come back from the manager: the info is shown, and the screen does not crash.
	 */
	@Test
	public void trackInfoRestoredBeforeThePlaylistArrives() throws Exception {
		// The shadows know an asset descriptor by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each pair is a screen and the bundled file used as its first track.
		String[][] screens = { { "Audio68322", "evening_tone.mp3" }, { "Audio68326", "desert_wind.mp3" } };
		for (String[] screen : screens) {
			Host host = new Host();
			TrackArrays.screen = screen[0];
			// Rows in TrackArrays' order: files, titles, descriptions, types. The second file is
			// the served playlist, whose two entries make the three rows awaited below.
			TrackArrays.tracks = new String[][] { { screen[1], base + "list.m3u" }, { "Bundled Tone", "Playlist" },
					{ "A bundled tone.", "Tracks of a served playlist." }, { "audio", "playlist" } };
			Class<? extends ListActivity> cls = Class.forName(getClass().getPackage().getName() + "." + screen[0])
					.asSubclass(ListActivity.class);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls);
			ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(cls, launch).setup();
			assertTrue(host.until(() -> controller.get().getListAdapter() != null
					&& controller.get().getListAdapter().getCount() == 3));

			ListView list = controller.get().getListView();
			// The first row's context menu is shown as an AlertDialog whose list holds the menu
			// items.
			list.showContextMenuForChild(list.getChildAt(0));
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			String trackInfo = app.getString(R.string.audio_context_menu_track_info);
			for (int i = 0; i < items.getAdapter().getCount(); i++) {
				// Matches the item by the text its adapter row prints, the menu item's title.
				if (trackInfo.equals(items.getAdapter().getItem(i).toString())) {
					items.performItemClick(null, i, i);
				}
			}
			// Recreates the activity while the bundled track's info is still loading.
			controller.recreate();
			// Android restores the showing progress dialog (3) here: it creates it, prepares it and
			// shows it. Robolectric keeps an activity's dialogs apart and does not, so the test does.
			controller.get().showDialog(3);
			// The screen name labels the failure if the restored dialog never gets its title view.
			assertTrue(screen[0], host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
			TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
			assertEquals("Bundled Tone", title.getText().toString());
		}
	}

	@Test
	public void parsesM3uAndPlsEntries() throws Exception {
		List<AudioItem> m3u = new PlaylistParser("http://127.0.0.1:8000/lists/a.m3u", "Default", "Desc", false)
				.parse(new BufferedReader(new StringReader(
						"\uFEFF#EXTM3U\n#EXTINF:120,Some Artist - Some Song\nsong.mp3\n\n# note\nhttp://127.0.0.1:9/x.mp3\n")));
		// The byte-order mark goes with the header line, and the blank line and "# note" give no
		// entry, which leaves song.mp3 and the absolute URL.
		assertEquals(2, m3u.size());
		assertEquals("http://127.0.0.1:8000/lists/song.mp3", m3u.get(0).getUri());
		assertEquals("Some Song", m3u.get(0).getTitle());
		// "Some Artist - Some Song" is split at " - " into artist and title.
		assertEquals("Some Artist", m3u.get(0).getArtist());
		// The second entry has no #EXTINF, so it takes the defaults.
		assertEquals("Default", m3u.get(1).getTitle());
		assertEquals("Desc", m3u.get(1).getDescription());

		List<AudioItem> pls = new PlaylistParser("http://127.0.0.1:8000/listen.pls", "Default", "", true)
				.parse(new BufferedReader(new StringReader(
						"[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:8000/\nTitle1=(#1 - 1/32) Live\n"
								+ "Length1=-1\nFile2=/b\nVersion=2\n")));
		assertEquals(2, pls.size());
		// Title1 is kept whole and not split at " - " as an #EXTINF title is.
		assertEquals("(#1 - 1/32) Live", pls.get(0).getTitle());
		assertEquals("http://127.0.0.1:8000/b", pls.get(1).getUri());
		assertEquals("Default", pls.get(1).getTitle());
		// The first entry, a host-root URL with Length1 -1, is expected to be a stream.
		assertTrue(pls.get(0).getKind().isStream());
	}

	/**
	 * Runs Audio68318's launcher start through setup (create, start, resume, visible), then lets
	 * Host settle before returning the controller.
	 */
	private ActivityController<Audio68318> start(Host host) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Audio68318.class);
		ActivityController<Audio68318> controller = Robolectric.buildActivity(Audio68318.class, launch).setup();
		host.settle();
		return controller;
	}

	private PlaylistStatus status() {
		return Audio68318_PlaylistManager.readStatus(app);
	}

	/**
	 * getDeclaredMethod needs the exact declared parameter type, ContextWrapper, not Application.
	 */
	private PlaylistStatus status(Class<?> manager) throws Exception {
		return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
	}

	/** The broadcasts sent so far by the screen's playlist manager with this name. */
	private List<Intent> broadcasts(String screen, String name) {
		// Keeps the application's broadcasts whose action is the full name built from screen and
		// name, in send order.
		List<Intent> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (("com.torvevio.morocco16." + screen + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/**
	 * Throws if the manager has not written the file yet.
	 */
	private String saved() throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> titles(Audio68318 audio) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = audio.getListAdapter();
		// A screen without an adapter yields an empty list, so wait conditions can call this
		// before the list exists.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	private static void tracks(String playlistUrl) {
		// Each row feeds one resource array: files, titles, descriptions, types. Column 0 is the
		// bundled track and column 1 is the playlist at playlistUrl.
		TrackArrays.tracks = new String[][] {
				{"morning_tone.mp3", playlistUrl},
				{"Morning Tone", "Playlist"},
				{"A calm sine tone.", "Tracks of a served playlist."},
				{"audio", "playlist"}};
	}

	/** Gives the screen (Audio68318 unless a test names another) the test's track arrays. */
	@Implements(Resources.class)
	public static class TrackArrays extends ShadowResources {
		/**
		 * Rows returned for the screen's four track arrays; while null, every array comes from the
		 * real resources.
		 */
		static volatile String[][] tracks;
		static volatile String screen = "Audio68318";
		@RealObject
		private Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			// Suffix order matches the row order of tracks, so "Audio68318_track_titles" returns
			// tracks[1].
			String[] arrays = { "_track_files", "_track_titles", "_track_descriptions", "_track_types" };
			// Read once, so that a reset in stop cannot null the array between the check and the
			// index.
			String[][] t = tracks;
			for (int i = 0; t != null && i < arrays.length; i++) {
				if (real.getResourceEntryName(id).equals(screen + arrays[i])) {
					return t[i];
				}
			}
			// Any other array comes from Resources' own implementation.
			return reflector(ResourcesReflector.class, real).getStringArray(id);
		}
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String[] getStringArray(int id);
	}
}
