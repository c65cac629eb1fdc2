/*
 * Drives Audio68318, with Audio68322 as a second screen, through playback, with AudioService
 * supplied by Host. setUp registers MediaPlayer shadow durations for every source the screens
 * play, assets by descriptor and http sources by URL, so duration labels and end-of-track timing
 * are predictable. Each helper performs one user action and then settles, and clock advances the
 * paused main looper so progress updates, blinking and track completion fire in order.
 */
package com.torvevio.morocco16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback on Audio68318 as a user drives it: rows, the control buttons, the seek bar and the
 * options menu, with AudioService run by Host and MediaPlayer's durations given here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Durations in ms: 180000 shows as 3:00, 240000 as 4:00, 60000 as 1:00 and 90000 as 1:30.
		media("Audio68318/morning_tone.mp3", 180000);
		media("Audio68318/evening_tone.mp3", 240000);
		// http sources are keyed by the exact URL string, so these must match the items' URIs.
		media("http://127.0.0.1:8000/", 60000);
		media("http://127.0.0.1:8000/morning_tone.mp3", 90000);
		media("Audio68322/evening_tone.mp3", 240000);
	}

	/** Play the second track, pause, seek, next; repeat one; next in shuffle order. */
	@Test
	public void playPauseSeekNextRepeatAndShuffleFromTheScreen() {
		Audio68318 screen = launch(Audio68318.class);
		AudioService service = host.service(AudioService.class);
		// The seek bar's range is the track's duration in ms, as the getMax check shows.
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);

		tapRow(screen, 1);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Evening Tone", text(screen, R.id.track_title));
		assertEquals("4:00", text(screen, R.id.time_total));
		assertEquals(240000, seekBar.getMax());
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
		// the seek bar follows each second; the clock may move a few ms more while Host settles
		clock(3500);
		// 3500 ms with one-second updates leaves progress at 3000, printed as 0:03; the upper
		// bound allows the few extra ms settle may add.
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() < 3500);
		assertEquals("0:03", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		// the current-time label blinks while paused
		View current = screen.findViewById(R.id.time_current);
		// Three readings half a second apart alternate while paused, starting hidden.
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), blink(current));

		// Called directly with fromUser true, as a drag would; settle delivers the seek to the
		// service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120000, true);
		host.settle();
		assertEquals(120000, service.getCurrentPosition());
		assertEquals(120000, seekBar.getProgress());
		assertEquals("2:00", text(screen, R.id.time_current));

		click(screen, R.id.play);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		// Resuming from 120000 must continue from there, within a second.
		assertTrue(service.getCurrentPosition() >= 120000 && service.getCurrentPosition() < 121000);
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
		// While playing the label stays visible at every half second.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), blink(current));

		// From index 1, next goes to index 2, whose 60000 ms track shows 1:00.
		click(screen, R.id.next);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Morocco 16 Live", text(screen, R.id.track_title));
		assertEquals("1:00", text(screen, R.id.time_total));
		assertTrue(seekBar.getProgress() < 1000);
		assertEquals("0:00", text(screen, R.id.time_current));

		menu(screen, R.id.repeat_mode_single);
		// 60000 ms covers the whole track, so it ends and repeat one restarts it from the start.
		clock(60000);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Morocco 16 Live", service.getNowPlayingText());
		assertTrue(service.getCurrentPosition() < 2000);

		// Next follows the shuffle order: once round all tracks and back; drawn again until the
		// order is not the plain one, which happens by chance one time in six.
		List<Integer> order;
		int tries = 0;
		do {
			// Shuffle is switched on again each try, which draws a new order.
			menu(screen, R.id.shuffle_mode_on);
			order = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				click(screen, R.id.next);
				order.add(service.getPlaylist().getCurrentIndex());
				assertEquals(service.getPlaylist().getCurrentItem().getTitle(),
						text(screen, R.id.track_title));
			}
			assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
			// Whatever the order, the fourth next returns to index 2, the track current when
			// shuffle was turned on.
			assertEquals(2, (int)order.get(3));
		} while (order.equals(Arrays.asList(3, 0, 1, 2)) && ++tries < 20);
		assertFalse(order.equals(Arrays.asList(3, 0, 1, 2)));
		// Prev steps back through the same shuffle order, to the third entry.
		click(screen, R.id.prev);
		assertEquals(order.get(2), (Integer)service.getPlaylist().getCurrentIndex());

		click(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		// A stopped service leaves the title empty and offers play.
		assertEquals("", text(screen, R.id.track_title));
		assertTrue(shown(screen, R.id.play));
	}

	/**
	 * Next and prev move only the list's current track while the service holds another screen's
	 * playlist; they send the service nothing.
	 */
	@Test
	public void nextAndPrevOnlyMoveTheListWhileAnotherPlaylistPlays() {
		Activity other = launch(Audio68322.class);
		// Audio68322's first row starts the service on that screen's playlist.
		tapRow(other, 0);
		AudioService service = host.service(AudioService.class);
		AudioItem playing = service.getCurrentItem();
		assertEquals(PlayerState.Playing, service.getPlayerState());

		Audio68318 screen = launch(Audio68318.class);
		screen.findViewById(R.id.next).performClick();
		// Two nexts end on index 1 and the two prevs below then wrap past 0 to 3, the last of four
		// tracks.
		screen.findViewById(R.id.next).performClick();
		assertEquals(1, screen.playlist.getCurrentIndex());
		screen.findViewById(R.id.prev).performClick();
		screen.findViewById(R.id.prev).performClick();
		assertEquals(3, screen.playlist.getCurrentIndex());
		// An empty queue shows no intent was sent to the service.
		assertTrue(StartedServices.queue.isEmpty());
		host.settle();
		assertEquals(playing, service.getCurrentItem());
		assertEquals(PlayerState.Playing, service.getPlayerState());
	}

	/**
	 * At the end of the last track repeat off stops and repeat all starts the first again; Stop in
	 * the options menu stops.
	 */
	@Test
	public void endOfPlaylistFollowsRepeatMode() {
		Audio68318 screen = launch(Audio68318.class);
		AudioService service = host.service(AudioService.class);

		// Row 3 is the http morning_tone source, registered at 90000 ms.
		tapRow(screen, 3);
		// 91000 ms passes the 90000 ms end; with repeat off the service stops itself and the
		// screen clears.
		clock(91000);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(0, ((SeekBar)screen.findViewById(R.id.seekbar)).getProgress());

		menu(screen, R.id.repeat_mode_all);
		tapRow(screen, 3);
		// With repeat all the end of the last track wraps to index 0, Morning Tone.
		clock(91000);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Morning Tone", text(screen, R.id.track_title));
		assertTrue(service.getCurrentPosition() < 2000);

		menu(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}

	/**
	 * The modes chosen in the options menu persist in the screen's preferences file and show in
	 * its indicators, also on the next launch; tapping an indicator toggles with a toast.
	 */
	@Test
	public void modesPersistAndShow() {
		Audio68318 screen = launch(Audio68318.class);
		menu(screen, R.id.shuffle_mode_on);
		menu(screen, R.id.repeat_mode_all);
		// The modes live in a preferences file named after AudioActivity, not after the screen
		// class.
		SharedPreferences prefs = app.getSharedPreferences(
				"com.torvevio.morocco16.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		// finish before the next launch, so the second screen can only learn the modes from the
		// saved preferences.
		screen.finish();

		Audio68318 again = launch(Audio68318.class);
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(again, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(again, R.id.indicator_repeat));

		// The boxes around the indicators toggle the mode; each tap shows a toast and writes the
		// preferences.
		click(again, R.id.indicator_shuffle_box);
		assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_off, icon(again, R.id.indicator_shuffle));
		click(again, R.id.indicator_repeat_box);
		assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_repeat_off, icon(again, R.id.indicator_repeat));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	/**
	 * Asset sources are keyed by descriptor, so one is opened only to build the key and then
	 * closed; http sources are keyed by their URL.
	 */
	private void media(String source, int durationMs) throws Exception {
		DataSource ds;
		if (source.startsWith("http")) {
			ds = DataSource.toDataSource(source);
		} else {
			AssetFileDescriptor afd = app.getAssets().openFd(source);
			ds = DataSource.toDataSource(afd);
			afd.close();
		}
		ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	private <T extends Activity> T launch(Class<T> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, cls);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		host.settle();
		return activity;
	}

	private void tapRow(Activity activity, int position) {
		ListView list = (ListView)activity.findViewById(android.R.id.list);
		// The row view is built from the adapter rather than taken from the list's children, so
		// rows can be tapped before layout and without a tall screen qualifier.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.settle();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void menu(Activity activity, int id) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		host.settle();
	}

	private void clock(long ms) {
		// Advances the paused main looper's clock by ms, firing whatever was posted for that span,
		// then settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	/** The label's visibility now and after each of two half seconds. */
	private List<Integer> blink(View label) {
		List<Integer> seen = new ArrayList<>();
		seen.add(label.getVisibility());
		// Half-second steps, so readings either side of a toggle show each state in turn.
		clock(500);
		seen.add(label.getVisibility());
		clock(500);
		seen.add(label.getVisibility());
		return seen;
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int icon(Activity activity, int id) {
		return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
