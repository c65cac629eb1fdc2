/*
 * Drives the screen for one playlist. It obtains the playlist either directly or through the
 * playlist manager's broadcasts, and it mirrors the playback service into the music controls.
 * onCreate builds the playlist or requests a saved one, and setLoadedPlaylist later installs what
 * the manager delivers. onStart binds both services and registers three receivers; onStop reverses
 * each step and saves an expanded playlist. Service broadcasts drive the buttons, seek bar and
 * blinking time, and each state or cache change restarts a background cache refresh. Track info
 * loads behind a progress dialog, and its results and scroll survive recreation through the saved
 * state.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one bundled playlist, like Audio68318 but with its own helpers (the Audio68316*,
 * BlinkToggleTask, ProgressUpdateTask and MetadataLoadedCallback classes) and its own cache file,
 * Audio68316_cache.dat. Playback runs in AudioService and downloads in AudioCacheService, both
 * bound in onStart and unbound in onStop. A playlist with tracks to expand is loaded, expanded
 * and saved by Audio68316_PlaylistManager, which reports back through broadcasts; any other is
 * built in place. The shuffle and repeat modes are read from the shared preferences file
 * com.torvevio.morocco16.AudioActivity.
 */
public class Audio68316 extends SherlockListActivity implements 
	View.OnClickListener 
{
	/**
	 * Log.isLoggable rejects tags longer than 23 characters on older Android versions, so a
	 * renamed tag must stay short.
	 */
	private static final String TAG = "Audio68316";

	/**
	 * Ids passed to showDialog; the helpers show and remove the same ids.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * onPrepareDialog starts a loader every time this dialog is prepared, so trackInfoItem must be
	 * set before each showing.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. The item id is the list position.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * onContextItemSelected dispatches on these group ids, so they must stay distinct from each
	 * other.
	 */
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;

	/**
	 * Keys for the saved instance Bundle. STATE_GETTING_TRACK_INFO holds the AudioItem whose info
	 * was still loading, or is absent.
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
	 * Both building routes, onCreate and expandPlaylist, give the playlist this same name.
	 */
	private static final String PLAYLIST_NAME = "Audio68316/playlist_488163_503402_68316";
	/**
	 * The one file the manager loads from and saves to for this screen; loadPlaylist,
	 * expandPlaylist and savePlaylist all pass it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio68316_playlist.json";

	/**
	 * One connection object per service lives as long as the activity, because unbindService must
	 * receive the same object that bindService was given.
	 */
	private ServiceConnection playbackConnection = new Audio68316PlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio68316CacheServiceConnection(this);

	/**
	 * Stays null for an expandable playlist until the manager delivers it, so the adapter can
	 * start with null and callers check before use.
	 */
	Playlist playlist;
	/**
	 * Decides in onStop whether the playlist is saved through the manager; a playlist built in
	 * place is never saved.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the service starts this playlist from its first track once it is bound. Never
	 * carried across recreation.
	 */
	boolean playlistNeedsSync;

	AudioService audioService;
	/**
	 * onStart binds only while a flag is false and onStop unbinds only while it is true, and
	 * onStop clears them, so each flag must match its binding.
	 */
	boolean audioServiceBound;
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	/**
	 * At most one refresh is tracked; refreshCache replaces it and onStop cancels it.
	 */
	private Audio68316CacheRefreshTask cacheRefreshTask;

	/**
	 * Inflated when the info dialog is first created and null before that, so onPrepareDialog and
	 * onSaveInstanceState check it.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being loaded while the progress dialog shows.
	 */
	AudioItem trackInfoItem;
	/**
	 * Whichever of the three loaders is running, kept so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the track info dialog, kept across recreation.
	 */
	int scrollPosition;
	/**
	 * Results of the last load. onPrepareDialog shows them, and they are saved so a recreated
	 * dialog is refilled without loading again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoSource;

	private TextView trackTitleView;
	private TextView totalTimeView;
	/**
	 * The elapsed time label, which blinks while playback is paused.
	 */
	TextView blinkView;
	boolean blinkVisible;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * showPausedState starts it and clearPausedState stops it; the toggle task flips the elapsed
	 * time label.
	 */
	private BlinkTimer timeBlink = new BlinkTimer(new BlinkToggleTask(this));
	/**
	 * updateSeekBar posts this on the seek bar with a 1000 ms delay while the service plays.
	 */
	Runnable progressUpdater = new ProgressUpdateTask(this);

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Created on the main thread with the activity, so posted runnables run there after the
	 * current dialog work finishes.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Debug logging is on when the tag is loggable at DEBUG (adb shell setprop
	 * log.tag.Audio68316 DEBUG); AudioService then logs its state changes as well.
	 */
	static boolean isDebugEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/**
	 * Logs the service's player state and track when debug logging is on.
	 */
	void logState() {
		// Nothing is built or logged when debugging is off or the service is unbound.
		if (isDebugEnabled() && audioService != null) {
			Log.d(TAG, audioService.getPlayerState().name() + " " + audioService.getNowPlayingText());
		}
	}

	/**
	 * True when the service's playlist is this screen's playlist, whether or not it is sounding.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is bound and the file of the URI is on disk.
	 */
	boolean isCached(String uri) {
		// The checks run in order, so getFilePath is called only with a bound service and a
		// nonempty URI. For example, an empty URI returns false without touching the disk.
		return cacheService != null &&
				uri != null &&
				uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The stored preference; an unknown stored name throws IllegalArgumentException.
	 */
	final PlaylistMode getPlaylistMode() {
		// Falls back to SEQUENTIAL when nothing is stored. The value is read fresh on each call,
		// so a change stored elsewhere applies on the next read.
		return PlaylistMode.valueOf(
				getSharedPreferences(
						"com.torvevio.morocco16.AudioActivity", 
						Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	}

	/**
	 * Falls back to OFF when nothing is stored; an unknown stored name throws, as in
	 * getPlaylistMode.
	 */
	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(
				getSharedPreferences(
						"com.torvevio.morocco16.AudioActivity", 
						Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Shows the stored shuffle and repeat modes in the indicators of the music controls.
	 */
	void updateModeIndicators() {
		// Either indicator may be missing from the layout, and a missing one is skipped.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setImageResource(
					getPlaylistMode() == PlaylistMode.SHUFFLE ?
							R.drawable.ic_indicator_shuffle_on :
							R.drawable.ic_indicator_shuffle_off);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// Any mode other than ONE_TRACK or ALL_TRACKS, OFF included, shows the off icon.
			switch (getRepeatMode()) {
			case ONE_TRACK:
				repeatView.setImageResource(R.drawable.ic_indicator_repeat_one);
				break;
			case ALL_TRACKS:
				repeatView.setImageResource(R.drawable.ic_indicator_repeat_all);
				break;
			default:
				repeatView.setImageResource(R.drawable.ic_indicator_repeat_off);
			}
		}
	}

	/**
	 * Asks the playlist manager for the saved playlist if it is at most maxAgeMillis old. The
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(this, Audio68316_PlaylistManager.class);
		intent.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.action.LOAD");
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		// The request goes through startService, so this returns at once and the answer arrives
		// later as a broadcast.
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist with the current modes to expand from the track arrays
	 * and save. The result arrives as PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		// The empty playlist is placed in the manager's static slot before the intent is sent, so
		// it is there when EXPAND is handled.
		Audio68316_PlaylistManager.setCurrentPlaylist(
				new PlaylistExpander(this)
						.setName(PLAYLIST_NAME)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build());
		Intent intent = new Intent(this, Audio68316_PlaylistManager.class);
		intent.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.action.EXPAND");
		// The arrays are passed as resource ids, not contents, so the manager reads them itself.
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio68316_track_files);
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio68316_track_titles);
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio68316_track_descriptions);
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio68316_track_types);
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);
	}

	private void savePlaylist() {
		// Uses the same static hand-off as expandPlaylist; the manager takes the playlist from the
		// slot when SAVE arrives.
		Audio68316_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(this, Audio68316_PlaylistManager.class);
		intent.setAction("com.torvevio.morocco16.Audio68316.PlaylistManager.action.SAVE");
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		startService(intent);
	}

	/**
	 * Takes a playlist from the manager with the stored modes and shows it. The service is moved
	 * onto it when it was idle or on this screen's previous playlist.
	 */
	final void setLoadedPlaylist(Playlist loaded) {
		// Computed before playlist is replaced, because afterwards the comparison would test the
		// new playlist. For example, when the service plays another screen's playlist, this is
		// false and only the rows change.
		boolean servicePlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		playlist = loaded;
		// The stored modes override whatever the loaded playlist carried, so a preference changed
		// since the save takes effect.
		playlist.setRepeatMode(getRepeatMode());
		playlist.setPlaylistMode(getPlaylistMode());
		if (servicePlaylist) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
		}
		// The adapter was created in onCreate, possibly with a null playlist, and is switched to
		// the loaded one here.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
		updateModeIndicators();
		updateSeekBar();
		// After a reload, blinking resumes if the service is paused on this playlist.
		if (isPlayingPlaylist() && audioService.isPaused()) {
			showPausedState();
		}
	}

	/**
	 * Makes index current, hands the playlist to the service and starts that track.
	 */
	final void playTrack(int index) {
		// An invalid index, an unbound service or a missing playlist makes this do nothing.
		if (playlist != null && audioService != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoResume(false);
			// The action comes from the service, and the intent targets the service's own class,
			// so the request reaches the same instance that is bound.
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
					"com.torvevio.morocco16.extra.TRACK_INDEX", 
					index);
			startService(intent);
			updateSeekBar();
		}
	}

	final void setTrackTitle(String text) {
		// Looked up on first use and cached; the lookup repeats for as long as the view is
		// missing.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final void setElapsedTime(String time) {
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
	 * Pause shows only while the service plays this playlist; otherwise play shows.
	 */
	final void updatePlayPauseButtons(boolean playing) {
		// For example, when playing is true but the service is on another screen's playlist, play
		// still shows.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Blinks the elapsed time while playback is paused.
	 */
	final void showPausedState() {
		timeBlink.start();
	}

	/**
	 * Ends the blinking and leaves the elapsed time visible, as the last blink may have hidden it.
	 */
	final void clearPausedState() {
		timeBlink.stop();
		if (blinkView != null) {
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again, because onStop drops it. The bar is enabled only while the
	 * service is on this playlist; while it plays, progressUpdater is posted to run in 1000 ms.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// The max is set before the progress, so the position is not clamped.
					seekBar.setMax(audioService.getDuration());
					setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					// A position of -1 puts the bar at its start.
					seekBar.setProgress(position != -1 ? position : 0);
					// A position or duration of -1 formats as 0:00.
					setElapsedTime(TimeFormatter.format(position));
					setTotalTime(TimeFormatter.format(audioService.getDuration()));
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The buttons are updated only on this path; when the service is on another
				// playlist they keep their last state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the cache service to the list adapter and redraws the rows' cache marks, then starts
	 * a new cache refresh in place of one still running.
	 */
	void refreshCache() {
		// The cast has no null check, so this must run after onCreate has set the adapter. The
		// receivers that call it are registered in onStart, which comes later.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		// Set on every refresh, which restores the reference that onStop clears.
		adapter.cache = cacheService;
		adapter.notifyDataSetChanged();
		// Only the newest task is kept, so later cancels reach the pass that is actually running.
		cancelCacheRefresh();
		cacheRefreshTask = new Audio68316CacheRefreshTask();
		cacheRefreshTask.player = this;
		// Since Android 3.0, execute runs AsyncTasks one after another on a single background
		// thread by default.
		cacheRefreshTask.execute();
	}

	final void cancelCacheRefresh() {
		if (cacheRefreshTask != null) {
			// cancel(true) may interrupt a running pass. Dropping the reference makes a second
			// call do nothing.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
	}

	final void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Play resumes or starts the current track (the first without one); prev and next go through
	 * the service only when it is on this playlist, otherwise they just move the current track.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			// Play starts at the playlist's current index. After prev or next moved it without the
			// service, play begins at that track.
			if (audioService != null && playlist != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra(
						"com.torvevio.morocco16.extra.TRACK_INDEX", 
						playlist.getCurrentIndex());
				// Player type 0 matches the type sent when binding in onStart.
				intent.putExtra(
						"com.torvevio.morocco16.extra.PLAYER_TYPE", 
						0);
				startService(intent);
			}
		}
		else if (id == R.id.pause || id == R.id.stop) {
			if (audioService != null) {
				// Pause and stop are sent to the service whatever playlist it is on.
				startService(new Intent(
						(id == R.id.pause) ? audioService.getPauseAction() : audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
		}
		else if (id == R.id.prev || id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(
						(id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
			}
			else if (playlist != null) {
				// The list is redrawn afterwards so the rows reflect the new current track.
				if (id == R.id.prev) {
					playlist.moveToPrevious();
				}
				else {
					playlist.advance(AdvanceMode.MANUAL);
				}
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id holds the list position, so it indexes the playlist directly.
		AudioItem audioItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
		switch (item.getGroupId()) {
		case CONTEXT_MENU_GROUP_PLAY:
			// PLAY does not need audioItem, because playTrack checks the index itself.
			playTrack(item.getItemId());
			return true;
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (audioItem != null) {
				trackInfoItem = audioItem;
				// trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
				// choose the loader.
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			return true;
		case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
			// Live streams are never downloaded; the download is not played when done.
			if (audioItem != null && audioItem.isDownloadable() && cacheServiceBound) {
				cacheService.download(audioItem.getUri(), false, false);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls come from a stub, so every control lookup below may find nothing and is
		// null-checked.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.inflate();
		}
		playButton = (ImageButton)findViewById(R.id.play);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		int[] buttons = { R.id.play, R.id.pause, R.id.prev, R.id.next };
		for (int id : buttons) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		blinkView = (TextView)findViewById(R.id.time_current);
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new Audio68316SeekBarListener(this));
		}

		ImageView backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadBackground(
					backgroundImageView, 
					getResources(), 
					R.drawable.audio68316_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB: about 50% of dark gray over the image.
			frostingView.setBackgroundColor(0x7f333333);
		}

		// Restores the track info state. trackInfoItem is present only if a load was pending when
		// the state was saved, and managed dialogs are reshown through onPrepareDialog, which
		// reads these fields.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoSource = savedInstanceState.getString(STATE_TRACK_INFO_SOURCE);
			scrollPosition = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
		}

		// Tracks to expand are fetched by the playlist manager; any others are built here.
		playlistExpandable = Playlist.hasExpandableTracks(
				this, 
				R.array.Audio68316_track_types, 
				R.array.Audio68316_track_files);
		// When a load is already running, as after recreation, no second request is sent; its
		// broadcast reaches the receiver that onStart registers.
		if (!playlistExpandable) {
			playlist = new PlaylistExpander(this)
					.setName(PLAYLIST_NAME)
					.setTracks(
							this,
							R.array.Audio68316_track_files,
							R.array.Audio68316_track_titles,
							R.array.Audio68316_track_descriptions,
							R.array.Audio68316_track_types)
					.setBuildMode(PlaylistBuildMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClassName(getClass().getName())
					.build();
		}
		else if (!Audio68316_PlaylistManager.isLoading(this)) {
			// 24 hours
			loadPlaylist(86400000);
		}
		// For an expandable playlist the adapter starts with a null playlist and receives one in
		// setLoadedPlaylist.
		setListAdapter(
				new PlaylistAdapter(
						this, 
						playlist, 
						R.layout.audio_list_row_audio68316));
		registerForContextMenu(getListView());
		updateModeIndicators();

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleTracker.onCreate(this);
	}

	/**
	 * Items carry the list position as their id. Cache download is offered only for tracks that
	 * can be downloaded.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, 
			View view,
			ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, view, info);
		int position = ((AdapterView.AdapterContextMenuInfo)info).position;
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			if (item.isDownloadable()) {
				menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_download);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Managed dialogs are created once and reused, so later showings only pass through
			// onPrepareDialog.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, 
					null);
			// The last field holds the track's source, its file name or URL.
			TextView sourceHeading = (TextView)trackInfoView.findViewById(R.id.description_heading);
			if (sourceHeading != null) {
				sourceHeading.setText(R.string.track_info_source);
			}
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
							android.R.string.ok,
							new Audio68316ResetFlagOnClick(this))
					.setOnCancelListener(new Audio68316ResetFlagOnCancel(this))
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new Audio68316CancelTrackInfoOnCancel(this));
			return d;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Cancels a running track info load, allowing interruption.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleTracker.onDestroy(this);
		super.onDestroy();
		// Cancelling keeps a finished load from calling back into a destroyed activity's dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleTracker.onPause(this);
		super.onPause();
	}

	/**
	 * Fills one field of the track info dialog; an empty value hides its heading, line and text.
	 */
	private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
		// For example, a null or empty year hides the year heading, divider and text together.
		int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
		int[] ids = { headingId, lineId, textId };
		for (int id : ids) {
			View v = trackInfoView.findViewById(id);
			if (v != null) {
				v.setVisibility(visibility);
			}
		}
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		if (textView != null && visibility == View.VISIBLE) {
			textView.setText(value);
		}
	}

	/**
	 * For the info dialog, fills it from the trackInfo fields and restores its scroll. For the
	 * progress dialog, starts the loader that fits the item: the stream server's status for a live
	 * stream, the asset's tags for an asset, and the tags at the URI for any other track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The dialog is filled only while showingTrackInfo is set; otherwise it keeps its
			// earlier contents.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoSource);
				ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so it runs after layout, when the ScrollView knows its content height.
					scrollView.post(new Audio68316ScrollToPositionTask(this, scrollView));
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = trackInfoItem;
			// A null item, as after a failed asset open, posts an error instead of loading.
			if (item == null) {
				// Posted, so it runs after this dialog has been prepared.
				uiHandler.post(new Audio68316TrackInfoErrorToast(this));
			}
			else if (item.getKind().isStream()) {
				LiveStreamLoader streamLoader = new LiveStreamLoader(new MetadataLoadedCallback(this, item));
				// Stored before execute so onDestroy can cancel it while it runs.
				trackInfoTask = streamLoader;
				streamLoader.execute(item.getUri());
			}
			else if (item.isAsset()) {
				MetadataLoadTask assetLoader = new MetadataLoadTask(new Audio68316TrackInfoLoadedCallback(this, item));
				try {
					// Asset names are relative to the playlist's folder.
					String uri = item.getUri();
					// An empty folder leaves the name as given; folder "a" with name "b.mp3" opens
					// a/b.mp3.
					String folder = playlist != null ? playlist.getFolder() : "";
					if (folder.length() > 0) {
						uri = folder + '/' + uri;
					}
					// openFd throws IOException for a missing asset or one stored compressed. In
					// that case trackInfoTask is never set.
					assetLoader.execute(getAssets().openFd(uri));
					trackInfoTask = assetLoader;
				}
				catch (IOException e) {
					e.printStackTrace();
					// Clearing the item keeps a saved state from restarting the failed load; the
					// fallback is posted so it runs after this preparation.
					trackInfoItem = null;
					uiHandler.post(new Audio68316TrackInfoFallbackTask(this, item));
				}
			}
			else {
				LocalTrackInfoTask localLoader = new LocalTrackInfoTask(new Audio68316TrackInfoLoadedCallback(this, item));
				trackInfoTask = localLoader;
				localLoader.execute(item.getUri());
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityLifecycleTracker.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a load is pending, so a recreated progress dialog restarts the load for
		// the same item.
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is read from the dialog only while it shows.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	 * Binds AudioService and AudioCacheService and registers the receivers; onStop undoes each.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleTracker.onStart(this);

		// Guarded by the bound flags so that a repeated onStart does not bind twice.
		if (!audioServiceBound) {
			Intent intent = new Intent(
					"com.torvevio.morocco16.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.torvevio.morocco16.extra.PLAYER_TYPE", 
					0);
			// BIND_AUTO_CREATE creates the service if needed, so binding alone starts it.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(
					new Intent(this, AudioCacheService.class), 
					cacheConnection, 
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.broadcast.STATE_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.ERROR");
			// The default category is added so that broadcasts carrying it still match the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			registerReceiver(playlistManagerReceiver, filter);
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
			audioCacheServiceReceiver = new AudioCacheServiceReceiver(this);
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Before the service is bound this only disables the seek bar.
		updateSeekBar();
	}

	/**
	 * Saves an expanded playlist unless a save is running, then unbinds and unregisters what
	 * onStart set up. The seek bar is dropped, which ends the progress updates.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while a save is already running, so a second save is not started on the same
		// file.
		if (playlistExpandable && playlist != null && !Audio68316_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The refresh is cancelled before the cache service it works with is unbound.
		cancelCacheRefresh();
		if (audioServiceBound) {
			unbindService(playbackConnection);
			audioServiceBound = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// The rows no longer read the unbound service.
			((PlaylistAdapter)getListAdapter()).cache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Stops the blinking so it does not keep running while the screen is hidden.
		clearPausedState();
		seekBar = null;
		ActivityLifecycleTracker.onStop(this);
	}

	/**
	 * Mirrors the playback service's broadcasts into the controls. They are dropped unless the
	 * service is on this screen's playlist.
	 */
	static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio68316 activity;

		AudioServiceReceiver(Audio68316 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// This check runs first on every broadcast, so nothing is processed while the service
			// is unbound.
			if (!activity.isPlayingPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws on a missing or unknown state name.
				PlayerState state = PlayerState.valueOf(
						intent.getStringExtra("com.torvevio.morocco16.extra.STATE"));
				if (state == PlayerState.Paused) {
					activity.updatePlayPauseButtons(false);
					activity.showPausedState();
				}
				else {
					activity.clearPausedState();
					// Preparing passes here as playing, so pause shows while a track loads.
					activity.updatePlayPauseButtons(state != PlayerState.Stopped);
					if (state == PlayerState.Playing) {
						activity.updateSeekBar();
					}
					else {
						// Preparing or Stopped: a new track starts, or none plays.
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setElapsedTime("0:00");
					}
				}
				// The rows show the current track's state, and the cache its playing item.
				((BaseAdapter)activity.getListAdapter()).notifyDataSetChanged();
				// Every state change starts a new cache pass, which replaces any pass still
				// running.
				activity.refreshCache();
			}
			else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing extra gives 0, which resets the bar.
					int position = intent.getIntExtra("com.torvevio.morocco16.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setElapsedTime(TimeFormatter.format(position));
				}
			}
			else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
				activity.setTrackTitle((text != null && text.length() > 0) ?
						text :
						activity.getString(R.string.no_track));
			}
			else if ("com.torvevio.morocco16.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Redraws the rows' cache marks whenever the cache service reports a change.
	 */
	static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Audio68316 activity;

		AudioCacheServiceReceiver(Audio68316 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every registered cache action, errors included, causes a full refresh.
			activity.refreshCache();
		}
	}

	/**
	 * Takes the playlists that Audio68316_PlaylistManager loaded or expanded. A saved playlist
	 * that could not be loaded is expanded again from the track arrays.
	 */
	static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio68316 activity;

		PlaylistManagerReceiver(Audio68316 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Expansion answers with PLAYLIST_EXPANDED, which comes back here and goes to the else
			// branch.
			if ("com.torvevio.morocco16.Audio68316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				activity.expandPlaylist();
			}
			else {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED
				Playlist loaded = Audio68316_PlaylistManager.getCurrentPlaylist();
				// An empty slot in the manager leaves the screen as it is.
				if (loaded != null) {
					activity.setLoadedPlaylist(loaded);
				}
			}
		}
	}
}
