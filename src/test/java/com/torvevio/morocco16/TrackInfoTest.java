/*
 * Drives Audio68318 under Robolectric from a row's context menu to the track info dialog and
 * checks the dialog's fields. Each test builds the activity anew and lets Host settle it. The
 * asset test registers tags with the shadow metadata retriever. The live tests start a
 * ShoutcastStub, or a socket that never answers, and rewrite the live row's URI to point at it.
 * selectTrackInfo opens the menu and clicks the item, trackInfo also waits through Host for
 * showingTrackInfo and returns the newest dialog, and text reads one field, or null when the field
 * is hidden.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevio.morocco16.stubs.ShoutcastStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;

/**
 * The context menu's "Track info" on Audio68318: the progress dialog, then the track info dialog
 * for an asset track (its tags) and for the live stream (the status read from ShoutcastStub).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Row positions in the list, also used as indexes into the playlist's JSON "items" array.
	 */
	private static final int MORNING_TONE = 0;
	private static final int LIVE = 2;
	/**
	 * The expected multi-line texts join their lines with the platform line separator.
	 */
	private static final String N = System.lineSeparator();

	private Host host;
	private Audio68318 screen;

	@Before
	public void startScreen() {
		host = new Host();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Audio68318.class.getName());
		// setup() takes the activity through create, start and resume, so its list is laid out
		// before the test runs.
		screen = Robolectric.buildActivity(Audio68318.class, launch).setup().get();
		host.settle();
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		// The shadow knows a descriptor by its offset; the tags are those of the asset file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Not closed: closing needs java.io opened to Robolectric.
		AssetFileDescriptor fd = screen.getAssets().openFd("Audio68318/morning_tone.mp3");
		// The transform turns a descriptor into "asset@" plus its start offset. Tags registered
		// under this key are found when the screen reads this asset through its descriptor.
		String key = "asset@" + fd.getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tone");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Ensemble");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		Dialog info = trackInfo(MORNING_TONE);
		assertEquals("Morning Tone", text(info, R.id.title_text));
		assertEquals("Test Ensemble", text(info, R.id.artist_text));
		assertEquals("Sample Sounds", text(info, R.id.album_text));
		assertEquals("2015", text(info, R.id.year_text));
		// An asset track has no server status, so that field is hidden and text gives null.
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("A calm sine tone, bundled with the app.", text(info, R.id.description_text));
	}

	@Test
	public void liveStreamShowsTitleAndStatusFromServer() throws Exception {
		// A comma in the song title stays in the title.
		ShoutcastStub stub = ShoutcastStub.start(0, "Desert Wind, Live", 64,
				Paths.get("src/main/assets/Audio68318/morning_tone.mp3"));
		try (InputStream listener = new URL(stub.getStreamUrl()).openStream()) {
			// The stub counts a listener before it sends the stream headers, and this read waits
			// for audio. So by now the status line shows 1 current, 1 peak and 1 unique address,
			// and max is the stub's default of 32.
			listener.read();
			pointStreamAt(stub.getStreamUrl());
			Dialog info = trackInfo(LIVE);
			// The title field holds the track's name, a blank line, then the song title from the
			// status line.
			assertEquals("Morocco 16 Live" + N + N + "Desert Wind, Live", text(info, R.id.title_text));
			assertEquals("Stream is online" + N + "Listeners: 1 (1 unique)" + N + "Peak listeners: 1" + N
					+ "Max listeners: 32" + N + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
			assertNull(text(info, R.id.artist_text));
			assertEquals("Live stream from the local stream server.", text(info, R.id.description_text));
		} finally {
			stub.stop();
		}
	}

	/** As the code is written, a status that cannot be read leaves out the status lines. */
	@Test
	public void stoppedServerShowsNoStatusLines() throws Exception {
		ShoutcastStub stub = ShoutcastStub.start(0, "Desert Wind", 64,
				Paths.get("src/main/assets/Audio68318/morning_tone.mp3"));
		String url = stub.getStreamUrl();
		// The stub is stopped before the status is fetched, so the connection to its URL fails.
		stub.stop();
		pointStreamAt(url);
		Dialog info = trackInfo(LIVE);
		// With no status, the title is the track's name alone, with no song title after it.
		assertEquals("Morocco 16 Live", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Live stream from the local stream server.", text(info, R.id.description_text));
	}

	@Test
	public void cancellingProgressDialogCancelsTheTask() throws Exception {
		// A server that takes the connection and never answers keeps the task running.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			pointStreamAt("http://127.0.0.1:" + silent.getLocalPort() + "/");
			selectTrackInfo(LIVE);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			// Taken before cancelling, since cancelling clears the field, as the asserts below
			// check.
			AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.trackInfoLoader;
			progress.cancel();
			host.settle();
			assertTrue(task.isCancelled());
			assertNull(screen.trackInfoLoader);
			assertNull(screen.trackInfoItem);
			assertFalse(progress.isShowing());
		}
		// The socket is now closed, so the blocked request can end. A cancelled task must still
		// not show the dialog.
		host.settle();
		assertFalse(screen.showingTrackInfo);
	}

	/** Gives the screen's live stream track the URL of the server the test started. */
	private void pointStreamAt(String url) throws Exception {
		// The playlist is round-tripped through JSON and replaced whole, with only the live item's
		// uri changed.
		JSONObject json = screen.playlist.toJson();
		json.getJSONArray("items").getJSONObject(LIVE).put("uri", url);
		screen.playlist = Playlist.fromJson(json);
	}

	/** Long-presses the row and picks "Track info" in its context menu. */
	private void selectTrackInfo(int position) {
		ListView list = screen.getListView();
		// getChildAt counts from the first visible row, so position matches only while the list is
		// scrolled to the top.
		list.showContextMenuForChild(list.getChildAt(position));
		// The context menu is expected to be the newest dialog. The cast fails if it is shown any
		// other way.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if ("Track info".equals(items.getAdapter().getItem(i).toString())) {
				// Clicks by adapter position i, with no view and id i, which runs the menu's item
				// handler.
				items.performItemClick(null, i, i);
				return;
			}
		}
		// Reached when no menu item reads exactly "Track info".
		throw new AssertionError("no Track info item");
	}

	private Dialog trackInfo(int position) {
		selectTrackInfo(position);
		// Host.until returns false if showingTrackInfo never becomes true, and that fails the test
		// here.
		assertTrue(host.until(() -> screen.showingTrackInfo));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	/** The text of a field of the track info dialog, or null when the field is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A view that is GONE or INVISIBLE gives null. An id missing from the dialog gives a
		// NullPointerException instead.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
