/*
 * Exercises AudioCacheService through the Audio68318 screen's context menu, against a loopback
 * HttpServer whose handler either sends the whole file or trickles it without end while the
 * volatile flag slow is set. start reads the asset, starts the server, builds a Host and launches
 * the screen with its fourth row repointed at that server; stop ends the server and its threads
 * after each test. Downloads run off the main thread, so tests wait with Host.until and read the
 * cache state both from the service and from the mark drawn on the row.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio cache on Audio68318, driven through the context menu of its http file, which the test
 * points at its own HTTP server on 127.0.0.1. The screen is tall enough to show that row without
 * scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CacheTest {
	/**
	 * Position of the http row, index 3 of the playlist items.
	 */
	private static final int DOWNLOAD = 3;
	/**
	 * The row mark for a finished download; a running one shows stat_sys_download, and no mark
	 * reads as 0.
	 */
	private static final int CACHED = android.R.drawable.stat_sys_download_done;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The handler runs on these threads, so a slow response does not hold up the server;
	 * shutdownNow in stop interrupts them.
	 */
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private HttpServer server;
	private byte[] mp3;
	/** When set, the server sends the file a little at a time, without end. */
	private volatile boolean slow;
	private Host host;
	private ActivityController<Audio68318> controller;
	private Audio68318 screen;
	private String uri;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (InputStream in = app.getAssets().open("Audio68318/morning_tone.mp3")) {
			mp3 = in.readAllBytes();
		}
		// Port 0 picks a free loopback port, which launch reads back to build uri.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(serverThreads);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 sends a chunked response of unknown length, so a slow transfer never
			// finishes on its own; otherwise Content-Length is the file size.
			exchange.sendResponseHeaders(200, slow ? 0 : mp3.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writes the file's first 64 bytes every 50 ms while slow stays set; if it is
				// cleared, the full file follows.
				while (slow) {
					out.write(mp3, 0, 64);
					out.flush();
					Thread.sleep(50);
				}
				out.write(mp3);
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		server.start();
		host = new Host();
		// Launching in start means every test begins with the row already repointed and drawn.
		launch();
	}

	@After
	public void stop() {
		server.stop(0);
		// Runs after server.stop, interrupting any handler still sleeping in the slow loop.
		serverThreads.shutdownNow();
	}

	@Test
	public void downloadStaysCachedAcrossRestartUntilDeleted() throws Exception {
		choose(DOWNLOAD, "Download to cache");
		assertTrue(host.until(() -> cache().hasFile(uri)));
		File file = new File(cache().getFilePath(uri));
		assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
		assertTrue(host.until(() -> mark(DOWNLOAD) == CACHED));
		// Fetched once: the cache refresh that sees the entry QUEUED adds no second download.
		host.settle();
		// Waiting for settle after the mark shows a later refresh did not move the entry out of
		// DOWNLOADED.
		assertEquals(CacheItemState.DOWNLOADED, cache().getStatus(uri));

		// Screen and services end (the cache map is saved) and start again (it is loaded).
		close();
		// onDestroy is called directly because Host made the services with create only; the saved
		// cache map file is then awaited.
		host.service(AudioService.class).onDestroy();
		cache().onDestroy();
		assertTrue(host.until(() -> app.getFileStreamPath("Audio68318_cache.dat").exists()));
		// A new Host builds new service instances, so a mark after relaunch can only come from the
		// loaded file.
		host = new Host();
		launch();
		assertTrue(host.until(() -> mark(DOWNLOAD) == CACHED));

		choose(DOWNLOAD, "Delete from cache");
		assertTrue(host.until(() -> !file.exists() && mark(DOWNLOAD) == 0));
		assertFalse(cache().hasFile(uri));

		// Download and listen stores the file again and AudioService plays it from there.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The duration registered just above is keyed by the cached file's path, the source this
		// choice should play.
		choose(DOWNLOAD, "Download and listen");
		AudioService player = host.service(AudioService.class);
		assertTrue(host.until(() -> player.isPlaying()));
		assertTrue(file.exists());
		// Playing with isStreaming false shows playback came from the stored file and not the
		// server.
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelStopsRunningDownload() {
		// Set before the choice so the response never completes and the entry stays DOWNLOADING
		// long enough to cancel.
		slow = true;
		choose(DOWNLOAD, "Download to cache");
		assertTrue(host.until(() -> cache().getStatus(uri) == CacheItemState.DOWNLOADING));
		assertEquals(android.R.drawable.stat_sys_download, mark(DOWNLOAD));
		choose(DOWNLOAD, "Cancel download");
		assertTrue(host.until(() -> cache().getStatus(uri) == CacheItemState.CANCELLED));
		// After a cancel neither the final file nor the .part file of the unfinished download may
		// remain.
		String path = cache().getFilePath(uri);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertTrue(host.until(() -> mark(DOWNLOAD) == 0));
	}

	@Test
	public void unreachableServerEndsInErrorWithNothingCached() {
		// Stopping the server first makes the connection fail.
		server.stop(0);
		List<Intent> errors = new ArrayList<>();
		// Collects the cache's ERROR broadcasts so the test waits for the failure to be reported
		// before checking state.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		}, new IntentFilter("com.torvevio.morocco16.AudioCache.broadcast.ERROR"));
		choose(DOWNLOAD, "Download to cache");
		assertTrue(host.until(() -> !errors.isEmpty()));
		assertEquals(CacheItemState.ERROR, cache().getStatus(uri));
		assertFalse(cache().hasFile(uri));
		assertFalse(new File(cache().getFilePath(uri)).exists());
		assertEquals(0, mark(DOWNLOAD));
	}

	/**
	 * Starts the screen from its launch intent and points its http file (from the arrays, at
	 * 127.0.0.1:8000) at the test's server.
	 */
	private void launch() throws JSONException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Audio68318.class.getName());
		// The controller is kept so close can run pause, stop and destroy on the same instance.
		controller = Robolectric.buildActivity(Audio68318.class, launch).setup();
		screen = controller.get();
		host.settle();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/morning_tone.mp3";
		// The playlist goes through JSON so only item DOWNLOAD's uri changes; the rest stays as
		// loaded.
		JSONObject json = screen.playlist.toJson();
		json.getJSONArray("items").getJSONObject(DOWNLOAD).put("uri", uri);
		screen.playlist = Playlist.fromJson(json);
		// refreshPlaylistView redraws the list for the replaced playlist; waiting for more than
		// DOWNLOAD children makes row 3 exist before choose reads it.
		Audio68318.refreshPlaylistView(screen, screen.getListView());
		assertTrue(host.until(() -> screen.getListView().getChildCount() > DOWNLOAD));
	}

	private void close() {
		controller.pause().stop().destroy();
		host.settle();
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/** Long-presses the row and picks the context menu item with this title. */
	private void choose(int position, String title) {
		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				// Returns without settling, unlike Audio68326And68327Test's choose; callers wait
				// with host.until.
				return;
			}
		}
		throw new AssertionError("no " + title + " item");
	}

	/** The sign at the right of the row's title as the list shows it: the cache mark, or 0. */
	private int mark(int position) {
		TextView title = screen.getListView().getChildAt(position).findViewById(R.id.title_text);
		// Index 2 of the compound drawables is the right-hand one: left, top, right, bottom.
		Drawable sign = title.getCompoundDrawables()[2];
		return sign == null ? 0 : shadowOf(sign).getCreatedFromResId();
	}
}
