/*
 * A playlist screen that builds its track list from resource arrays, shows it through
 * PlaylistAdapter, and drives playback by sending action intents to AudioService. onStart binds
 * the playback and cache services and registers two broadcast receivers. The connection objects
 * fill audioService and cacheService, and the receivers keep the seek bar, buttons, title and row
 * marks in step with the player and the cache. Track info takes two managed dialogs: dialog 3
 * starts a loader in onPrepareDialog, and the fields that dialog 2 shows are package-private, so
 * the callback classes handed this screen can reach them. onStop undoes everything onStart did.
 */
package com.torvevio.morocco16;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one bundled playlist, built in onCreate straight from the screen's track arrays
 * (this screen has no playlist manager). Playback runs in AudioService and downloads in
 * AudioCacheService; both are bound in onStart and unbound in onStop, and the cache connection
 * selects this screen's cache file. Shuffle and repeat modes persist in the shared preferences
 * file com.torvevio.morocco16.AudioActivity, as on the other screens.
 */
public class Audio68315 extends SherlockListActivity implements
	View.OnClickListener
{
	/**
	 * Ids passed to showDialog; the track info helpers remove and show 3 and 2 by number.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids; the item id is the list position, which is the playlist index.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. The GettingTrackInfo
	 * key holds the pending AudioItem as a Parcelable, so a load that was under way starts again
	 * after recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_SOURCE = "TrackInfoSource";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE as enum names; getPlaylistMode and getRepeatMode read
	 * them on every call, defaulting to SEQUENTIAL and OFF.
	 */
	private static final String PREFERENCES_NAME = "com.torvevio.morocco16.AudioActivity";
	/**
	 * Carries the chosen playlist index in the play intents sent to AudioService.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.torvevio.morocco16.extra.TRACK_INDEX";

	/**
	 * Static, so every instance of this screen shares one decider.
	 */
	private static HomeAsUpDecider homeAsUpDecider = new HomeAsUpDecider();
	/**
	 * Handed to AudioService.setDebugEnabled whenever this screen gives the service its playlist.
	 */
	static boolean debugEnabled = true;

	private ServiceConnection playbackConnection = new PlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/**
	 * Set once bindService is called and cleared in onStop, so onStart binds only once.
	 */
	private boolean bindRequested;
	private boolean cacheBindRequested;

	/**
	 * Replaced in onCreate by getThemeStyle. A result of 0 there means no manifest theme, and the
	 * action bar lookups then use this screen's current theme.
	 */
	private int themeStyle = -1;

	/**
	 * Built once in onCreate and never replaced. Its current index is what play resumes, and what
	 * prev and next move when the service is on another list.
	 */
	Playlist playlist;
	/**
	 * Null until the playback connection supplies it, and again after onDestroy; the actions check
	 * it first, and isPlayingPlaylist is false while it is null.
	 */
	AudioService audioService;
	boolean audioServiceBound;
	/**
	 * Also handed to the list adapter by refreshCache. While it is null, isCached is false and the
	 * context menu has no download entry.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	/**
	 * Set when play is pressed before the service is bound; the connection then plays track 0.
	 */
	boolean startOnConnect;

	/**
	 * The current-time label. It blinks (blinkVisible alternating) while playback is paused.
	 */
	TextView blinkView;
	boolean blinkVisible;
	/**
	 * Started on the Paused broadcast, and stopped on any other state and in onDestroy.
	 */
	private BlinkTimer timeBlink = new BlinkTimer(new BlinkRunnable(this));
	SeekBar progressBar;
	/**
	 * updateSeekBar removes it on every call, then schedules it one second ahead while the player
	 * is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageView backgroundImageView;

	/**
	 * The item whose track info dialog 3 is loading, and the load itself.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True while dialog 2 shows the fields below.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * The last section of the dialog: the track's URI, or for a live stream its description.
	 */
	String trackInfoSource;
	/**
	 * Vertical scroll of the track info, restored by ScrollToPositionTask when dialog 2 is shown.
	 */
	int scrollPosition;
	private View trackInfoView;

	private Audio68315CacheRefreshTask cacheRefreshTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Created with the activity on the main thread, so the error and fallback tasks posted to it
	 * run there after the current call returns.
	 */
	private final Handler uiHandler = new Handler();

	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * True when the service holds this screen's playlist, whatever its player state.
	 */
	private boolean isPlayingPlaylist() {
		// A service holding another screen's playlist makes this false, and the controls then act
		// on this list alone.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The service is on this playlist with a current track that has an end; a live stream cannot
	 * be seeked.
	 */
	final boolean isSeekable() {
		AudioItem item = isPlayingPlaylist() ? audioService.getCurrentItem() : null;
		// A null item is not seekable: either the service is on another list or it has no current
		// track.
		return item != null && !item.getKind().isStream();
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and its cache file exists on
	 * disk.
	 */
	final boolean isCached(String uri) {
		// The file is checked on every call, so a finished download shows up without any cached
		// state.
		return cacheService != null &&
				uri != null &&
				uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes index current, hands the playlist to the service and starts that track. The service
	 * must not resume a paused track instead, so autoResume is cleared first.
	 */
	final void playTrack(int index) {
		// An invalid index, or a missing playlist or service, does nothing; nothing is queued,
		// unlike play's startOnConnect.
		if (playlist != null && audioService != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			// The playlist goes to the service before the play intent, so the intent's index
			// refers to this list.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			// startService keeps the service running after this screen unbinds in onStop, so
			// playback outlives the screen.
			startService(intent);
		}
	}

	private void startServiceAction(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	final void setTrackTitle(String text) {
		// Views are looked up lazily and cached; if the layout lacks the view, the call does
		// nothing.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final void setElapsedTime(String time) {
		if (blinkView == null) {
			blinkView = (TextView)findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause only while this playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Example: playing is true while the service plays another screen's list, so showPause is
		// false and play stays visible here.
		boolean showPause = playing && isPlayingPlaylist();
		View play = findViewById(R.id.play);
		if (play != null) {
			play.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		View pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * While paused the current-time label blinks; stopping leaves it visible, since the last blink
	 * may have hidden it.
	 */
	final void startTimeBlink() {
		timeBlink.start();
	}

	private void stopTimeBlink() {
		timeBlink.stop();
		if (blinkView != null) {
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up on every call, because onStop drops it. The bar is enabled only while
	 * the service is on this playlist; while playing, progressUpdater moves it once a second.
	 */
	final void updateSeekBar() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}
		// Removing first keeps repeated calls from stacking several pending updaters.
		progressBar.removeCallbacks(progressUpdater);
		// The bar is disabled and play shows when the service is missing or on another list.
		if (!isPlayingPlaylist()) {
			progressBar.setEnabled(false);
			updatePlayPauseButtons(false);
			return;
		}
		progressBar.setEnabled(true);
		progressBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		if (audioService.hasCurrentTrack()) {
			setTrackTitle(audioService.getNowPlayingText());
			// The max is set before the progress, so the position is not clamped to an old max.
			int duration = audioService.getDuration();
			// A negative duration or position is clamped to 0 for the bar, while the labels still
			// format the raw value.
			progressBar.setMax(Math.max(duration, 0));
			setTotalTime(formatTime(duration));
			int position = audioService.getCurrentPosition();
			progressBar.setProgress(Math.max(position, 0));
			setElapsedTime(formatTime(position));
			if (audioService.isPlaying()) {
				// Only a playing track schedules the first tick; a paused track leaves its bar
				// still.
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// With no current track, the bar and the label show the start.
			progressBar.setProgress(0);
			setElapsedTime("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands the cache service to the list adapter and redraws the rows' cache marks, then runs a
	 * new Audio68315CacheRefreshTask in place of one still running, so the cache entries follow
	 * the player state.
	 */
	void refreshCache() {
		// The cast relies on onCreate having set a PlaylistAdapter; the rows then read the cache
		// service through it.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		adapter.cache = cacheService;
		adapter.notifyDataSetChanged();
		if (cacheRefreshTask != null) {
			// cancel(true) may interrupt the old task; the new one starts from the current player
			// and cache state.
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new Audio68315CacheRefreshTask();
		// The task gets this screen through its player field before execute.
		cacheRefreshTask.player = this;
		cacheRefreshTask.execute();
	}

	/**
	 * Ends the wait of dialog 3: the pending item is cleared, so a saved state does not start the
	 * load again.
	 */
	final void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	final void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * New track info is shown from its top; onPrepareDialog puts the fields into the views.
	 */
	final void resetTrackInfoScrollY() {
		scrollPosition = 0;
	}

	private PlaylistMode getPlaylistMode() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string names no constant, so only
		// enum names may be written under this key.
		return PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final void updateModeIndicators() {
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setImageResource(getPlaylistMode() == PlaylistMode.SHUFFLE ?
					R.drawable.ic_indicator_shuffle_on :
					R.drawable.ic_indicator_shuffle_off);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// OFF, and any mode not listed, falls to default and shows the off icon.
			switch (getRepeatMode()) {
			case ONE_TRACK:
				repeat.setImageResource(R.drawable.ic_indicator_repeat_one);
				break;
			case ALL_TRACKS:
				repeat.setImageResource(R.drawable.ic_indicator_repeat_all);
				break;
			default:
				repeat.setImageResource(R.drawable.ic_indicator_repeat_off);
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's, when that is another instance, and
	 * stores it. A message id of 0 shows no toast.
	 */
	private void setShuffleMode(PlaylistMode mode, int messageId) {
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			// Choosing SHUFFLE always reshuffles, even when the list is already shuffled, for
			// example from the options menu.
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The reference check keeps one instance from being set and shuffled twice when the
		// service already holds this list.
		if (servicePlaylist != null && servicePlaylist != playlist) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				servicePlaylist.shuffle();
			}
		}
		// commit writes at once, so the indicators refreshed next read the new mode.
		getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", mode.name())
				.commit();
		updateModeIndicators();
		if (messageId != 0) {
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
		}
	}

	private void setRepeatMode(RepeatMode mode, int messageId) {
		if (audioService != null) {
			// The repeat mode goes to the service itself, while shuffle goes into the service's
			// playlist.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", mode.name())
				.commit();
		updateModeIndicators();
		if (messageId != 0) {
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shares the track being played, else the playlist's current track, else the app's name.
	 */
	private Intent createShareIntent() {
		// Example: a remote item titled Intro with URI u shares "Intro u"; a local item without a
		// title shares just its URI.
		AudioItem item = isPlayingPlaylist() ? audioService.getCurrentItem() : null;
		if (item == null && playlist != null) {
			item = playlist.getCurrentItem();
		}
		String text;
		if (item != null) {
			text = (item.getTitle().length() > 0) ? item.getTitle() : item.getUri();
			if (item.isRemote() && !text.equals(item.getUri())) {
				text += " " + item.getUri();
			}
		}
		else {
			// With no track at all, the text is the action bar title or activity label from
			// getFallbackName.
			text = ActionBarHelper.getFallbackName(this, themeStyle);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// listening_to is a format string that takes the text as its argument.
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
		return intent;
	}

	/**
	 * From API 33 a runtime receiver must say whether it is exported; these take only this app's
	 * broadcasts.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Below API 33 the flag does not exist, so the plain registerReceiver overload is
			// used.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Hides heading, divider and text of one track info field when its value is empty.
	 */
	private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
		// Null and length 0 both count as empty. The text is cleared too, so an old value never
		// stays behind in a hidden view.
		boolean show = value != null && value.length() > 0;
		int visibility = show ? View.VISIBLE : View.GONE;
		View heading = trackInfoView.findViewById(headingId);
		if (heading != null) {
			heading.setVisibility(visibility);
		}
		View line = trackInfoView.findViewById(lineId);
		if (line != null) {
			line.setVisibility(visibility);
		}
		TextView text = (TextView)trackInfoView.findViewById(textId);
		if (text != null) {
			text.setText(show ? value : "");
			text.setVisibility(visibility);
		}
	}

	@Override
	public void onBackPressed() {
		// The tracker is told first, so work waiting for this screen is dropped before super
		// finishes it.
		ActivityLifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play resumes or starts the playlist's current track (track 0 when there is none). Prev and
	 * next go through the service only when it is on this playlist; otherwise they just move the
	 * current track. The indicator boxes switch shuffle and cycle the repeat mode.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this list again even if it holds another, so play always
				// switches it here.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
				// A current index of -1 (no current track) becomes track 0.
				intent.putExtra(EXTRA_TRACK_INDEX, Math.max(playlist.getCurrentIndex(), 0));
				startService(intent);
			}
			else {
				startOnConnect = true;
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startServiceAction(audioService.getPauseAction());
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startServiceAction(audioService.getStopAction());
			}
		}
		else if (id == R.id.prev || id == R.id.next) {
			if (isPlayingPlaylist()) {
				startServiceAction(id == R.id.prev ?
						audioService.getPreviousAction() :
						audioService.getNextAction());
			}
			else {
				// The service is on another list, so only this list's current track moves, shown
				// by redrawing the rows; nothing plays.
				if (id == R.id.prev) {
					playlist.moveToPrevious();
				}
				else {
					playlist.advance(AdvanceMode.MANUAL);
				}
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
		else if (id == R.id.indicator_shuffle_box) {
			// Any mode but SEQUENTIAL counts as on and is switched off.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE, R.string.audio_shuffle_is_on);
			}
			else {
				setShuffleMode(PlaylistMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat_box) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and from default back to OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
				break;
			default:
				// ALL_TRACKS, and any mode not listed, returns to OFF.
				setRepeatMode(RepeatMode.OFF, R.string.repeat_is_off);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// The item id is the row position set in onCreateContextMenu; if there is no item there,
		// the selection passes to super.
		AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case CONTEXT_MENU_GROUP_PLAY:
			playTrack(menuItem.getItemId());
			return true;
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			trackInfoItem = item;
			showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
			// Checked again, since the menu only had the entry while a cache service was bound.
			if (cacheService != null) {
				cacheService.download(item.getUri(), false, false);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls live in a stub and exist only after inflate, so the listeners below are set
		// after it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.inflate();
		}
		// Stop reaches onClick through android:onClick in the layout.
		int[] clickable = { R.id.play, R.id.pause, R.id.prev, R.id.next,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box };
		for (int id : clickable) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		// Computed before the action bar is styled, and kept for onStart, the share fallback and
		// getFallbackName.
		themeStyle = ActionBarHelper.getThemeStyle(this);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// useLogo is false, so the bar shows the icon that applyActionBarStyle sets; whether
			// home shows the up caret is left to the decider.
			ActionBarHelper.configureActionBar(ab, false, homeAsUpDecider.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyActionBarStyle(this, ab, themeStyle);
		}

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadBackground(backgroundImageView, getResources(), R.drawable.audio68315_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB value: alpha 0x7f, about 50%, over the dark gray 0x333333.
			frostingView.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// Restores the track info state; a pending item starts its load again when dialog 3 is
			// prepared again.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoSource = savedInstanceState.getString(STATE_TRACK_INFO_SOURCE);
			scrollPosition = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
		}

		// The arrays hold no playlist tracks to fetch, so the playlist is built here at once.
		playlist = new PlaylistExpander(this)
				.setName("Audio68315/playlist_488163_503402_68315")
				.setTracks(
						this,
						R.array.Audio68315_track_files,
						R.array.Audio68315_track_titles,
						R.array.Audio68315_track_descriptions,
						R.array.Audio68315_track_types)
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.build();
		// The adapter gets this screen's own row layout; refreshCache later hands it the cache
		// service.
		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68315));
		updateModeIndicators();

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The tracker learns of the screen only here; until then post treats it as unknown and
		// runs its work at once.
		ActivityLifecycleTracker.onCreate(this);
		ActivityBootstrap.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		// The list view passes AdapterContextMenuInfo, whose position is the playlist index.
		int position = ((AdapterView.AdapterContextMenuInfo)info).position;
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			// The group picks the action, and the item id carries the position to
			// onContextItemSelected.
			menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			// Only remote files can be downloaded into the cache.
			if (cacheService != null && item.isDownloadable()) {
				menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_download);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ABOUT:
			return AboutDialogHelper.createAboutDialog(this);
		case DIALOG_TRACK_INFO:
			// Kept so onPrepareDialog and onSaveInstanceState can reach its fields and scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ResetFlagOnClick(this))
					.setOnCancelListener(new ResetFlagOnCancel(this))
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			// An indeterminate spinner shows while the load runs; cancelling it goes to
			// CancelTrackInfoOnCancel.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTrackInfoOnCancel(this));
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// default_options_menu adds the About item, which ActionBarHelper.handleOptionsItem
		// handles.
		getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
		// Without a playlist manager there is nothing to refresh.
		menu.removeItem(R.id.refresh);
		MenuItem share = menu.findItem(R.id.share);
		if (share != null) {
			ShareActionProvider provider = (ShareActionProvider)share.getActionProvider();
			if (provider != null) {
				provider.setShareHistoryFileName("share_history.xml");
				// The share intent is fixed when the menu is built, so it names the track that is
				// current at that moment.
				provider.setShareIntent(createShareIntent());
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The tracker is told first, so queued work for this screen is dropped before teardown.
		ActivityLifecycleTracker.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			// A running track info load is cancelled, so it stops along with the screen.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		timeBlink.stop();
		audioService = null;
		if (backgroundImageView != null) {
			// Dropping the drawable releases the background image together with the screen.
			backgroundImageView.setImageDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap plays that row at once, since the position is the playlist index.
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.share) {
			// Starts the send intent directly, without a chooser.
			startActivity(createShareIntent());
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startServiceAction(audioService.getStopAction());
			}
		}
		else if (id == R.id.goto_current_track) {
			// A current index of -1 means no current track, and a toast says so instead of
			// scrolling.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(PlaylistMode.SHUFFLE, 0);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(PlaylistMode.SEQUENTIAL, 0);
		}
		else if (id == R.id.repeat_mode_off) {
			setRepeatMode(RepeatMode.OFF, 0);
		}
		else if (id == R.id.repeat_mode_single) {
			setRepeatMode(RepeatMode.ONE_TRACK, 0);
		}
		else if (id == R.id.repeat_mode_all) {
			setRepeatMode(RepeatMode.ALL_TRACKS, 0);
		}
		else {
			// Other items go to the shared handler for About and home, then to super.
			return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleTracker.onPause(this);
		super.onPause();
	}

	/**
	 * Dialog 2 gets the track info fields, an empty one hidden. Dialog 3 starts the load for
	 * trackInfoItem: the stream server's status for live streams, the tags of the asset file for
	 * assets, and the tags read from the URI for other tracks.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// With showingTrackInfo false, the views are left as they are.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing title gets the placeholder string instead of being hidden like the
					// other fields.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				// The source is shown in the description views.
				showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoSource);
				ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the scroll applies after layout, when the content height is known.
					scrollView.post(new ScrollToPositionTask(this, scrollView));
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = trackInfoItem;
			// With no pending item, for example one that was already cleared, an error toast is
			// shown instead of a load.
			if (item == null) {
				// Posted, so it runs after this dialog has been prepared.
				uiHandler.post(new TrackInfoErrorToast(this));
			}
			else if (item.getKind().isStream()) {
				// Kept in trackInfoTask so onDestroy can cancel it; StreamInfoUpdater gets this
				// screen and the item.
				LiveStreamLoader loader = new LiveStreamLoader(new StreamInfoUpdater(this, item));
				trackInfoTask = loader;
				loader.execute(item.getUri());
			}
			else if (item.isAsset()) {
				String uri = item.getUri();
				// With no playlist there is no folder, and the URI is used as it is.
				String folder = playlist != null ? playlist.getFolder() : "";
				// Asset tracks lie in the playlist's folder, as AudioService opens them.
				if (folder.length() > 0) {
					uri = folder + '/' + uri;
				}
				try {
					// openFd gives the loader a descriptor into the asset; if it fails, the
					// IOException path posts TrackInfoFallbackTask instead.
					AssetFileDescriptor fd = getAssets().openFd(uri);
					MetadataLoadTask loader = new MetadataLoadTask(new TrackInfoLoadedCallback(this, item));
					trackInfoTask = loader;
					loader.execute(fd);
				}
				catch (IOException e) {
					e.printStackTrace();
					uiHandler.post(new TrackInfoFallbackTask(this, item));
				}
			}
			else {
				// Anything that is neither a stream nor an asset goes to LocalTrackInfoTask with
				// its URI.
				LocalTrackInfoTask loader = new LocalTrackInfoTask(new TrackInfoLoadedCallback(this, item));
				trackInfoTask = loader;
				loader.execute(item.getUri());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called after super, so queued work such as a posted activity start runs on a screen that
		// has already resumed.
		ActivityLifecycleTracker.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a load is waiting, so a recreated screen starts
		// that load again.
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The live scroll offset replaces the stored one only while the dialog shows.
				scrollPosition = scrollView.getScrollY();
			}
		}
		outState.putInt(STATE_TRACK_INFO_SCROLL_Y, scrollPosition);
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_SOURCE, trackInfoSource);
	}

	/**
	 * Binds AudioService and AudioCacheService once per start and listens to the player's
	 * broadcasts; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);

		if (!bindRequested) {
			// bindService returns false when the bind fails; the flag then stays false, onStop
			// skips the unbind, and the next onStart tries again.
			bindRequested = bindService(new Intent(this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.broadcast.STATE_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.ERROR");
			// An intent matches only if every category it carries is in the filter, which here
			// holds just CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerAppReceiver(audioServiceReceiver, filter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DELETED");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.LOADED");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerAppReceiver(audioCacheServiceReceiver, filter);
		}
		// Until the service is connected, this only disables the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (cacheRefreshTask != null) {
			// A refresh that is still running is cancelled before the services are unbound.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (bindRequested) {
			// audioService keeps its value after the unbind; only onDestroy clears it.
			unbindService(playbackConnection);
			bindRequested = false;
			audioServiceBound = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
			// The rows no longer read the unbound service.
			((PlaylistAdapter)getListAdapter()).cache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// updateSeekBar looks it up again; the updater stops at a null bar.
		progressBar = null;
		// Reported last, after the services and receivers have been released.
		ActivityLifecycleTracker.onStop(this);
	}

	/**
	 * Redraws the rows' cache marks whenever the cache service reports a change.
	 */
	private final class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast, errors included, rebuilds the cache marks.
			refreshCache();
		}
	}

	/**
	 * Mirrors the player's broadcasts into the controls, only while the service is on this
	 * playlist.
	 */
	private final class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another screen's playlist leave these controls alone.
			if (!isPlayingPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf needs the extra to name a PlayerState constant.
				PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.torvevio.morocco16.extra.STATE"));
				if (state == PlayerState.Paused) {
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
				else {
					stopTimeBlink();
					// updateSeekBar redraws the position, title and buttons, and restarts the
					// once-a-second updater while playing.
					updateSeekBar();
					// Pause already shows while a track is being prepared.
					if (state == PlayerState.Preparing) {
						updatePlayPauseButtons(true);
					}
				}
				// The rows show the player state, and the cache entries follow it.
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
				refreshCache();
			}
			else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string.
				setTrackTitle((text != null && text.length() > 0) ? text : getString(R.string.no_track));
			}
			else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.torvevio.morocco16.extra.SEEK_POSITION", 0);
				// The bar is null between onStop and the next updateSeekBar; the label is still
				// updated.
				if (progressBar != null) {
					progressBar.setProgress(position);
				}
				setElapsedTime(formatTime(position));
			}
			else if ("com.torvevio.morocco16.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
				// The error text replaces the title; a broadcast without one changes nothing.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}
