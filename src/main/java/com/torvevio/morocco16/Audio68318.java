/*
 * Presents one bundled playlist as a list with transport buttons, shuffle and repeat indicators, a
 * per-track context menu and a track-info dialog. When the track resource arrays hold no
 * expandable tracks, the playlist is built from those arrays at creation. Otherwise the playlist
 * manager service loads or expands it, and a receiver hands the result back. Playback commands
 * reach AudioService as started-service intents, while the bound instance is queried for state.
 * Download requests go to the bound AudioCacheService directly, or by intent while it is unbound.
 * Scroll position goes to the activity's own preferences, and list and track-info state go to the
 * instance-state bundle.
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
 * List screen for one bundled playlist. Playback runs in AudioService, which is bound in onStart
 * and unbound in onStop. Loading, expanding and saving the playlist run in
 * Audio68318_PlaylistManager, which reports back through broadcasts. Shuffle and repeat modes
 * persist in the shared preferences file com.torvevio.morocco16.AudioActivity.
 */
public class Audio68318 extends SherlockListActivity implements 
	View.OnClickListener 
{
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog. The
	 * two track-info ids are package-visible, while DIALOG_ABOUT is private.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onCreateContextMenu puts one of these in each item's group and the
	 * list position in its item id, and onContextItemSelected switches on the group to pick the
	 * action. The values only need to differ from one another.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_LISTEN = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_LISTEN = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 * STATE_GETTING_TRACK_INFO holds the AudioItem whose details were being fetched, not a
	 * boolean.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	static private HomeAsUpDecider homeAsUpDecider = new HomeAsUpDecider();
	static boolean debugEnabled = true;
	
	/**
	 * Each connection object holds this activity. playbackConnection is the one that onStart and
	 * playTrack bind and onStop unbinds, and cacheConnection is bound on every onStart and unbound
	 * on every onStop.
	 */
	private ServiceConnection playbackConnection = new Audio68318ServiceConnection(this); 
	private ServiceConnection cacheConnection = new Audio68318CacheConnection(this); 
	/**
	 * -1 means the theme style has not been read yet. onCreate fills it from ActionBarHelper only
	 * while it is still -1.
	 */
	int themeStyle = -1;
	
	Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	String statusText;
	
	AudioCache cache;
	/**
	 * True when the track resource arrays contain expandable tracks. In that case the playlist
	 * comes from the playlist manager rather than straight from the arrays, onStop saves it, and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next updatePlaylistView may restart playback at track 0 and then clears this
	 * flag. onCreate always resets it to false.
	 */
	boolean playlistNeedsSync;
	
	/**
	 * Display rotation recorded at the end of onCreate, or -1 when no default display was
	 * returned.
	 */
	private int lastRotation = -1;
	
	private View trackInfoView;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True while the track-info dialog is up. onPrepareDialog fills that dialog only when this is
	 * set, and onSaveInstanceState saves the dialog's scroll offset only then.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details the progress dialog is fetching. It is saved in the bundle, and its
	 * presence on restore makes onCreate load the playlist with a zero age limit.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, kept so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Vertical scroll offset of the track-info dialog's scroll view, saved in the bundle so the
	 * description can be scrolled back after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info strings shown by onPrepareDialog. A null or empty value hides that field's
	 * heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Bound playback service, or null before the connection delivers it and after onDestroy. Most
	 * handlers do nothing, or fall back to local playlist changes, while it is null.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	boolean cacheServiceBound;
	private boolean needRefreshAction;
	/**
	 * List view state taken from the restored bundle and applied once in onResume, then cleared.
	 */
	private Parcelable listState;
	/**
	 * Records a request for the refresh spinner made before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and the bundle carries it across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Refresh menu item, or null when the menu is not built yet or has no refresh action. It
	 * receives the progress action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Views looked up lazily on first use and cached. onStop drops trackTitleView and seekBar, so
	 * they are found again after the next start.
	 */
	private TextView trackTitleView;
	private TextView timeTotalView;
	TextView timeCurrentView;
	 
	SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	BlinkTimer timeBlink = new BlinkTimer(new Audio68318BlinkRunnable(this));
	Runnable seekBarUpdater = new Audio68318SeekBarUpdater(this);
	
	private Toast toast = null;

	/**
	 * Set when bindService is called for playback, before the connection reports. Together with
	 * serviceBound, it keeps onStart from binding twice and tells onStop that an unbind is due.
	 */
	private boolean bindRequested = false;
	private ImageView backgroundImageView;
	/**
	 * Added to a list position to get the playlist index, in the list click handler, the context
	 * menu and its selection handler.
	 */
	private int playlistOffset;
	
	/**
	 * Feature switches checked both when building the context menu or options menu and again when
	 * handling the chosen item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	AudioCacheService audioCacheService;

	private CacheRefreshTask cacheRefreshTask;

	private Audio68318SetRingtoneReceiver setRingtoneReceiver;
	private Audio68318PlaylistManagerReceiver playlistManagerReceiver;
	private Audio68318AudioServiceReceiver audioServiceReceiver;
	private Audio68318AudioCacheServiceReceiver audioCacheServiceReceiver;

	boolean blinkVisible = false;
	
	/**
	 * Created with the activity and used by onPrepareDialog to post result runnables, so they run
	 * after the dialog preparation has returned.
	 */
	private final Handler uiHandler = new Handler();

	// Static helpers for the receivers and listeners in this package
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}
	
	/**
	 * Builds the "listening to" sentence from an item's metadata. With a title, any non-empty
	 * album, artist and year go in parentheses in that order, joined by ", ". For example, title
	 * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A remote item then gets
	 * a space and its URI appended. A null item, or one without title or URI, formats an empty
	 * name.
	 */
	private String buildTrackDescription(AudioItem item) {
		String title = "";
        if (item != null) {
            title = item.getTitle();
            // Without a title, the URI alone names the track, and the album, artist, year and
            // remote-URI parts are all skipped.
            if (title == null || title.length() <= 0) {
            	title = item.getUri();
            	if (title == null || title.length() <= 0) {
            		title = "";
            	}
            	else {
            		title = item.getUri();
            	}
            }
            else {
            	String album = item.getAlbum();
            	String artist = item.getArtist();
            	String year = item.getYear();
            	boolean hasAlbum = (album != null && album.length() > 0) ? 
            			true : false;
            	boolean hasArtist = (artist != null && artist.length() > 0) ? 
            			true : false;
            	boolean hasYear = (year != null && year.length() > 0) ?
            			true : false;
            	String s = "";
            	// The opening parenthesis is only added when at least one of the three parts is
            	// present, so a bare title stays "Song" rather than "Song ()".
            	if (hasAlbum || hasArtist || hasYear) {
            		s += title + " (";
		    		if (hasAlbum) {
		    			s += album;
		    			if (hasArtist) {
		    				s += ", " + artist;
		    			}
		    			if (hasYear) {
		    				s += ", " + year;
		    			}
		    		} 
		    		else if (hasArtist) {
		    			s += artist;
		    			if (hasYear) {
		    				s += ", " + year;
		    			}
		    		} 
		    		else if (hasYear) {
		    			s += year;
		    		}
		    		title = s + ")";
            	}
	    		// A remote item's URI is appended even when no parentheses were added, for example
	    		// "Song http-uri".
	    		if (item.isRemote()) {
	    			if (title.length() > 0) {
	    				title += " ";
	    			}
	    			title += item.getUri();
	        	}
	    	}
        }
        return getString(
        		R.string.listening_to, 
        		title);
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid index, an item that
	 * is not a live stream, and telephony when the type is ringtone. Each failed check shows a
	 * long toast and stops. On success, the item, the playlist folder and the type go to
	 * SetRingtoneService. Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
	 * setRingtoneReceiver, registered in onStart.
	 */
	private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ?
						playlist.getItem(position) :
						null;
	        	if (item != null) {
	        		if (item.getKind().isStream()) {
	        			Toast.makeText(
	        					this, 
	        					getString(
	        						R.string.unable_to_set_live_stream,
	        						getRingtoneTypeName(type)),
	        					Toast.LENGTH_LONG)
	        					.show();
	        		} else {
			        	// Only the ringtone type needs a phone radio. Notification and alarm
			        	// sounds are still set on devices without telephony.
			        	if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			        		Toast.makeText(
			        				this,
			        				R.string.unable_to_set_ringtone_on_wifi,
			        				Toast.LENGTH_LONG)
			        				.show();
			        	} else {
							Intent intent = new Intent(
			        				this,
			        				SetRingtoneService.class);
		        			intent.putExtra(
			        				"com.torvevio.morocco16.SetRingtoneService.AUDIO_ITEM", 
			        				item);
			        		intent.putExtra(
			        				"com.torvevio.morocco16.SetRingtoneService.AUDIO_FOLDER", 
			        				playlist.getFolder());
		        			intent.putExtra(
		        					"com.torvevio.morocco16.SetRingtoneService.RINGTONE_TYPE",
		        					type);
		        			startService(intent);
			        	}
	        		}
	        	}
	        	else {
	          		Toast.makeText(
	          				this, 
	          				R.string.error_could_not_get_selected_item,
	          				Toast.LENGTH_LONG)
	          				.show();
	        	}
	    	}
	    	else {
	      		Toast.makeText(
	      				this, 
	      				R.string.error_no_playlist,
	      				Toast.LENGTH_LONG)
	      				.show();
	    	}
    	}
    	else {
    		Toast.makeText(
    				this, 
    				getString(
    					R.string.unable_to_set_no_external_storage,
    					getRingtoneTypeName(type)),
    				Toast.LENGTH_LONG)
    				.show();
    	}
	}
    
    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the age
     * limit. Callers pass 86400000, which is 24 hours, or 0. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(this, Audio68318_PlaylistManager.class);
		intent.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.action.LOAD");
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.FILENAME",
				"Audio68318_playlist.json");
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
    }
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
	 * the saved scroll position. When playlistNeedsSync is set, it restarts from track 0 if the
	 * service is playing, or paused on a different playlist.
	 */
	private void updatePlaylistView(ListView lv) {
	    if (lv != null) {
		    if (getListAdapter() == null) {
		    	setListAdapter(
		    			new PlaylistAdapter(
		    					this, 
		    					playlist, 
		    					R.layout.audio_list_row_audio68318));
		    	// The cache refresh runs only when the adapter is first created. Later calls just
		    	// swap the playlist into the existing adapter.
		    	refreshCache();
		    } 
		    else {
			    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			    if (adapter != null) {
			        adapter.setPlaylist(playlist);
			    }
		    }
		    // restore scroll position of listview
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	    		int position = prefs.getInt("listIndex", 0);
	    		int top = prefs.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(position, top);
	    	}
	    	if (playlistNeedsSync && 
	    		playlist != null && 
	    		audioService != null) 
	    	{
	    		// A service that is playing is restarted on track 0 even when it holds this same
	    		// playlist. A paused service is restarted only when it holds a different playlist.
	    		// A stopped service is left alone.
	    		boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isPlaying() || 
	    			(audioService.isPaused() && !same)) 
	    		{
	    			playTrack(0);
	    		}
	    		playlistNeedsSync = false;
	    	}
	    }
	}

	static void refreshPlaylistView(Audio68318 audio, ListView lv) {
		audio.updatePlaylistView(lv);
	}
	
	/**
	 * Any mode other than SHUFFLE, including the default case, shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}
	
	/**
	 * Sets the mode on the local playlist and, for SHUFFLE, shuffles it. The service's playlist
	 * gets the same mode, but it is shuffled only when its items differ from the local playlist's
	 * or there is no local playlist. The mode name is then stored under PLAYLIST_MODE, where
	 * getPlaylistMode reads it. The toast appears only for a non-empty message: the indicator
	 * click passes text, while the options menu passes null.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE){
				playlist.shuffle();
			}
		}
		Playlist p = (audioService != null) ?
				audioService.getPlaylist() :
				null;
		if (p != null) {
		  	p.setPlaylistMode(mode);
	    	if (mode == PlaylistMode.SHUFFLE) {
		    	boolean shouldShuffle = false;
		    	if (playlist != null) {
		    		// When the service holds the same items as the just-shuffled local playlist,
		    		// it is not shuffled a second time.
		    		if (!p.hasSameItems(playlist)) {
			    		shouldShuffle = true;
		    		}
		    	} 
		    	else {
		    		shouldShuffle = true;
		    	}
		    	if (shouldShuffle) {
		    		p.shuffle();
		    	}
	    	}
		}
		updateShuffleIndicator(mode);
	    SharedPreferences prefs = 
	    		getSharedPreferences(
	    				"com.torvevio.morocco16.AudioActivity", 
	    				Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(
	    				"PLAYLIST_MODE", 
	    				mode.name());
	    		// commit writes synchronously, so the stored mode is on disk before this method
	    		// returns.
	    		editor.commit();
	    	}
	    }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Applies the repeat mode to the bound service and the local playlist, updates the indicator,
	 * and stores the mode name under REPEAT_MODE for getRepeatMode. Either target is skipped while
	 * it is null.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
		  	audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
	    SharedPreferences prefs = 
	    		getSharedPreferences(
	    				"com.torvevio.morocco16.AudioActivity", 
	    				Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(
	    				"REPEAT_MODE", 
	    				mode.name());
	    		editor.commit();
	    	}
	    }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Reuses a single Toast, created with empty text on first use. Each message replaces the text
	 * of that one toast instead of creating a new toast per click.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button is shown and play hidden only when show is true and the service holds this
	 * playlist. In every other case play is visible. For example, while the service plays another
	 * playlist, play stays visible here.
	 */
	private void updatePlayPauseButtons(boolean show) {
    	boolean isPlaying = (show && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and a file present at the path the
	 * cache service gives for that URI.
	 */
	static boolean isCached(Audio68318 audio, String uri) {
		return audio.audioCacheService != null &&
				uri != null &&
				uri.length() > 0 &&
				new File(audio.audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Marks index as current in the local playlist, then hands the playlist to the service and
	 * starts it with the play action and TRACK_INDEX. While the service is unbound, only the local
	 * index changes and nothing plays. The index must lie within the adapter's range, because the
	 * item is read from the adapter.
	 */
	void playTrack(int index) {
		if (playlist != null) {
  			playlist.setCurrentIndex(index);
  		}
 		AudioItem item = (AudioItem)getListAdapter().getItem(index);
 		if (item != null) {
	    	if (audioService != null) {
	    	  	audioService.setPlaylist(playlist);
	    		audioService.syncPlaylist();
	    		// Auto-resume is turned off so the service plays the requested track rather than
	    		// resuming its previous position.
	    		audioService.setAutoResume(false);

	    		Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra(
					"com.torvevio.morocco16.extra.TRACK_INDEX", 
					index);
				startService(intent);
				
				// Dropping the cached title view makes the next updateSeekBar call setTrackTitle
				// with the new now-playing text, since it does so only while this field is null.
				trackTitleView = null;

		    	// If the service is not yet bound, this binds with the same play intent and waits
		    	// for the connection. If it is already bound, the seek bar is refreshed at once.
		    	if (!serviceBound) {
					bindRequested = true;
			    	bindService(
			    			intent, 
			    			playbackConnection, 
			    			Context.BIND_AUTO_CREATE);	    		
		    	}
		    	else {
		    		updateSeekBar();
		    	}
	    	}
	    }
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing its place. If the service
	 * holds a different object that isSamePlaylist matches, the service's current index is carried
	 * over. When the item at that index is not the service's current item, the item is looked up
	 * by identity, then by URI. For example, if the service is on track 3 of the old copy, the new
	 * playlist gets index 3. A service holding an unrelated playlist makes this return without
	 * handing anything over.
	 */
	static void syncServicePlaylist(Audio68318 audio, Playlist playlist) {
		if (audio.audioService != null && playlist != null) {
			Playlist current = audio.audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.equals(audio.playlist)) {
					if (!current.isSamePlaylist(playlist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = current.getCurrentIndex();
					if (index == -1 || 
						!AudioItem.isSameItem(current.getItem(index), audio.audioService.getCurrentItem())) 
					{
						AudioItem item = audio.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied even when the service already holds this
				// very playlist object, so the playlist reflects playing, paused or stopped.
				playlist.setPlayerState(audio.audioService.getPlayerState());
			}
			audio.audioService.setPlaylist(playlist);
			audio.audioService.syncPlaylist();
		}
	}

	static void setPlayPauseButtons(Audio68318 audio, boolean show) {
		audio.updatePlayPauseButtons(show);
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
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
    	String name = null;
    	switch(type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		name = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		name = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException(
    				"Invalid type: " +
    				type);
    	}
    	return name;
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	static AudioItem clearTrackInfoItem(Audio68318 audio) {
		audio.trackInfoItem = null;
		return null;
	}

	/**
	 * Also records the text in statusText, which onSaveInstanceState stores and onCreate passes
	 * back through here.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	static int resetTrackInfoScrollY(Audio68318 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}
	
	/**
	 * Builds a playlist shell with only a name, build mode, the stored shuffle and repeat modes,
	 * and an owner. It hands the shell to the manager through the static setCurrentPlaylist before
	 * startService, while the track resource ids and the file name travel in the intent. The
	 * manager expands and then saves, and reports back by broadcast. The spinner stays up until
	 * hideRefreshProgress is called. If build returns null, a toast appears and the current list
	 * is redrawn.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				getApplicationContext(), 
				Audio68318_PlaylistManager.class);
		intent.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.action.EXPAND");
		
		Playlist p = new PlaylistExpander(this)
				.setName("Audio68318/playlist_488163_503402_68318")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();
		if (p != null) {
			Audio68318_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra(
					"com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68318_track_files);
			intent.putExtra(
					"com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68318_track_titles);
			intent.putExtra(
					"com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68318_track_descriptions);
			intent.putExtra(
					"com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68318_track_types);
			intent.putExtra(
					"com.torvevio.morocco16.PlaylistManager.extra.FILENAME",
					"Audio68318_playlist.json");
			intent.putExtra(
					"com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true);
			startService(intent);
			showRefreshProgress();
		}
		else {
      		Toast.makeText(
      				this, 
      				R.string.unable_to_expand_playlist,
      				Toast.LENGTH_LONG)
      				.show();
			updatePlaylistView(getListView());
		}
	}

	static TrackInfoTask clearTrackInfoLoader(Audio68318 audio) {
		audio.trackInfoLoader = null;
		return null;
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. The stored value must be a
	 * RepeatMode name as written by setRepeatMode, because valueOf throws IllegalArgumentException
	 * for any other string.
	 */
	final RepeatMode getRepeatMode() {
	    RepeatMode mode = null;
	    SharedPreferences prefs = 
	    		getSharedPreferences(
	    				"com.torvevio.morocco16.AudioActivity", 
	    				Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	mode = RepeatMode.valueOf(
	    			prefs.getString(
	    					"REPEAT_MODE",
	    					RepeatMode.OFF.name()));
	    }
	    if (mode == null) {
	    	if (playlist != null) {
		    	mode = playlist.getRepeatMode();
		    }
		    else if (audioService != null) {
		    	mode = audioService.getRepeatMode();
		    }
	    	else {
	    		mode = RepeatMode.OFF;
	    	}
	    }
	    return mode;
	}
	
	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. As in getRepeatMode, the stored string must
	 * be a PlaylistMode name, which setShuffleMode writes.
	 */
	final PlaylistMode getPlaylistMode() {
	    PlaylistMode mode = null;
	    SharedPreferences prefs = 
	    		getSharedPreferences(
	    				"com.torvevio.morocco16.AudioActivity", 
	    				Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	mode = PlaylistMode.valueOf(
	    			prefs.getString(
	    					"PLAYLIST_MODE",
	    					PlaylistMode.SEQUENTIAL.name()));
	    }
	    if (mode == null) {
	    	if (playlist != null) {
		    	mode = playlist.getPlaylistMode();
		    }
		    else if (audioService != null) {
		    	mode = audioService.getPlaylistMode();
		    }
	    	else {
	    		mode = PlaylistMode.SEQUENTIAL;
	    	}
	    }
	    return mode;
	}
	
	/**
	 * Saves the first visible row and its top pixel offset, which is negative when the row is
	 * partly scrolled off. setSelectionFromTop in updatePlaylistView can then return to the same
	 * pixel. For example, row 12 scrolled up by 30 px saves 12 and -30. With no rows shown, the
	 * offset is 0.
	 */
	private void savePlaylistPosition() {
	    // save scroll position of list view (and playlist state, if defined)
	    int listIndex = getListView().getFirstVisiblePosition();
	    
	    View v = getListView().getChildAt(0);
	    int listTop = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The player state name and current index are stored only when a playlist
					// exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	static void updateCurrentTime(Audio68318 audio, String time) {
		audio.setCurrentTime(time);
	}
	
	/**
	 * Despite the name, no player state is checked. This is true whenever the bound service holds
	 * a playlist that isSamePlaylist matches with this one, whether it is playing, paused or
	 * stopped.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	static void stopTimeBlink(Audio68318 audio) {
		// Stopped only once the current time view exists, and that view is made visible along with
		// it, since the last blink may have hidden it.
		if (audio.timeBlink != null && audio.timeCurrentView != null) {
			audio.timeBlink.stop();
			audio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE counts
	 * as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Prefers the service's now-playing text, unless it is empty or equals the no_track string,
	 * with the URI appended for a remote item. This holds even if the service is on another
	 * playlist. Without a current service track, it describes the local playlist's current item.
	 * An empty result falls back to the app name from ActionBarHelper.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
				!title.equals(getString(R.string.no_track))) 
			{
				text = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackDescription(playlist.getCurrentItem());		
		}
		if (text.length() == 0) {
			text = getString(
					R.string.listening_to, 
					ActionBarHelper.getFallbackName(this, themeStyle));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}
	
	/**
	 * Shows the spinner now if the refresh item exists. Otherwise it records the request, so
	 * onCreateOptionsMenu can show it once the item has been created.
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

	/**
	 * Zeroes the seek bar and shows "0:00". The seek bar is looked up here first if onStop had
	 * dropped it.
	 */
	static void resetSeekBar(Audio68318 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}
	
	/**
	 * Clears the pending flag as well, so a menu built later does not bring back a spinner that
	 * was already dismissed.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call. It is enabled only while the service holds this
	 * playlist, and then takes its maximum and progress from the service's duration and position.
	 * A position or duration of -1 shows "0:00". A follow-up update is posted 1000 ms later only
	 * while playing. Each call installs a fresh change listener and refreshes the play and pause
	 * buttons.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Sets the title only when the title view is not cached, which after playTrack
					// or onStop forces a fresh now-playing text.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new Audio68318SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The playlist object goes to the manager through the static setter before the intent starts;
	 * the intent itself carries only the action and file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				this, 
				Audio68318_PlaylistManager.class);
		intent.setAction("com.torvevio.morocco16.Audio68318.PlaylistManager.action.SAVE");
		intent.putExtra(
				"com.torvevio.morocco16.PlaylistManager.extra.FILENAME",
				"Audio68318_playlist.json");
		Audio68318_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void startTimeBlink(Audio68318 audio) {
		if (audio.timeBlink != null) {
			audio.timeBlink.start();
		}
	}

	/**
	 * Reads both modes from preferences each time, so the indicators follow the last stored
	 * values.
	 */
	static void updateModeIndicators(Audio68318 audio) {
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio68318 audio) {
		audio.playTrack(0);
	}

	static boolean clearPlaylistNeedsSync(Audio68318 audio) {
		audio.playlistNeedsSync = false;
		return false;
	}

	/**
	 * Hands the cache service to the list adapter and redraws the rows' cache marks, then runs a
	 * new CacheRefreshTask in place of one still running, so the cache entries follow the files
	 * and the player.
	 */
	void refreshCache() {
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.cache = audioCacheService;
			adapter.notifyDataSetChanged();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask();
		// The host is set before execute, so the task has its activity by the time its work
		// starts.
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
	}

	static AudioCache releaseCache(Audio68318 audio) {
		audio.cache = null;
		return null;
	}

	/**
	 * Handle results of subactivities
	 */
	@Override
	protected void onActivityResult(
			int requestCode, 
			int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The tracker is told before super.onBackPressed runs.
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Play hands the playlist to the service and starts it at
	 * the current index, or 0 without a playlist. Pause and stop send the matching action. Prev
	 * and next go through the service when it holds this playlist, and otherwise only move the
	 * local current index and redraw the list. Nothing happens for play, pause or stop while the
	 * service is unbound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
		    	if (audioService != null) {
		  	  		audioService.setPlaylist(playlist);
		    		audioService.syncPlaylist();
		    		
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra(
							"com.torvevio.morocco16.extra.TRACK_INDEX", 
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.torvevio.morocco16.extra.PLAYER_TYPE", 
							0);
			    	startService(intent);
		    	}
			}
			else if (id == R.id.pause) {
		    	if (audioService != null) {
		    		startService(new Intent(
		    				audioService.getPauseAction(),
		    				null,
		    				this,
		    				audioService.getClass()));
		    	}
			}
			else if (id == R.id.stop) {
		    	if (audioService != null) {
		    		startService(new Intent(
		    				audioService.getStopAction(), 
		    				null, 
		    				this,
		    				audioService.getClass()));
		    	}
			}
			else if (id == R.id.prev) {
		    	if (isPlayingPlaylist()) {
		    		startService(new Intent(
		    				audioService.getPreviousAction(), 
		    				null, 
		    				this, 
		    				audioService.getClass()));
		    	} 
		    	else if (playlist != null) {
		    		playlist.moveToPrevious();
		    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
		    	}
		    	else {
		      		Toast.makeText(
		      				this, 
		      				R.string.error_no_playlist,
		      				Toast.LENGTH_LONG)
		      				.show();
		    	}
			}
			else if (id == R.id.next) {
		    	if (isPlayingPlaylist()) {
		    		startService(new Intent(
		    				audioService.getNextAction(), 
		    				null, 
		    				this, 
		    				audioService.getClass()));
		    	} 
		    	else if (playlist != null) {
		    		playlist.advance(AdvanceMode.MANUAL);
		    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
		    	} 
		    	else {
		      		Toast.makeText(
		      				this, 
		      				R.string.error_no_playlist,
		      				Toast.LENGTH_LONG)
		      				.show();
		    	}
			}
			else if (id == R.id.indicator_shuffle_box) {
			    // Shuffle toggles between two states: SEQUENTIAL turns it on, and any other mode
			    // turns it off.
			    PlaylistMode mode = getPlaylistMode();
		    	if (mode == PlaylistMode.SEQUENTIAL) {
		    		setShuffleMode(
		    				PlaylistMode.SHUFFLE, 
		    				getString(R.string.audio_shuffle_is_on));
		    	} 
		    	else {
		    		setShuffleMode(
		    				PlaylistMode.SEQUENTIAL, 
		    				getString(R.string.audio_shuffle_is_off));
		    	}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The menu item id holds the list position recorded by onCreateContextMenu, and playlistOffset
	 * turns it back into a playlist index. An id of -1 goes straight to super. An unknown group
	 * returns super's result directly, while every known group reports the item as handled, even
	 * when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			index += playlistOffset;
			switch(item.getGroupId()) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// The shared text is built by buildTrackDescription, the same as the
						// current-track branch of createShareIntent.
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							String text = buildTrackDescription(ai);
							if (text.length() == 0) {
								text = getString(
										R.string.listening_to, 
										ActionBarHelper.getFallbackName(this, themeStyle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);						
						}
						else {
				      		Toast.makeText(
				      				this, 
				      				R.string.error_could_not_get_selected_item,
				      				Toast.LENGTH_LONG)
				      				.show();
						}
					}
					else {
			      		Toast.makeText(
			      				this, 
			      				R.string.error_no_playlist,
			      				Toast.LENGTH_LONG)
			      				.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrack(index);
				break;
			case CONTEXT_MENU_GROUP_LISTEN:
				playTrack(index);
				break;
			case CONTEXT_MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// With the cache service bound, the delete is called directly. Otherwise a
						// DELETE intent starts AudioCacheService with the URI.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(item2.getUri());
						}
						else {
				    		Intent intent = new Intent(
				    				"com.torvevio.morocco16.AudioCache.action.DELETE",
				    				null,
				    				getApplicationContext(),
				    				AudioCacheService.class);
				    		intent.putExtra(
				    				"com.torvevio.morocco16.extra.FROM_URI", 
				    				item2.getUri());
				    		startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_LISTEN:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					// Live streams and items that are not downloadable are ignored. This branch
					// and CACHE_DOWNLOAD differ only in the autoplay flag: true here, false there.
					if (item1 != null && item1.isDownloadable() && !item1.getKind().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									item1.getUri(), 
									false, 
									true);
						}
						else {
				    		Intent intent = new Intent(
				    				"com.torvevio.morocco16.AudioCache.action.DOWNLOAD",
				    				null,
				    				getApplicationContext(),
				    				AudioCacheService.class);
				    		intent.putExtra(
				    				"com.torvevio.morocco16.extra.FROM_URI", 
				    				item1.getUri());
				    		intent.putExtra(
				    				"com.torvevio.morocco16.extra.AUTOPLAY", 
				    				true);
				    		startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isDownloadable() && !item1.getKind().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									item1.getUri(), 
									false, 
									false);
						}
						else {
				    		Intent intent = new Intent(
				    				"com.torvevio.morocco16.AudioCache.action.DOWNLOAD",
				    				null,
				    				getApplicationContext(),
				    				AudioCacheService.class);
				    		intent.putExtra(
				    				"com.torvevio.morocco16.extra.FROM_URI", 
				    				item1.getUri());
				    		intent.putExtra(
				    				"com.torvevio.morocco16.extra.AUTOPLAY", 
				    				false);
				    		startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_CANCEL:
				// Cancelling needs the bound cache service. There is no intent fallback for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.getUri());
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// The item is stored before the progress dialog opens, because
						// onPrepareDialog reads this field to start the matching loader.
						trackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the service's current track of this playlist, the service seeks to 0 and
					// the cached progress is reset. For any other track, only the cached progress
					// is reset, and only when the cache service is bound.
					if (isCurrent && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the service's current track of this playlist. On
					// any other row the choice does nothing.
					if (isCurrent && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(
			    				audioService.getPauseAction(), 
			    				null, 
			    				this,
			    				audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrent && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoResume(false);
						startService(new Intent(
			    				audioService.getStopAction(), 
			    				null, 
			    				this,
			    				audioService.getClass()));
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item); 
		}
		return handled;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.audio_list);

	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.music_controls);
	    	// With NO_ID the inflated view keeps the id from its own layout.
	    	stub.setInflatedId(View.NO_ID);
	    	View v = stub.inflate();
	    	if (v == null) {
	    		stub.setVisibility(View.GONE);
	    	}
	    	else {
				TextView tv = (TextView)v.findViewById(R.id.track_title);
	    		if (tv != null) {
	        	    // parseColor throws IllegalArgumentException on an unparsable string. The
	        	    // catch leaves the text with its layout color.
	        	    try {
	        	    	tv.setTextColor(Color.parseColor("#bebebe"));
	        	    }
	        	    catch(IllegalArgumentException e) {
	        	    }
				}
	    	}
	    }

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
	    ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
	    button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		View tv = findViewById(R.id.indicator_shuffle_box);
		if (tv != null) {
			tv.setOnClickListener(this);
		}
		tv = findViewById(R.id.indicator_repeat_box);
		if (tv != null) {
			tv.setOnClickListener(this);
		}
		
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this);
		}

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	ActionBarHelper.configureActionBar(
        			ab, 
        			false,
        			homeAsUpDecider.shouldUseHomeAsUp(
    		   				this,
    		   				"classic"));
        	ActionBarHelper.applyActionBarStyle(this, ab, themeStyle);
        }
        
	    ListView lv = getListView();
    	registerForContextMenu(lv);
    	    	
    	backgroundImageView = (ImageView)findViewById(R.id.background_image);
    	if (backgroundImageView != null) {
    		ImageLoader.loadBackground(
    				backgroundImageView, 
    				getResources(), 
    				R.drawable.audio68318_background_image);
    	}
    	View frostingView = findViewById(R.id.background_frosting);
    	if (frostingView != null) {
    		frostingView.setBackgroundColor(0x7f333333);
    	}
    	
    	// True when an item was being fetched or the dialog was up. In that case the saved
    	// playlist is loaded with a zero age limit instead of 86400000.
    	boolean showTrackInfo = false;
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
    		trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
    		if (trackInfoItem != null) {
    			showTrackInfo = true;
    		}
    		else {
    			showTrackInfo = showingTrackInfo;
    		}
    		trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
    		trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
    		trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
    		trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
    		trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
    		trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
    		trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
    		
    		statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
     		needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
   	 		// A restored value stays in place when the manager is still busy, since that branch
   	 		// recomputes it only for a fresh start.
   	 		playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    	}
    	// Reset on every creation, so only code that runs after onCreate can ask
    	// updatePlaylistView to restart playback.
    	playlistNeedsSync = false;
    	
    	boolean loading = Audio68318_PlaylistManager.isLoading(this);
    	if (!loading) {
    		playlistExpandable = Playlist.hasExpandableTracks(
    				this, 
    				R.array.Audio68318_track_types, 
    				R.array.Audio68318_track_files);
    		if (playlistExpandable) {
    	    	// The refresh action is offered only for expandable playlists, and here the
    	    	// playlist arrives later through the load broadcast.
    	    	this.needRefreshAction = true;
    			loadPlaylist(
    					!showTrackInfo ? 
    							86400000 :
    							0);
    		}
    		else {
				// Plain arrays need no manager: the playlist is built in place with the stored
				// modes and shown immediately.
				playlist = new PlaylistExpander(this)
						.setName("Audio68318/playlist_488163_503402_68318")
						.setTracks(
								this,
								R.array.Audio68318_track_files,
								R.array.Audio68318_track_titles,
								R.array.Audio68318_track_descriptions,
								R.array.Audio68318_track_types)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				
				updatePlaylistView(lv);
    		}
    	}
    	else {
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.hasExpandableTracks(
    					this, 
    					R.array.Audio68318_track_types, 
    					R.array.Audio68318_track_files);
    			this.needRefreshAction = playlistExpandable;
    		}
    		// playlist manager is expanding or saving the playlist
    		if (Audio68318_PlaylistManager.isExpanding(this)) {
    			// show progress indicator
    			showRefreshProgress();
    		}
    	}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleTracker.onCreate(this);

		ActivityBootstrap.initialize(this);

		// Remember the current display rotation
	    Display display = ((WindowManager)getSystemService(
	    		WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	this.lastRotation = display.getRotation();
	    }
	}
	
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, 
			View view,
			ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, view, info);
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)info;
		// Items carry the raw list position as their id, so onContextItemSelected adds the offset
		// again. Entries are added only for a valid index. The track-info entry and the item title
		// as header need a non-null item; otherwise a generic header is used.
		int index = acmi.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(
						CONTEXT_MENU_GROUP_TRACK_INFO, 
						acmi.position, 
						0, 
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices without telephony, where setAsRingtone would
			// refuse that type anyway.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(
						CONTEXT_MENU_GROUP_RINGTONE, 
						acmi.position, 
						0, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(
						CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, 
						acmi.position, 
						0, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(
						CONTEXT_MENU_GROUP_ALARM_SOUND, 
						acmi.position, 
						0, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(
						CONTEXT_MENU_GROUP_SHARE, 
						acmi.position, 
						0,
						R.string.audio_context_menu_share);
			}
			// An http file is offered for download, or for cancel while it downloads, or for
			// delete once cached.
			if (item != null && item.isDownloadable() && !item.getKind().isStream() && audioCacheService != null) {
				if (audioCacheService.hasFile(item.getUri())) {
					menu.add(CONTEXT_MENU_GROUP_DELETE, acmi.position, 0, R.string.audio_context_menu_delete);
				}
				else if (audioCacheService.getStatus(item.getUri()) == CacheItemState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_GROUP_CACHE_CANCEL, acmi.position, 0, R.string.audio_context_menu_cache_cancel);
				}
				else {
					menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_LISTEN, acmi.position, 0, R.string.audio_context_menu_download_and_listen);
					menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD, acmi.position, 0, R.string.audio_context_menu_cache_download);
				}
			}
			// The service's current track of this playlist can be paused while it plays, and
			// stopped or restarted while it plays or is paused. Any other track is played: from
			// the device (play) or over the network (listen).
			boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (current && audioService.isPlaying()) {
				menu.add(CONTEXT_MENU_GROUP_PAUSE, acmi.position, 0, R.string.audio_context_menu_pause);
			}
			else if (item != null) {
				boolean onDevice = item.getKind().isLocal() || isCached(this, item.getUri());
				menu.add(onDevice ? CONTEXT_MENU_GROUP_PLAY : CONTEXT_MENU_GROUP_LISTEN, acmi.position, 0, onDevice ? R.string.audio_context_menu_play : R.string.audio_context_menu_listen);
			}
			if (current && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(CONTEXT_MENU_GROUP_STOP, acmi.position, 0, R.string.audio_context_menu_stop);
				menu.add(CONTEXT_MENU_GROUP_RESTART, acmi.position, 0, R.string.audio_context_menu_restart);
			}
		}
	}
	
	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads the scroll offset from. The progress dialog's cancel listener is
	 * the path for abandoning a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(
					R.layout.audio_track_info, 
					null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
	   		.setPositiveButton(
	   				android.R.string.ok,
	   				new Audio68318DialogClickListener(this))
	   		.setOnCancelListener(new Audio68318DialogCancelListener(this))
			.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(
					getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(
					new Audio68318TaskCancelListener(this));
			dialog = d;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Inflates the list menu, then the default menu. The share provider's intent is built once
	 * here, so it reflects the track current at menu creation, while the share menu item builds a
	 * fresh intent. The refresh item is kept only when needRefreshAction is set, and a pending
	 * spinner request is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(
				R.menu.audio_list_options_menu, 
				menu);
		if (shareActionEnabled) {
	    	MenuItem shareMenuItem = menu.findItem(R.id.share);
	    	if (shareMenuItem != null) {
	    	    ShareActionProvider shareActionProvider = 
	    	    		(ShareActionProvider)shareMenuItem.getActionProvider();
	    	    if (shareActionProvider != null) {
	    	    	shareActionProvider.setShareHistoryFileName("share_history.xml");
	    	        shareActionProvider.setShareIntent(createShareIntent());
	    	    }
	    	}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(
				R.menu.default_options_menu, 
				menu);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running metadata task and drops the service and item references. The background
	 * view's drawables are cleared so the view no longer holds the loaded image.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleTracker.onDestroy(this);
		
		super.onDestroy();
    	// Stop loading the track info
    	if (trackInfoLoader != null) {
    		trackInfoLoader.cancel(true);
    		trackInfoLoader = null;
    	}
    	trackInfoItem = null;
    	audioService = null;
		
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}
	
	@Override
	protected void onListItemClick(
			ListView l, 
			View v, 
			int position, 
			long id) 
	{
		// position plus playlistOffset gives the playlist index. A negative result plays nothing,
		// but the click still reaches super.
		int index = position + playlistOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the scroll position before expanding, so the rebuilt list can return to the
	 * same row. The repeat items count as handled only when a playlist exists. Any id left
	 * unhandled goes to ActionBarHelper and then to super. goto_current_track only shows the
	 * no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
	      		Toast.makeText(
	      				this, 
	      				R.string.no_current_track,
	      				Toast.LENGTH_LONG)
	      				.show();
				handled = true;
				break;
		}
		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// Saving the scroll position on every pause gives updatePlaylistView a position to restore
		// after a reload, an expansion or a recreation.
		ActivityLifecycleTracker.onPause(this);
		
		super.onPause();
		
		// Save scroll position 
		savePlaylistPosition();

		retainingConfig = false;
	}
	
	/**
	 * For the info dialog, each of artist, album, year, shoutcast and description shows its
	 * heading, divider and text only when the value is non-empty, and hides all three otherwise. A
	 * missing title shows the track_has_no_title string instead. For the progress dialog, this
	 * method starts the loader that fits the item: the live-stream loader, the asset loader or the
	 * local-file loader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
		   		TextView textView = null;
		   		
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		   		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
				 		textView.setText(trackInfoArtist);
				 		textView.setVisibility(View.VISIBLE);
				 	}
		   		} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
		   			if (textView != null) {
				 		textView.setVisibility(View.GONE);
				 	}
		   		}
		   		
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		   		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
				 	if (textView != null) {
				 		textView.setText(trackInfoAlbum);
				 		textView.setVisibility(View.VISIBLE);
				 	}
		   		} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
				 	if (textView != null) {
				 		textView.setVisibility(View.GONE);
				 	}
		   		}
		   		
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		   		if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
				 	if (textView != null) {
				 		textView.setText(trackInfoYear);
				 		textView.setVisibility(View.VISIBLE);
				 	}
		   		} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
				 	if (textView != null) {
				 		textView.setVisibility(View.GONE);
				 	}
		   		}
		   		
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		   		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
				 	if (textView != null) {
				 		textView.setText(trackInfoShoutcast);
				 		textView.setVisibility(View.VISIBLE);
				 	}
		   		} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
				 	if (textView != null) {
				 		textView.setVisibility(View.GONE);
				 	}
		   		}
		   		
				View tv = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		   		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the scroll view
							// has laid out the new text.
							scrollView.post(
									new ScrollRunnable(
											this,
											scrollView));
						}
					}
		   		} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (textView != null) {
				 		textView.setVisibility(View.GONE);
				 	}
		   		}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = trackInfoItem;
			if (item != null) {
		        // Live streams get their metadata from the stream loader, with a callback that
		        // receives the item. Other items share a single track-info callback.
		        if (item.getKind().isStream()) {
		        	trackInfoItem = item;
		        	LiveStreamLoader streamLoader = new LiveStreamLoader(
		        			new Audio68318MetadataLoadedCallback(
	    						this,
	        					item));
		        	trackInfoLoader = streamLoader;
		        	streamLoader.execute(item.getUri());
		        }
		        else {
		        	trackInfoItem = item;
		        	Audio68318TrackInfoCallback callback = 
	    				new Audio68318TrackInfoCallback(
	        					this,
	        					item);
			    	if (item.isAsset()) {
			    		MetadataLoadTask assetLoader = new MetadataLoadTask(callback);
			        	trackInfoLoader = assetLoader;
						try {
			        		String uri = item.getUri();
							// An asset path is prefixed with the playlist folder when it has one.
							// For example, folder "music" and URI "a.mp3" open "music/a.mp3", and
							// an empty folder leaves the URI unchanged.
							String folder = playlist != null ? playlist.getFolder() : "";
							if (folder != null && !"".equals(folder)) {
								uri = folder + '/' + uri;
							}
		        			assetLoader.execute(
		        					getAssets().openFd(uri));
						} catch (IOException e1) {
				        	e1.printStackTrace();
				        	trackInfoLoader = null;
				        	trackInfoItem = null;
					        if (uiHandler != null) {
					        	uiHandler.post(new Audio68318ShowTrackInfoRunnable(this, item));
					        }
						}
			    	}
			    	else {
			    		LocalTrackInfoTask localLoader = new LocalTrackInfoTask(callback); 
			    		trackInfoLoader = localLoader;
			        	localLoader.execute(item.getUri());
			    	}
		        }
			}
			else {
		        // Without an item to fetch, a runnable is posted that reports the info could not
		        // be obtained.
		        if (uiHandler != null) {
		        	uiHandler.post(new Audio68318UnableToGetInfoRunnable(this));
		        }
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown and checks the radio entry that matches the stored
        // modes. Any mode other than SEQUENTIAL checks shuffle-on, and an unmatched repeat mode
        // checks off.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
            	PlaylistMode mode = getPlaylistMode();
            	int id = ((mode != PlaylistMode.SEQUENTIAL) ? 
            				R.id.shuffle_mode_on : 
            				R.id.shuffle_mode_off);
        		MenuItem item = shuffleModeMenu.findItem(id);
        		if (item != null) {
        			item.setChecked(true);
        		}
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
            	RepeatMode repeatMode = getRepeatMode();
            	int id = R.id.repeat_mode_off;
            	switch(repeatMode) {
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
            		break;
            	}
        		MenuItem item = repeatModeMenu.findItem(id);
        		if (item != null) {
        			item.setChecked(true);
        		}
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart, based on the status the manager last
		// recorded. EXPANDED expands again, SAVED reloads with the 24-hour limit, and any other
		// status does nothing.
		if (playlistExpandable) {
			ActivityLifecycleTracker.onRestart();
			PlaylistStatus status = 
					Audio68318_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} 
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// The list state is kept here and applied in onResume, after onCreate has had its chance
		// to set the adapter.
		listState = state.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// It is applied once and then cleared, so later resumes keep the user's current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The framework calls this between onStop and onDestroy during a configuration change. The
		// flag stays set until the next onPause.
		retainingConfig = true;
		
    	return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Saves the list view's state both in the field and in the bundle. The track-info strings
	    // are written even when null, so a restore reads back null for them.
	    listState = getListView().onSaveInstanceState();
	    outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is written only while the dialog is up with its view created.
		// Otherwise onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
	   		View scrollView = trackInfoView.findViewById(R.id.scrollview);
	   		if (scrollView != null) {
	   			trackInfoScrollY = scrollView.getScrollY();
	   			outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	   		}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
	    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
	    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
	    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds to AudioService once per start, with the START action and player type 0, binds
	 * AudioCacheService and registers four receivers; onStop undoes each of these. The null checks
	 * keep a receiver from being registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);
		
	    // The player type preference is read again on every start.
	    playerType = PodcastPreferences.getPlayerType(this);
	    
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
	    	Intent intent = new Intent(
	    			"com.torvevio.morocco16.audio.action.START",
	    			null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.torvevio.morocco16.extra.PLAYER_TYPE", 
					0);
			bindService(
					intent, 
					playbackConnection, 
					Context.BIND_AUTO_CREATE);	    		
		}
		// The cache service is bound on every start without a guard, which matches the unguarded
		// unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.torvevio.morocco16.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.torvevio.morocco16.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.torvevio.morocco16.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
	        audioServiceReceiver = new Audio68318AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}

		if (setRingtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.torvevio.morocco16.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        setRingtoneReceiver = new Audio68318SetRingtoneReceiver(this);
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, intentFilter);
	        }
		}

		if (audioCacheServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADING");
    		intentFilter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADED");
    		intentFilter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ALREADY_IN_CACHE");
    		intentFilter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DELETED");
    		intentFilter.addAction("com.torvevio.morocco16.AudioCache.broadcast.LOADED");
    		intentFilter.addAction("com.torvevio.morocco16.AudioCache.broadcast.STATUS_CHANGE");
    		intentFilter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Unlike the other receivers, this one gets its host through a field set before
	        // registration rather than through its constructor.
	        audioCacheServiceReceiver = new Audio68318AudioCacheServiceReceiver();
	        audioCacheServiceReceiver.host = this;
	        registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.torvevio.morocco16.Audio68318.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Audio68318PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, intentFilter);
	        }
		}
		
       // On the first start the playback connection has not delivered the service yet, so
       // audioService is null here and the seek bar is disabled.
       updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Save the unsaved playlist
		if (playlistExpandable && !Audio68318_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
			
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected. Both flags are
		// cleared so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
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
		
		// The cached views are dropped, so the next start looks them up again and updateSeekBar
		// refreshes the title. Hiding the spinner also clears any pending spinner request.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		ActivityLifecycleTracker.onStop(this);
	}
	
	@Override
    protected void onUserLeaveHint() {
    }
}
