package com.torvevio.morocco16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListAdapter;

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
import org.robolectric.shadows.ShadowResources;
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
 * Audio68318's playlist job: load, expand and save through Audio68318_PlaylistManager. Audio68318's
 * own sample tracks hold no playlist track, so TrackArrays gives the screen a track list with one
 * (a bundled file and a playlist served by this test on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.TrackArrays.class)
public class PlaylistTest {
	private static final String FILE = "Audio68318_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger fetches = new AtomicInteger();
	private final CountDownLatch release = new CountDownLatch(1);
	private volatile String served = "#EXTM3U\n#EXTINF:-1,Served A\na.mp3\n#EXTINF:-1,Served B\nb.mp3\n";
	private volatile boolean slow;
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			try {
				if (slow) {
					release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = served.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		tracks(base + "list.m3u");
		Audio68318_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
		TrackArrays.tracks = null;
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

		served = "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/c.mp3\nTitle1=Served C\n";
		Audio68318 second = start(host).get();
		assertTrue(host.until(() -> titles(second).equals(Arrays.asList("Morning Tone", "Served A", "Served B"))));
		host.settle();
		assertEquals("loaded from the saved file, not fetched", 1, fetches.get());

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
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		Files.write(new File(app.getFilesDir(), FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		served = "#EXTM3U\nnew.mp3\n";
		Audio68318 second = start(host).get();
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
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		tracks("http://127.0.0.1:" + closed + "/list.m3u");
		assertTrue(shadowOf(audio).clickMenuItem(R.id.refresh));
		assertTrue(host.until(() -> status() == PlaylistStatus.ERROR_EXPANDING));
		host.settle();
		assertEquals(Arrays.asList("Morning Tone", "Served A", "Served B"), titles(audio));
		assertEquals(file, saved());
	}

	@Test
	public void cancelDropsTheExpansionInProgress() throws Exception {
		slow = true;
		Host host = new Host();
		Audio68318 audio = start(host).get();
		assertTrue(host.until(() -> fetches.get() == 1 && Audio68318_PlaylistManager.isExpanding(audio)));
		app.startService(new Intent(app, Audio68318_PlaylistManager.class)
				.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.action.CANCEL"));
		host.settle();
		release.countDown();
		assertTrue(host.until(() -> status() == PlaylistStatus.CANCELLED_EXPANDING));
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(0, titles(audio).size());
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void parsesM3uAndPlsEntries() throws Exception {
		List<AudioItem> m3u = new PlaylistParser("http://127.0.0.1:8000/lists/a.m3u", "Default", "Desc", false)
				.parse(new BufferedReader(new StringReader(
						"\uFEFF#EXTM3U\n#EXTINF:120,Some Artist - Some Song\nsong.mp3\n\n# note\nhttp://127.0.0.1:9/x.mp3\n")));
		assertEquals(2, m3u.size());
		assertEquals("http://127.0.0.1:8000/lists/song.mp3", m3u.get(0).getUri());
		assertEquals("Some Song", m3u.get(0).getTitle());
		assertEquals("Some Artist", m3u.get(0).getArtist());
		assertEquals("Default", m3u.get(1).getTitle());
		assertEquals("Desc", m3u.get(1).getDescription());

		List<AudioItem> pls = new PlaylistParser("http://127.0.0.1:8000/listen.pls", "Default", "", true)
				.parse(new BufferedReader(new StringReader(
						"[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:8000/\nTitle1=(#1 - 1/32) Live\n"
								+ "Length1=-1\nFile2=/b\nVersion=2\n")));
		assertEquals(2, pls.size());
		assertEquals("(#1 - 1/32) Live", pls.get(0).getTitle());
		assertEquals("http://127.0.0.1:8000/b", pls.get(1).getUri());
		assertEquals("Default", pls.get(1).getTitle());
		assertTrue(pls.get(0).getKind().isStream());
	}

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

	private String saved() throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> titles(Audio68318 audio) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = audio.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((AudioItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	private static void tracks(String playlistUrl) {
		TrackArrays.tracks = new String[][] {
				{"morning_tone.mp3", playlistUrl},
				{"Morning Tone", "Playlist"},
				{"A calm sine tone.", "Tracks of a served playlist."},
				{"audio", "playlist"}};
	}

	/** Gives Audio68318 the test's track arrays in place of its own. */
	@Implements(Resources.class)
	public static class TrackArrays extends ShadowResources {
		static volatile String[][] tracks;
		@RealObject
		private Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			int[] ids = {R.array.Audio68318_track_files, R.array.Audio68318_track_titles,
					R.array.Audio68318_track_descriptions, R.array.Audio68318_track_types};
			String[][] t = tracks;
			for (int i = 0; t != null && i < ids.length; i++) {
				if (id == ids[i]) {
					return t[i];
				}
			}
			return reflector(ResourcesReflector.class, real).getStringArray(id);
		}
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String[] getStringArray(int id);
	}
}
