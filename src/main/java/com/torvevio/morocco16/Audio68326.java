/*
 * Shows one playlist of tracks as a list, with play, pause, stop, previous, next, seek, shuffle
 * and repeat controls, a per-track context menu and a track-info dialog. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers; onStop unbinds and
 * unregisters them, so every service field may be null between those calls. Tracks come from
 * resource arrays in one of two ways: the playlist is built directly, or, when the tracks are
 * expandable, Audio68326_PlaylistManager loads, expands and saves it through intents. Shuffle and
 * repeat modes are stored in named shared preferences and applied to both the activity's playlist
 * and the service's playlist. The list scroll position is stored in the activity's own
 * preferences.
 */
package com.torvevio.morocco16;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of tracks.
 */
public class Audio68326 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Name given to the playlist built straight from the resource arrays, and to the empty
	 * placeholder that expandPlaylist hands to the playlist manager.
	 */
	private static final String UNEXPANDED_PLAYLIST_NAME = "Audio68326/playlist_488163_503402_68326";

	/**
	 * File name sent to the playlist manager with every load, save and expand request, so all
	 * three act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio68326_playlist.json";

	/**
	 * Shows the "About" dialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	/**
	 * Shows the "Track Info" dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Shows a progress dialog while the track info is loaded.
	 */
	static final int DIALOG_PROGRESS = 3;

	static boolean debugEnabled = true;

	/**
	 * Shared by all instances; onCreate asks it whether the action bar's home button should act as
	 * Up.
	 */
	private static HomeAsUpDecider homeAsUpDecider = new HomeAsUpDecider();

	/**
	 * A value of -1 means the style has not been resolved yet. onCreate fills it from
	 * ActionBarHelper, and it is later used to style the action bar and to pick the fallback name
	 * for share text.
	 */
	int themeStyle = -1;

	/**
	 * Gates the ringtone entry of the context menu and its handler; the menu entry also needs
	 * hasPhoneService().
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	/**
	 * Gates the Share entry of the track context menu and its handler, unlike shareVisible, which
	 * governs the options-menu share action.
	 */
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action instead of attaching a share intent
	 * to it.
	 */
	private boolean shareVisible = true;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Track whose info is being fetched. Context-menu group 6 sets it before showing
	 * DIALOG_PROGRESS, onPrepareDialog reads it to choose a loader, and it is saved as
	 * "GettingTrackInfo" so a rotation resumes the fetch. It is cleared in onDestroy or when an
	 * asset file cannot be opened.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Loader started by onPrepareDialog for DIALOG_PROGRESS; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * At most one cleanup task is held here: refreshCache cancels the old one before starting a
	 * new one, and onStop cancels it and drops the reference.
	 */
	private Audio68326CacheCleanupTask loadTask;

	/**
	 * Root view of the track-info dialog, inflated once in onCreateDialog, filled on every show by
	 * onPrepareDialog, and read by onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the description area, saved with the instance state so a recreated dialog
	 * returns to the same spot.
	 */
	int trackInfoScrollY;

	/**
	 * This and the next five strings hold what the track-info dialog shows; a null or empty value
	 * hides that section. All six survive recreation through the saved instance state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The activity's own playlist. It may stay null while the playlist manager is still loading or
	 * expanding, so every user of it checks for null.
	 */
	Playlist playlist;

	AudioCache cache;

	/**
	 * True when the resource arrays contain expandable tracks. It decides whether onCreate asks
	 * the manager for the playlist or builds it directly, and whether onStart's counterpart onStop
	 * saves the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the next refreshList may start track 0 on the service, and then clears the flag
	 * whether or not it played; onCreate resets it to false.
	 */
	boolean playlistSyncPending;

	/**
	 * List state taken from the saved bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the Refresh item stays in the options menu; it is set when the playlist is
	 * expandable and kept across recreation.
	 */
	private boolean needRefreshAction;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageView backgroundImage;

	private TextView trackTitleView;

	TextView currentTimeView;

	private TextView totalTimeView;

	SeekBar seekBar;

	/**
	 * One toast is created lazily and reused, so a new status message replaces the text of the one
	 * shown instead of queuing another toast.
	 */
	private Toast statusToast = null;

	/**
	 * Together with bindRequested, this keeps onStart from binding the player service twice;
	 * onStop unbinds when either flag is set and resets both.
	 */
	boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called for the player, before the connection reports back.
	 */
	private boolean bindRequested = false;

	/**
	 * Last title shown in the track title view, kept so that onCreate can show it again after
	 * recreation.
	 */
	String statusText;

	/**
	 * Added to list positions to get playlist indices in the click and context-menu handlers.
	 */
	private int listOffset;

	/** Reference to the service. */
	AudioService audioService;

	/**
	 * Each receiver field is non-null only while that receiver is registered: onStart creates and
	 * registers it, and onStop unregisters it and sets the field back to null.
	 */
	private Audio68326AudioServiceReceiver audioServiceReceiver;

	private Audio68326SetRingtoneReceiver setRingtoneReceiver;

	private Audio68326PlaylistManagerReceiver playlistManagerReceiver;

	private Audio68326AudioCacheServiceReceiver audioCacheServiceReceiver;

	boolean cacheServiceBound;

	/**
	 * True while the track-info dialog is meant to be shown; saved with the instance state, and
	 * when set at startup onCreate asks the manager for a load with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Null when the options menu has not been created yet or the Refresh item was removed from it;
	 * the spinner methods check it.
	 */
	private MenuItem refreshMenuItem;

	boolean blinkVisible = false;

	/**
	 * Used by onPrepareDialog to post error tasks instead of running them inside the dialog
	 * callback.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Null until the cache connection reports the service. Download, cancel and delete actions
	 * fall back to sending intents to AudioCacheService while it is null.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * The same connection object is used by the bind in onStart and by the bind in playTrack, so
	 * the single unbind in onStop covers both.
	 */
	private ServiceConnection playerConnection = new Audio68326ServiceConnection(this);  // Connection to the audio service

	private ServiceConnection cacheConnection = new Audio68326CacheServiceConnection(this);  // Connection to the cache service
	
	/**
	 * Only SHUFFLE shows the "on" image; SEQUENTIAL and any other mode show "off". If the layout
	 * has no indicator view, nothing happens.
	 */
	private void updateShuffleIndicatorDrawable(PlaylistMode mode) {
		ImageView shuffleModeIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleModeIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleModeIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleModeIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleModeIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * The mode is applied to the activity's playlist first and shuffles it. It is then applied to
	 * the service's playlist, which is reshuffled only when hasSameItems says it differs from the
	 * activity's playlist, or when the activity has no playlist. The mode is then saved and a
	 * toast shown. Menu callers pass null text, so the change is silent.
	 */
	private void setPlaylistMode(PlaylistMode mode, String statusText) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist activePlaylist = null;
		if (audioService != null)
			activePlaylist = audioService.getPlaylist();
		if (activePlaylist != null) {
			activePlaylist.setPlaylistMode(mode);
			// The ternary yields true when the activity has no playlist, so in that case the
			// service's playlist is shuffled.
			if (mode == PlaylistMode.SHUFFLE)
				if ((playlist != null ? !activePlaylist.hasSameItems(playlist) : true))
					activePlaylist.shuffle();
		}

		updateShuffleIndicatorDrawable(mode);

		SharedPreferences preferences = getSharedPreferences(
				"com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The enum constant's name is stored, and getPlaylistMode parses it with valueOf,
				// so renaming a constant makes a previously stored value throw
				// IllegalArgumentException.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null)
			if (statusText.length() > 0)
				showToast(statusText);
	}
	
	private void updateRepeatIndicatorDrawable(RepeatMode mode) {
		ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatModeIndicator != null) {
			switch (mode) {
			case OFF:
				repeatModeIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatModeIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatModeIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatModeIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the activity's playlist, updates the indicator,
	 * stores the mode name under "REPEAT_MODE" for getRepeatMode, and shows the text only when it
	 * is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String statusText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);

		updateRepeatIndicatorDrawable(mode);

		SharedPreferences preferences = getSharedPreferences(
				"com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null)
			if (statusText.length() > 0)
				showToast(statusText);
	}
	
	/**
	 * Null or empty text is ignored; otherwise the shared toast is created on first use and its
	 * text replaced.
	 */
	private void showToast(String text) {
		if (text == null)
			return;
		if (text.length() == 0)
			return;

		if (statusToast == null)
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (statusToast != null) {
			statusToast.setText(text);
			statusToast.show();
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the caller reports playing and the service holds this activity's
		// playlist. If the service is playing another playlist, the Play button stays visible
		// here.
		isPlaying = isPlaying && isPlayingPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the "listening to" text for a track.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; for a
		// remote item " " plus the URI is appended. With an empty title the URI alone is used, or
		// "" when that is empty too. The result is always wrapped in the listening_to string.
		String nowPlayingText;
		if (item != null) {
			nowPlayingText = item.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = nowPlayingText + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					} else if (hasAlbum) {
						details += album;
						if (hasYear)
							details += ", " + year;
					} else if (hasYear)
						details += year;
					nowPlayingText = details + ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
					nowPlayingText = item.getUri();
				else
					nowPlayingText = "";
			}
		} else
			nowPlayingText = "";

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Updates the seek bar periodically.
	 */
	Runnable seekUpdater = new Audio68326ProgressUpdater(this);
	
	/**
	 * Makes the current time blink while playback is paused.
	 */
	BlinkTimer timeBlink = new BlinkTimer(new Audio68326BlinkTask(this));

	private Intent createShareIntent() {
		// Prefers the service's now-playing text unless it equals the no_track string, and appends
		// the URI for a remote track. Without a current service track it falls back to the
		// playlist's current item. If both give nothing, it uses the fallback name from
		// ActionBarHelper, so the share text is never empty.
		Intent intent;
		String intentText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				intentText = getString(R.string.listening_to, trackTitle);
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null)
				if (currentItem.isRemote()) {
					if (intentText.length() > 0)
						intentText += " ";
					intentText += currentItem.getUri();
				}
		} else if (playlist != null) {
			int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1)
				intentText = getNowPlayingText(playlist.getCurrentItem());
		}
		if (intentText.length() == 0)
			intentText = getString(R.string.listening_to,
					ActionBarHelper.getFallbackName(this, themeStyle));

		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
		return intent;
	}

	/**
	 * Shows an indeterminate progress indicator where the Refresh action
	 * should be in the action bar.
	 */
	private void showRefreshProgress() {
		// When the menu item is not created yet, the request is stored in startProgressWhenReady
		// and replayed from onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even when there is no menu item, so a deferred spinner request does not reappear
		// when the menu is created.
		startProgressWhenReady = false;
	}
	
	/**
	 * Checks if something's playing, updates UI, and turns play/pause buttons on/off as needed.
	 */
	final void updateProgressUi() {
		// The seek bar is looked up again on every call because onStop clears the reference. It is
		// enabled only while the service holds this playlist. A position or duration of -1 shows
		// "0:00". While playing, seekUpdater is posted one second later to keep the display
		// moving. The title is set only when trackTitleView is null, which playTrack and onStop
		// arrange.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new seek listener is attached on each refresh, so the seek bar drives
				// whichever state the service is in at that point.
				seekBar.setOnSeekBarChangeListener(new Audio68326SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the current playback position text (e.g. 4:03).
	 */
	void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets the total playback time text (e.g. 58:42).
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Sets the status text.
	 */
	final void setTrackTitle(String title) {
		// statusText is kept in step with the view so that onSaveInstanceState can store the last
		// title.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	final boolean isPlayingPlaylist() {
		// True only when both the service and the playlist exist and the service holds the same
		// playlist, as isSamePlaylist decides.
		return (audioService != null && playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * trackIndex is used both as a playlist index and as an adapter position. The service gets
	 * this playlist and syncPlaylist() before the play intent is sent.
	 */
	void playTrack(int trackIndex) {
		// The order matters: the index is set on the activity's playlist before the service takes
		// it and syncPlaylist runs, and only then is the play intent sent with the index. Nothing
		// is sent while the service is null, although the index is still changed.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem trackItem = (AudioItem) getListAdapter().getItem(trackIndex);

		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			
			audioService.setAutoResume(false);
			Intent intentService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intentService.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", trackIndex);
			startService(intentService);
			// Clearing the view reference makes the next updateProgressUi write the new track's
			// title.
			trackTitleView = null;
			// With no binding yet, a bind is requested and the UI refresh is left to the
			// connection; otherwise the UI is refreshed here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intentService, playerConnection, Context.BIND_AUTO_CREATE);
			} else {  
				updateProgressUi();
			}
		}
	}
	
	/**
	 * Accepts only the ringtone, notification and alarm types of RingtoneManager; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	
	void refreshList(ListView listView) {
		if (listView == null)
			return;

		// The first call creates the adapter and starts a cache refresh; later calls only swap in
		// the current playlist, so the adapter and its cache link are kept.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_audio68326));
			refreshCache();
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Restores the scroll position stored by savePlaybackPosition; with nothing stored, both
		// values default to 0 and the list starts at the top.
		SharedPreferences savedPosition = getPreferences(MODE_PRIVATE);
		if (savedPosition != null) {
			int listIndex = savedPosition.getInt("listIndex", 0);
			int listTop = savedPosition.getInt("listTop", 0);
			getListView().setSelectionFromTop(listIndex, listTop);
		}

		if (playlistSyncPending && playlist != null && audioService != null) {
			boolean isPlaylistSet = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||, so this reads: playing, or (paused and not already
			// holding this playlist).
			if (audioService.isPlaying() || audioService.isPaused() && !isPlaylistSet)
				playTrack(0);
			playlistSyncPending = false;
		}
	}

	/**
	 * Returns true if the cache service holds a file for the given track.
	 */
	boolean isTrackCached(String uri) {
		// Returns false while the cache service is unbound or the URI is null or empty; otherwise
		// it checks whether the service's file path for the URI exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the cache service to the list adapter and redraws the rows' cache marks, then runs a
	 * new Audio68326CacheCleanupTask in place of one still running.
	 */
	void refreshCache() {
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// Hands the adapter the cache service, which is still null while the cache connection
			// has not reported it.
			adapter.cache = audioCacheService;
			adapter.notifyDataSetChanged();
		}
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new Audio68326CacheCleanupTask();
		loadTask.activity = this;
		loadTask.execute();
	}

	/**
	 * Hands a new playlist to the audio service, keeping its current track.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist equals the activity's playlist, the index transfer is skipped.
		// If it is a different playlist altogether, the method returns and the service keeps it.
		// Otherwise the service's index is kept only when the item at that index matches its
		// current item; failing that, the current item is looked up in the new playlist by
		// identity and then by URI. An index that is not valid leaves the new playlist's own index
		// unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.ensureInitialized();
				if (!activePlaylist.equals(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = activePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameItem(activePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(trackItem.getUri());
						} else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's player state is copied to the new playlist before the swap, so it
				// reports the same state afterward.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// When the service has no playlist yet, the new one is simply set and synced.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	void stopTimeBlink() {
		// The view is set back to visible because the blink may have left it hidden; nothing
		// happens before the view has been looked up.
		if (timeBlink != null && currentTimeView != null) {
			timeBlink.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlink() {
		if (timeBlink != null)
			timeBlink.start();
	}

	void resetProgress() {
		// Rewinds the seek bar and the time text to 0:00 without touching the service.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	void updateModeIndicators() {
		updateShuffleIndicatorDrawable(getPlaylistMode());
		updateRepeatIndicatorDrawable(getRepeatMode());
	}

	final RepeatMode getRepeatMode() {
		// A stored value wins, and a missing key yields OFF, so the playlist and service fallbacks
		// run only when no preferences object is returned. valueOf throws IllegalArgumentException
		// for a stored name that is not a RepeatMode constant.
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	final PlaylistMode getPlaylistMode() {
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default for a missing
		// "PLAYLIST_MODE" key.
		PlaylistMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is shifted by listOffset to give the playlist index that playTrack
		// expects.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0)
			playTrack(trackIndex);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Play hands over the playlist and starts at its current index, or at 0 without a
			// playlist. Prev and Next go to the service when it holds this playlist; otherwise
			// they only move the activity's cursor and redraw the list. The shuffle box toggles
			// the mode, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = null;
					int trackIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
				    intent.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", trackIndex);
				    // Player type 0 is sent here, the same value onStart uses when binding.
				    intent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);
				    startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));									   
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/*
	 * Creates the activity's dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new Audio68326TaskCancelListener(this));
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog fills this view on every show and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Audio68326DialogClickListener(this))
					.setOnCancelListener(new Audio68326DialogCancelListener(this));
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// The share intent is built once, when the menu is created, so its text reflects
				// the track at that moment.
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// The Refresh item is kept only for expandable playlists; a spinner requested earlier
		// starts as soon as the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Each item's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
		// info, 11 download and listen, 12 download, 13 cancel download, 14 play, 15 listen, 16
		// pause, 17 stop, 18 restart, 19 delete). Its item id carries the adapter position, and
		// onContextItemSelected adds listOffset again to find the track.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemIndex = adapterInfo.position + listOffset;
		// An invalid index leaves the menu with no header and no items.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, adapterInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, adapterInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, adapterInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, adapterInfo.position, 0,
						R.string.audio_context_menu_share);
			// An http file is offered for download, or for cancel while it downloads, or for
			// delete once cached.
			if (item != null && item.isRemote() && !item.getKind().isStream() && audioCacheService != null) {
				if (audioCacheService.hasFile(item.getUri()))
					menu.add(19, adapterInfo.position, 0, R.string.audio_context_menu_delete);
				else if (audioCacheService.getStatus(item.getUri()) == CacheItemState.DOWNLOADING)
					menu.add(13, adapterInfo.position, 0, R.string.audio_context_menu_cache_cancel);
				else {
					menu.add(11, adapterInfo.position, 0, R.string.audio_context_menu_download_and_listen);
					menu.add(12, adapterInfo.position, 0, R.string.audio_context_menu_cache_download);
				}
			}
			// The service's current track of this playlist can be paused while it plays, and
			// stopped or restarted while it plays or is paused. Any other track is played: from
			// the device (play) or over the network (listen).
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemIndex);
			if (current && audioService.isPlaying())
				menu.add(16, adapterInfo.position, 0, R.string.audio_context_menu_pause);
			else if (item != null) {
				// A local track or one already in the cache is offered as "play"; anything else as
				// "listen". Both groups end in playTrack.
				boolean onDevice = item.getKind().isLocal() || isTrackCached(item.getUri());
				menu.add(onDevice ? 14 : 15, adapterInfo.position, 0,
						onDevice ? R.string.audio_context_menu_play : R.string.audio_context_menu_listen);
			}
			if (current && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(17, adapterInfo.position, 0, R.string.audio_context_menu_stop);
				menu.add(18, adapterInfo.position, 0, R.string.audio_context_menu_restart);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Any handled group returns true even when its guard stops it from doing anything; unknown
		// groups go to the superclass.
		boolean didWork;

		int itemId = item.getItemId();
		if (itemId != -1) {
			// The item id is the adapter position set when the menu was built, so listOffset is
			// added to get the playlist index.
			int menuIndex = listOffset + itemId;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled)
					setRingtone(menuIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationEnabled)
					setRingtone(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmEnabled)
					setRingtone(menuIndex, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(menuIndex);
						if (shareItem != null) {
							String intentText = getNowPlayingText(shareItem);
							if (intentText.length() == 0)
								intentText = getString(R.string.listening_to,
										ActionBarHelper.getFallbackName(this, themeStyle));
							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									intentText);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(menuIndex);
					if (trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// Groups 11 and 12 differ only in the autoplay flag, passed as the third argument or
			// as the AUTOPLAY extra. While the cache service is unbound, a DOWNLOAD intent with
			// the URI is sent to AudioCacheService instead.
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(menuIndex);
					if (trackItem != null && trackItem.isRemote()
							&& !trackItem.getKind().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.getUri(), false,
									true);
						} else {
							Intent intent = new Intent(
									"com.torvevio.morocco16.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.torvevio.morocco16.extra.FROM_URI",
									trackItem.getUri());
							intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(menuIndex);
					if (trackItem != null && trackItem.isRemote()
							&& !trackItem.getKind().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.getUri(), false,
									false);
						} else {
							Intent intent = new Intent(
									"com.torvevio.morocco16.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.torvevio.morocco16.extra.FROM_URI",
									trackItem.getUri());
							intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(menuIndex);
					if (trackItem != null) {
						audioCacheService
								.cancelDownload(trackItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(menuIndex);
				break;
			case 15:
				playTrack(menuIndex);
				break;
			case 16:
				// Pause applies only when the chosen row is the service's current track in this
				// playlist; for any other row nothing is sent.
				if (audioService != null && playlist != null) {
					boolean trackIsPlaying = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(menuIndex);
					if (trackIsPlaying) {
						audioService.syncPlaylist();

						audioService.setAutoResume(false);
						
						Intent service = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						
						startService(service);   
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean trackIsPlaying = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(menuIndex);
					if (trackIsPlaying) {
						audioService.syncPlaylist();
						
						audioService.setAutoResume(false);
						
						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						
						startService(service);   
					}
				}
				break;
			// Restart seeks to 0 only for the service's current track, but the cached progress for
			// the row is reset to 0 in both branches whenever the cache service is bound, and the
			// list is redrawn to show it.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateList = false;

					boolean trackIsPlaying = playlist.isSamePlaylist(audioService
							.getPlaylist())
							&& playlist.isCurrentIndex(menuIndex);
					if (trackIsPlaying) {
						audioService.syncPlaylist();
						
						audioService.setAutoResume(false);
						
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							String lookup = playlist.getItemUri(menuIndex);
							audioCacheService.setProgress(lookup, 0);
						}
						
						updateList = true;
					} else {
						if (audioCacheService != null) {
							String lookup = playlist.getItemUri(menuIndex);
							audioCacheService.setProgress(lookup, 0);
							updateList = true;
						}
					}
					if (updateList) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Without a bound cache service, deletion is requested through a DELETE intent
			// carrying the URI.
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(menuIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(trackItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.torvevio.morocco16.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.torvevio.morocco16.extra.FROM_URI",
									trackItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			didWork = true;
		} else
			didWork = super.onContextItemSelected(item);
		return didWork;
	}
	
	private boolean hasPhoneService() {
		// True when no TelephonyManager is returned or the phone type is anything other than
		// PHONE_TYPE_NONE.
		int type = TelephonyManager.PHONE_TYPE_NONE;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != type;
	}
	
	private void setRingtone(int itemIndex, int type) {
		// External storage must be mounted; a stream cannot be used; and the ringtone type also
		// needs phone service, while notification and alarm types do not. Accepted requests send
		// the item, the playlist folder and the type to SetRingtoneService, whose results arrive
		// through setRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					boolean liveStream = item.getKind().isStream();
					if (liveStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.torvevio.morocco16.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons to onClick, styles the action bar and
		// background, and restores saved dialog and menu state. It then either asks the playlist
		// manager for the playlist or builds it from the resource arrays. While the manager is
		// busy, the playlist stays null until its receiver delivers one.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout, so lookups by control ids keep
			// working.
			musicControlsStub.setInflatedId(View.NO_ID);

			View controlsView = musicControlsStub.inflate();
			if (controlsView == null)
				musicControlsStub.setVisibility(View.GONE);
			else {
				TextView trackTitleView = (TextView) controlsView
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						trackTitleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color.
					}
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton skipBackButton = (ImageButton) findViewById(R.id.prev);
		if (skipBackButton != null)
			skipBackButton.setOnClickListener(this);
		ImageButton skipAheadButton = (ImageButton) findViewById(R.id.next);
		if (skipAheadButton != null)
			skipAheadButton.setOnClickListener(this);
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this);
		}

		// Set up action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configureActionBar(actionBar, false, homeAsUpDecider.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyActionBarStyle(this, actionBar, themeStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(),
					R.drawable.audio68326_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);  
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7F333333);

		boolean getInfo;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress or a dialog that was showing both count as wanting
			// track info after recreation.
			getInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			getInfo = false;
		
		playlistSyncPending = false;

		// Only when the manager is idle does the activity start a load or build the playlist
		// itself; otherwise it waits for the manager's broadcast.
		if (!Audio68326_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Audio68326_track_types,
					R.array.Audio68326_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, on a normal
				// start; when a track-info dialog or fetch is being restored, 0 is passed instead.
				long maxAgeMillisecs = !showingTrackInfo && !getInfo ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAgeMillisecs);
			} else {
				// A non-expandable playlist is built at once from the titles, descriptions, files
				// and types arrays, using the stored shuffle and repeat modes.
				playlist = new PlaylistExpander(this)
						.setName(UNEXPANDED_PLAYLIST_NAME)
						.setTracks(this, R.array.Audio68326_track_files,
								R.array.Audio68326_track_titles,
								R.array.Audio68326_track_descriptions,
								R.array.Audio68326_track_types)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// A fresh start with the manager already busy still needs to know whether the playlist
			// is expandable, so that the Refresh item appears; after recreation these values come
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this,
						R.array.Audio68326_track_types,
						R.array.Audio68326_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio68326_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleTracker.onCreate(this);
		
		ActivityBootstrap.initialize(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleTracker.onDestroy(this);
		super.onDestroy();
		// The track-info loader is cancelled and the pending item dropped so that a finishing
		// fetch finds nothing to show.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		// Both drawables are cleared so the background image is released with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean action = false;

		// Refresh saves the list position before expanding. The shuffle items leave action false,
		// so ActionBarHelper and the superclass still see them. The repeat items count as handled
		// only when a playlist exists.
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			action = true;
		} else if (id == R.id.refresh) {
			savePlaybackPosition();
			expandPlaylist();
			action = true;
		} else if (id == R.id.share) {
			startActivity(createShareIntent());
			action = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				action = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				action = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				action = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			action = true;
		}

		if (!action)
			action = ActionBarHelper.handleOptionsItem(this, item);
		if (!action)
			action = super.onOptionsItemSelected(item);
			
		return action;
	}
	
	@Override
	protected void onPause() {
		ActivityLifecycleTracker.onPause(this);
		super.onPause();
		// List position and playlist state are saved on every pause, so refreshList can restore
		// the scroll position later.
		savePlaybackPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show. For track info, each of the five sections is shown only when its
		// value is non-empty, and an empty title shows track_has_no_title. For progress, the
		// loader is chosen by track kind: a stream, an asset opened from the app's assets, or a
		// local URI.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Audio68326ScrollRunnable(this, scrollView));
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getKind().isStream()) {
					pendingTrackItem = item;
					Audio68326MetadataCallback callback = new Audio68326MetadataCallback(this, item);
					LiveStreamLoader liveStreamLoader = new LiveStreamLoader(callback);
					trackInfoTask = liveStreamLoader;
					liveStreamLoader.execute(item.getUri());
				} else {
					pendingTrackItem = item;
					Audio68326InfoCallback callback = new Audio68326InfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
						trackInfoTask = metadataTask;
						try {
							String trackUri = item.getUri();
							// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
							// or empty folder opens the URI as given.
							String folderName = playlist != null ? playlist.getFolder() : "";
							String trackPath = trackUri;
							if (folderName != null && !"".equals(folderName)) {
								trackPath = folderName + "/" + trackUri;
							}
							metadataTask.execute(getAssets().openFd(trackPath));
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the loader and pending item are cleared before the error
							// task is posted, so a later dialog start does not retry the same
							// asset.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null)
								mainHandler.post(new Audio68326AssetErrorTask(this, item));
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
						trackInfoTask = localTask;
						localTask.execute(item.getUri());
					}
				}
			} else if (mainHandler != null)
				mainHandler.post(new Audio68326InfoErrorTask(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle and repeat modes, so the menu
		// reflects the preferences, not the service.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int id = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int id;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}
				MenuItem item = repeatSubMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	final void expandPlaylist() {
		Intent intent = new Intent("com.torvevio.morocco16.Audio68326.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio68326_PlaylistManager.class);

		// Builds an empty placeholder with no tracks and hands it to the manager as its current
		// playlist; the EXPAND intent then names the resource arrays to fill it from and asks for
		// a save afterward.
		Playlist playlist = new PlaylistExpander(this).setName(UNEXPANDED_PLAYLIST_NAME)
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName()).build();
		if (playlist != null) {
			Audio68326_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68326_track_files);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68326_track_titles);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68326_track_descriptions);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68326_track_types);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			// If no placeholder could be built, the list is redrawn with whatever playlist is
			// held.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.torvevio.morocco16.Audio68326.PlaylistManager.action.SAVE", null,
				this, Audio68326_PlaylistManager.class);
		intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from this static hand-off, so it must be set before the
		// SAVE intent starts the service.
		Audio68326_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.torvevio.morocco16.Audio68326.PlaylistManager.action.LOAD", null,
				this, Audio68326_PlaylistManager.class);
		intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Saves the list scroll position and the playlist state.
	 */
	private void savePlaybackPosition() {
		// Stores the first visible row and the pixel offset of its top, which is 0 when the list
		// has no children; refreshList feeds both to setSelectionFromTop. With a playlist, its
		// player state and current index are stored as well.
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View view = getListView().getChildAt(0);
		if (view != null)
			listTop = view.getTop();

		SharedPreferences positionPreferences = getPreferences(MODE_PRIVATE);
		if (positionPreferences != null) {
			SharedPreferences.Editor editor = positionPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here: an EXPANDED status expands again, and a
		// SAVED status loads with a one-day maximum age of 86,400,000 ms. Any other status does
		// nothing.
		if (playlistExpandable) {
			ActivityLifecycleTracker.onRestart();
			PlaylistStatus status = Audio68326_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it after the list is back in place.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}	
		ActivityLifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves every key that onCreate and onRestoreInstanceState read back. The dialog's scroll
		// offset is refreshed only while the dialog is showing; otherwise the last stored value is
		// written.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityLifecycleTracker.onStart(this);
		
		// The player service is bound once per start cycle, guarded by serviceBound and
		// bindRequested. The cache service is bound on every start, paired with the unbind in
		// onStop. Receivers are registered only when their field is null, and the UI is refreshed
		// last.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);

		// Bind to the audio service
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playerIntent = new Intent("com.torvevio.morocco16.audio.action.START");
			playerIntent.setClass(this, AudioService.class);
			playerIntent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound unconditionally, because onStop unbinds cacheConnection unconditionally.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.morocco16.broadcast.STATE_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvevio.morocco16.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio68326AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvevio.morocco16.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio68326SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DELETED");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.LOADED");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new Audio68326AudioCacheServiceReceiver();
			audioCacheServiceReceiver.activity = this;
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvevio.morocco16.Audio68326.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio68326PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateProgressUi();  // Also updates play & pause buttons
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable)
			if (!Audio68326_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbind from the audio service
		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind that was requested but had not yet connected.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Both references are dropped so that the next start looks the views up again and
		// updateProgressUi writes the title anew.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
}
