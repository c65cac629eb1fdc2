/*
 * Activity that lists one bundled playlist and provides play controls. onCreate asks
 * Audio68320_PlaylistManager to load the saved playlist. The inner Receiver handles the answer,
 * falling back to an expansion from resource arrays, and takePlaylist puts the result into the
 * adapter and, when the service is free or on the same list, into AudioService. onStart binds both
 * services and registers the receiver; onStop saves the playlist and undoes both. Player
 * broadcasts drive the title, buttons, blinking time label and a seek bar polled once a second,
 * but only while isPlayingPlaylist holds.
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
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * List screen for one bundled playlist, written as Audio68318. The playlist comes through
 * Audio68320_PlaylistManager: it is loaded from Audio68320_playlist.json, or expanded from the
 * screen's track arrays (and saved) when that file is missing or older than 24 hours. Playback
 * runs in AudioService and downloads in AudioCacheService; both are bound in onStart and unbound
 * in onStop, and the cache connection selects this screen's cache file. Shuffle and repeat modes
 * persist in the shared preferences file com.torvevio.morocco16.AudioActivity.
 */
public class Audio68320 extends SherlockListActivity implements
	View.OnClickListener
{
	/**
	 * Ids passed to showDialog; StreamInfoCallback removes 3 and shows 2 by number.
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
	 * Keys for the track info state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DETAILS = "TrackInfoDetails";

	/**
	 * Both modes are stored here under PLAYLIST_MODE and REPEAT_MODE and are read again on every
	 * call, never cached in a field.
	 */
	private static final String PREFERENCES_NAME = "com.torvevio.morocco16.AudioActivity";
	/**
	 * Extra naming the playlist index AudioService is to play.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.torvevio.morocco16.extra.TRACK_INDEX";
	private static final String PLAYLIST_FILENAME = "Audio68320_playlist.json";
	/**
	 * Prefixes: a suffix such as LOAD, EXPAND, SAVE or PLAYLIST_LOADED is appended at each use, so
	 * changing a prefix changes every action built from it.
	 */
	private static final String MANAGER_ACTION = "com.torvevio.morocco16.Audio68320.PlaylistManager.action.";
	private static final String MANAGER_BROADCAST = "com.torvevio.morocco16.Audio68320.PlaylistManager.broadcast.";
	private static final String CACHE_BROADCAST = "com.torvevio.morocco16.AudioCache.broadcast.";
	private static final String MANAGER_EXTRA = "com.torvevio.morocco16.PlaylistManager.extra.";

	/**
	 * Static, so one decider serves every instance of this screen.
	 */
	private static HomeAsUpDecider homeAsUpDecider = new HomeAsUpDecider();
	/**
	 * Handed to AudioService.setDebugEnabled whenever this screen gives the service its playlist.
	 */
	static boolean debugEnabled = true;

	/**
	 * Created once per activity, so unbindService in onStop receives the same object bindService
	 * was given.
	 */
	private ServiceConnection playbackConnection = new Audio68320ServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio68320CacheConnection(this);
	/**
	 * Set once bindService is called and cleared in onStop, so onStart binds only once.
	 */
	private boolean bindRequested;
	private boolean cacheBindRequested;

	/**
	 * -1 until onCreate reads the theme style.
	 */
	private int themeStyle = -1;

	/**
	 * Null until the manager's first result reaches takePlaylist; every method here checks it for
	 * null before use.
	 */
	Playlist playlist;
	/**
	 * Not cleared in onStop, only in onDestroy; onStop resets serviceBound instead.
	 */
	AudioService audioService;
	boolean serviceBound;
	/**
	 * Handed to the adapter by refreshCache and checked before the context menu offers or starts a
	 * download.
	 */
	AudioCacheService audioCacheService;
	/**
	 * True while the cache service is connected.
	 */
	boolean cacheServiceBound;
	/**
	 * Set when play is pressed before the service is bound or the playlist has come; track 0 is
	 * played as soon as both are there.
	 */
	boolean playlistNeedsSync;

	/**
	 * The current-time label; it blinks (blinkVisible alternating) while playback is paused.
	 */
	TextView timeCurrentView;
	boolean blinkVisible;
	private BlinkTimer timeBlink = new BlinkTimer(new Audio68320BlinkRunnable(this));
	SeekBar seekBar;
	/**
	 * updateSeekBar removes any pending run before it posts again, so its own calls do not pile up
	 * updates.
	 */
	Runnable seekBarUpdater = new Audio68320ProgressRunnable(this);
	/**
	 * These views are looked up lazily by their setters, so while a view is missing its setter
	 * does nothing.
	 */
	private TextView trackTitleView;
	private TextView timeTotalView;
	private ImageView backgroundImageView;
	/**
	 * Set when refresh progress is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until onCreateOptionsMenu runs.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The live stream whose status dialog 3 is loading, and the load itself.
	 */
	AudioItem trackInfoItem;
	/**
	 * Set when dialog 3 is prepared; cancelled and dropped in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Restored in onCreate, so onPrepareDialog still fills the dialog after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDetails;
	/**
	 * Scroll of the track info; new info is shown from its top.
	 */
	int trackInfoScrollY;
	/**
	 * Set when dialog 2 is created; until then onPrepareDialog fills nothing.
	 */
	private View trackInfoView;

	/**
	 * Non-null exactly while registered; onStart and onStop both test it.
	 */
	private Receiver receiver;

	/**
	 * True when the service holds this screen's playlist, whatever its player state.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Makes index current, hands the playlist to the service and starts that track. The service
	 * must not resume a paused track instead, so autoResume is cleared first.
	 */
	final void playTrack(int index) {
		// An invalid index or a missing service or playlist makes the call do nothing, and the
		// request is not queued.
		if (playlist != null && audioService != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			// The service gets this screen's playlist even if it was playing another, so choosing
			// a track here takes playback over.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			// The index also travels in the intent, so the service is told which track to start.
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
		}
	}

	private void startServiceAction(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	private void setTrackTitle(String text) {
		// Cached after the first successful lookup; while the view is absent, every call looks
		// again.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause only while this playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Example: playing is true but the service is on another playlist, so play is still shown.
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
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up on every call, because onStop drops it. The bar is enabled only while
	 * the service is on this playlist; while playing, seekBarUpdater moves it once a second.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// Any pending update is dropped first, so the one-second chain either restarts from here
		// or ends when not playing.
		seekBar.removeCallbacks(seekBarUpdater);
		if (!isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			updatePlayPauseButtons(false);
			return;
		}
		seekBar.setEnabled(true);
		seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener());
		// Without a current track the bar stays enabled at 0, and the title and total time keep
		// their old text.
		if (audioService.hasCurrentTrack()) {
			setTrackTitle(audioService.getNowPlayingText());
			// The max is set before the progress, so the position is not clamped to an old max.
			int duration = audioService.getDuration();
			// Negative values are clamped to 0 for the bar, while the total-time label formats the
			// raw value.
			seekBar.setMax(Math.max(duration, 0));
			setTotalTime(TimeFormatter.format(duration));
			int position = audioService.getCurrentPosition();
			seekBar.setProgress(Math.max(position, 0));
			setCurrentTime(TimeFormatter.format(position));
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
			setCurrentTime("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private PlaylistMode getPlaylistMode() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode name;
		// a missing key yields SEQUENTIAL.
		return PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key yields OFF; an unknown stored name throws as above.
		return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Hands the cache service to the list adapter and redraws the rows' cache marks.
	 */
	void refreshCache() {
		// Does nothing until takePlaylist has set the adapter, which is why takePlaylist calls
		// this right after creating one.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.cache = audioCacheService;
			adapter.notifyDataSetChanged();
		}
	}

	final void updateModeIndicators() {
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Both icons read the modes from preferences, not from the playlist, so they show the
			// stored choice even before a playlist exists.
			shuffle.setImageResource(getPlaylistMode() == PlaylistMode.SHUFFLE ?
					R.drawable.ic_indicator_shuffle_on :
					R.drawable.ic_indicator_shuffle_off);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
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
			if (mode == PlaylistMode.SHUFFLE) {
				// Choosing SHUFFLE reshuffles every time, even when the playlist was already
				// shuffled.
				playlist.shuffle();
			}
		}
		// When the service holds this same instance it was already updated above, so it is not
		// shuffled twice.
		if (servicePlaylist != null && servicePlaylist != playlist) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				servicePlaylist.shuffle();
			}
		}
		// The new value is committed before updateModeIndicators reads it back, so the icons match
		// the choice just made.
		getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", mode.name())
				.commit();
		updateModeIndicators();
		if (messageId != 0) {
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
		}
	}

	private void setRepeatMode(RepeatMode mode, int messageId) {
		// Unlike shuffle, repeat is also set on the service itself, and on this playlist even when
		// the service holds the same instance.
		if (audioService != null) {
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
	 * Asks the playlist manager to load the playlist file if it is at most maxAgeMillis old. The
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(this, Audio68320_PlaylistManager.class);
		intent.setAction(MANAGER_ACTION + "LOAD");
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Gives the manager an empty playlist with the current modes and asks it to fill it from the
	 * track arrays and save it. Completion arrives as PLAYLIST_EXPANDED; the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Playlist p = new PlaylistExpander(this)
				.setName("Audio68320/playlist_488163_503402_68320")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.build();
		// The new playlist is empty until the manager fills it; it becomes the manager's current
		// playlist before the request is sent.
		Audio68320_PlaylistManager.setCurrentPlaylist(p);
		Intent intent = new Intent(this, Audio68320_PlaylistManager.class);
		intent.setAction(MANAGER_ACTION + "EXPAND");
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio68320_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio68320_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio68320_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio68320_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is requested even before the menu exists; showRefreshProgress then parks the
		// request.
		showRefreshProgress();
	}

	/**
	 * Writes the playlist with its current track and modes, through the manager.
	 */
	private void savePlaylist() {
		// The manager saves whatever is its current playlist, so this screen's playlist is
		// installed there first.
		Audio68320_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(this, Audio68320_PlaylistManager.class);
		intent.setAction(MANAGER_ACTION + "SAVE");
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		startService(intent);
	}

	/**
	 * Shows the playlist the manager has just loaded or expanded. A service that is idle or on
	 * this playlist gets it too, keeping its current track.
	 */
	private void takePlaylist(Playlist p) {
		// The stored modes override whatever the loaded file carried.
		p.setPlaylistMode(getPlaylistMode());
		p.setRepeatMode(getRepeatMode());
		playlist = p;
		if (audioService != null) {
			Playlist current = audioService.getPlaylist();
			// Example: the service is on this playlist at the fourth track. indexOf gives 3, p is
			// set to index 3 and then handed over, so the service keeps that track.
			if (current == null || current.size() == 0 || current.isSamePlaylist(p)) {
				int index = p.indexOf(audioService.getCurrentItem());
				// -1 means the service's item is not in p, and p then keeps its own current index.
				if (index != -1) {
					p.setCurrentIndex(index);
				}
				audioService.setPlaylist(p);
				audioService.syncPlaylist();
				audioService.setDebugEnabled(debugEnabled);
			}
		}
		// The first playlist creates the adapter, and refreshCache hands it the cache service;
		// later playlists only replace the adapter's playlist.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, p, R.layout.audio_list_row_audio68320));
			refreshCache();
		}
		else {
			((PlaylistAdapter)getListAdapter()).setPlaylist(p);
		}
		updateModeIndicators();
		// Called last, so the seek bar reflects the service after it may have received p.
		updateSeekBar();
		// Play pressed before the playlist came is carried out now; without a service the flag
		// stays set.
		if (playlistNeedsSync && audioService != null) {
			playTrack(0);
			playlistNeedsSync = false;
		}
	}

	/**
	 * When the options menu is not built yet, the request is parked in startProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared in both cases, so a request parked before the menu existed is dropped.
		startProgressWhenReady = false;
	}

	/**
	 * Shares the track being played, else the playlist's current track, else the app's name.
	 */
	private Intent createShareIntent() {
		AudioItem item = isPlayingPlaylist() ? audioService.getCurrentItem() : null;
		if (item == null && playlist != null) {
			item = playlist.getCurrentItem();
		}
		String text;
		if (item != null) {
			// An untitled item is shared by its URI; a remote item with a title gets its URI
			// appended.
			text = (item.getTitle().length() > 0) ? item.getTitle() : item.getUri();
			// Example: a remote item titled Song at URI U gives "Song U"; an untitled one gives
			// just "U", not "U U".
			if (item.isRemote() && !text.equals(item.getUri())) {
				text += " " + item.getUri();
			}
		}
		else {
			text = ActionBarHelper.getFallbackName(this, themeStyle);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
		return intent;
	}

	/**
	 * From API 33 a runtime receiver must say whether it is exported; this one takes only this
	 * app's broadcasts.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
		// Null counts as empty.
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
			// The text is blanked as well, so a hidden field holds no old value.
			text.setText(show ? value : "");
			text.setVisibility(visibility);
		}
	}

	@Override
	public void onBackPressed() {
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
			if (audioService != null && playlist != null) {
				// Play always hands this playlist to the service first, taking playback over from
				// any other playlist.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
				// A current index of -1 means none, so Math.max starts track 0.
				intent.putExtra(EXTRA_TRACK_INDEX, Math.max(playlist.getCurrentIndex(), 0));
				startService(intent);
			}
			else {
				// Example: play is pressed before the service connects, so the flag is set and
				// takePlaylist starts track 0 once the playlist arrives while the service is
				// bound.
				playlistNeedsSync = true;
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
			else if (playlist != null) {
				// After the move the rows are redrawn so they show the new current track.
				if (id == R.id.prev) {
					playlist.moveToPrevious();
				}
				else {
					playlist.advance(AdvanceMode.MANUAL);
				}
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle_box) {
			// Anything other than SEQUENTIAL counts as shuffled and switches back.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE, R.string.audio_shuffle_is_on);
			}
			else {
				setShuffleMode(PlaylistMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat_box) {
			switch (getRepeatMode()) {
			// The box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
				break;
			default:
				setRepeatMode(RepeatMode.OFF, R.string.repeat_is_off);
			}
		}
	}

	/**
	 * Track info of a live stream is its server's status, loaded behind dialog 3; for any other
	 * track the dialog shows the track's own fields at once.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// No playlist, or an index with no item, falls through to the superclass.
		AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case CONTEXT_MENU_GROUP_PLAY:
			playTrack(menuItem.getItemId());
			return true;
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (item.getKind().isStream()) {
				// Stored so onPrepareDialog for dialog 3 can start the loader and
				// onSaveInstanceState can keep the item across recreation.
				trackInfoItem = item;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			else {
				trackInfoTitle = item.getTitle();
				trackInfoArtist = item.getArtist();
				trackInfoAlbum = item.getAlbum();
				trackInfoYear = item.getYear();
				trackInfoShoutcast = "";
				trackInfoDetails = item.getDescription();
				// This path fills every field, including an empty shoutcast entry, so nothing from
				// an earlier stream remains.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
			return true;
		case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(item.getUri(), false, false);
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

		// The stub holds the playback controls, which must be inflated before the listeners below
		// are attached.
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

		themeStyle = ActionBarHelper.getThemeStyle(this);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.configureActionBar(ab, false, homeAsUpDecider.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyActionBarStyle(this, ab, themeStyle);
		}

		registerForContextMenu(getListView());

		backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadBackground(backgroundImageView, getResources(), R.drawable.audio68320_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB value: alpha 0x7f, about 50%, over the dark gray 0x333333.
			frostingView.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// A pending lookup's item is restored, so when dialog 3 is prepared again
			// onPrepareDialog starts a new loader for it.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDetails = savedInstanceState.getString(STATE_TRACK_INFO_DETAILS);
		}

		// A request still running (from before a rotation, say) reports to this screen as well.
		if (!Audio68320_PlaylistManager.isLoadingOrExpanding(this)) {
			// 86400000 ms is 24 hours.
			loadPlaylist(86400000);
		}
		else if (Audio68320_PlaylistManager.isExpanding(this)) {
			// A plain load shows no spinner; only an expansion does.
			showRefreshProgress();
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleTracker.onCreate(this);
		ActivityBootstrap.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		// The cast to AdapterContextMenuInfo holds because the context menu is registered only for
		// the list view.
		int position = ((AdapterView.AdapterContextMenuInfo)info).position;
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			// Only remote files can be downloaded into the cache.
			if (audioCacheService != null && item.isDownloadable()) {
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
			// Kept so onPrepareDialog can fill its fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// With a null click listener, the OK button only closes the dialog.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh item expands the playlist again; a progress request made before the menu
	 * existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) {
			showRefreshProgress();
		}
		MenuItem share = menu.findItem(R.id.share);
		if (share != null) {
			ShareActionProvider provider = (ShareActionProvider)share.getActionProvider();
			if (provider != null) {
				provider.setShareHistoryFileName("share_history.xml");
				// The share intent is built once, when the menu is created, from the track that is
				// current at that moment.
				provider.setShareIntent(createShareIntent());
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleTracker.onDestroy(this);
		super.onDestroy();
		// A lookup still running is cancelled and dropped, since this activity will not show its
		// result.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		// The blink timer is stopped, so it no longer touches the time label.
		timeBlink.stop();
		audioService = null;
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is used directly as the playlist index, as in the context menu.
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// Refresh rebuilds the playlist from the arrays even when a saved playlist is still
			// fresh.
			expandPlaylist();
		}
		else if (id == R.id.share) {
			startActivity(createShareIntent());
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startServiceAction(audioService.getStopAction());
			}
		}
		else if (id == R.id.goto_current_track) {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				// setSelection scrolls the list to that row.
				getListView().setSelection(playlist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.shuffle_mode_on) {
			// Menu choices pass 0, so no toast appears, unlike the indicator boxes.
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
			// Unhandled items go to ActionBarHelper first, then to the superclass.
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
	 * Dialog 2 gets the track info fields, an empty one hidden, from its top. Dialog 3 starts
	 * reading the stream server's status for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the no-title text instead.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDetails);
				// The dialog is kept between tracks, so it would otherwise keep the last scroll.
				trackInfoView.scrollTo(0, trackInfoScrollY);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (trackInfoItem != null) {
				// Each preparation starts a new loader, and the reference is kept so onDestroy can
				// cancel it.
				LiveStreamLoader loader = new LiveStreamLoader(new StreamInfoCallback(this, trackInfoItem));
				trackInfoLoader = loader;
				loader.execute(trackInfoItem.getUri());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityLifecycleTracker.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending lookup's item is saved; null is left out of the bundle.
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DETAILS, trackInfoDetails);
	}

	/**
	 * Binds AudioService and AudioCacheService once per start and listens to the player's and the
	 * playlist manager's broadcasts; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);

		if (!bindRequested) {
			// bindService returns false when binding fails, which leaves the flag clear so the
			// next onStart tries again.
			bindRequested = bindService(new Intent(this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.broadcast.STATE_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.ERROR");
			filter.addAction(MANAGER_BROADCAST + "PLAYLIST_LOADED");
			filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
			filter.addAction(MANAGER_BROADCAST + "ERROR");
			filter.addAction(CACHE_BROADCAST + "DOWNLOADING");
			filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
			filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
			filter.addAction(CACHE_BROADCAST + "DELETED");
			filter.addAction(CACHE_BROADCAST + "LOADED");
			filter.addAction(CACHE_BROADCAST + "STATUS_CHANGE");
			filter.addAction(CACHE_BROADCAST + "ERROR");
			// An intent matches only if all of its categories are in the filter, so
			// CATEGORY_DEFAULT is listed.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new Receiver();
			registerAppReceiver(receiver, filter);
		}
		// Until the service is connected, this only disables the seek bar.
		updateSeekBar();
	}

	/**
	 * Saves the playlist with its current track unless the manager is still writing it, then
	 * undoes what onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlist != null && !Audio68320_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (bindRequested) {
			unbindService(playbackConnection);
			bindRequested = false;
			// Unbinding does not call onServiceDisconnected, so the bound flags are cleared here.
			serviceBound = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
			// The rows no longer read the unbound service.
			if (getListAdapter() != null) {
				((PlaylistAdapter)getListAdapter()).cache = null;
			}
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// updateSeekBar looks it up again; the updater stops at a null bar.
		seekBar = null;
		// The spinner is hidden, and any parked request dropped, as the screen leaves view.
		hideRefreshProgress();
		ActivityLifecycleTracker.onStop(this);
	}

	/**
	 * Seeks when the user drags the bar; the label follows the thumb in any case.
	 */
	private final class PlaybackSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Changes made by setProgress in code arrive with fromUser false.
			if (fromUser && isPlayingPlaylist()) {
				// When the service is on another playlist, a drag neither seeks nor updates the
				// label.
				audioService.seekTo(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	}

	/**
	 * Takes the playlist manager's results, redraws the cache marks on the cache service's
	 * broadcasts, and mirrors the player's broadcasts into the controls only while the service is
	 * on this playlist.
	 */
	private final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded results are handled alike, and the spinner is hidden even when
			// the manager has no playlist.
			if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action) ||
				(MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action))
			{
				Playlist p = Audio68320_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					takePlaylist(p);
				}
				hideRefreshProgress();
			}
			else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist, or a stale one: it is built again from the arrays.
				expandPlaylist();
			}
			else if ((MANAGER_BROADCAST + "ERROR").equals(action)) {
				hideRefreshProgress();
				// With a playlist already on screen, the error shows no toast and that playlist
				// stays.
				if (playlist == null) {
					Toast.makeText(Audio68320.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (action.startsWith(CACHE_BROADCAST)) {
				refreshCache();
			}
			else if (!isPlayingPlaylist()) {
				// Every action left after this point is a player broadcast.
				return;
			}
			else if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.torvevio.morocco16.extra.STATE"));
				if (state == PlayerState.Paused) {
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
				else {
					// Any state other than Paused refreshes the seek bar, which also sets the
					// buttons from isPlaying.
					stopTimeBlink();
					updateSeekBar();
					// Pause already shows while a track is being prepared.
					if (state == PlayerState.Preparing) {
						updatePlayPauseButtons(true);
					}
				}
				// The rows show the player state.
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
			else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track label.
				setTrackTitle((text != null && text.length() > 0) ? text : getString(R.string.no_track));
			}
			else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra reads as 0.
				int position = intent.getIntExtra("com.torvevio.morocco16.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				// The label is updated even when there is no seek bar.
				setCurrentTime(TimeFormatter.format(position));
			}
			else if ("com.torvevio.morocco16.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
				if (message != null) {
					// A message replaces the title; a missing one changes nothing.
					setTrackTitle(message);
				}
			}
		}
	}
}
