/*
 * Shows one fixed playlist as a list with player controls, driving playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist loading, expanding and
 * saving through the Audio68325_PlaylistManager service. Commands go out as intents or as direct
 * calls on the bound services. Results come back as broadcasts to the nested receivers, which
 * update the shared playlist field, the list adapter, the seek bar and the title line. onStart
 * binds both services and registers the receivers; onStop saves an expandable playlist, unbinds
 * and unregisters, so the receivers only hear broadcasts between those two calls. Shuffle and
 * repeat modes are kept in the shared preferences file "com.torvevio.morocco16.AudioActivity" and
 * pushed into both the activity's playlist and the service's playlist.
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

public class Audio68325 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Name of the stored playlist file. The same value goes with the LOAD, EXPAND and SAVE
	 * requests, so all three work on one file.
	 */
	static private final String PLAYLIST_FILENAME = "Audio68325_playlist.json";
	
	/**
	 * Dialog ids matched in onCreateDialog. The track-info pair is also matched in
	 * onPrepareDialog, where GETTING_INFO starts the metadata fetch and TRACK_INFO fills the
	 * result view.
	 */
	static private final int DIALOG_ABOUT_ID        = 0;
	static final int DIALOG_TRACK_INFO_ID   = 2;
	static final int DIALOG_GETTING_INFO_ID = 3;

	/**
	 * Context menu group ids. onCreateContextMenu uses the group to say which action a row offers,
	 * and onContextItemSelected switches on it. They must stay distinct, since two equal case
	 * labels in that switch would not compile. The item id of each entry carries the row position
	 * instead.
	 */
	static private final int CONTEXTMENU_RINGTONE_GROUP_ID            = 1;
	static private final int CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID  = 2;
	static private final int CONTEXTMENU_ALARM_SOUND_GROUP_ID         = 3;
	static private final int CONTEXTMENU_SHARE_GROUP_ID               = 4;
	static private final int CONTEXTMENU_TRACK_INFO_GROUP_ID          = 6;
	static private final int CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP_ID   = 11;
	static private final int CONTEXTMENU_DOWNLOAD_GROUP_ID            = 12;
	static private final int CONTEXTMENU_CANCEL_DOWNLOAD_GROUP_ID     = 13;
	static private final int CONTEXTMENU_PLAY_TRACK_GROUP_ID          = 14;
	static private final int CONTEXTMENU_LISTEN_TRACK_GROUP_ID    = 15;
	static private final int CONTEXTMENU_PAUSE_TRACK_GROUP_ID         = 16;
	static private final int CONTEXTMENU_STOP_TRACK_GROUP_ID          = 17;
	static private final int CONTEXTMENU_RESET_TRACK_GROUP_ID         = 18;
	static private final int CONTEXTMENU_DELETE_GROUP_ID              = 19;
	
	/**
	 * Metadata shown in the track-info dialog. onPrepareDialog shows a row only when its value is
	 * non-null and non-empty, and onSaveInstanceState and onCreate carry all six through
	 * recreation under the TrackInfo keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * True when the track arrays contain expandable tracks. It selects the load-and-expand path
	 * over building the playlist in place, makes onStop save the playlist and makes onRestart
	 * reload it.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. progressPending remembers a
	 * spinner request made before that item existed, which onCreateOptionsMenu replays.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;		// Display the progress indicator in ActionBar when ready
	/**
	 * Read by refreshList. When it is set and the service is playing, or is paused on another
	 * playlist, playback restarts at track 0 of the newly shown list; the flag is then cleared.
	 */
	boolean pendingSync;

	private MenuItem refreshMenuItem;
	private android.os.AsyncTask loadTask;
	private PlaylistManagerReceiver playlistReceiver;
	
	private boolean ringtoneEnabled         = true;
	private boolean notificationEnabled     = true;
	private boolean alarmEnabled            = true;
	private boolean shareEnabled            = true;
	private boolean shareMenuEnabled        = true;
	boolean blinkVisible                = false;
	
	/**
	 * Added to every list position to get a playlist index, both for list clicks and for the
	 * context menu. With an offset of 0, row 3 maps to track 3.
	 */
	private int playlistOffset;
	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it whole when a load or
	 * expansion arrives, and playTrack, onClick and syncServicePlaylist hand it to the audio
	 * service.
	 */
	Playlist playlist;
	android.os.AsyncTask playlistLoadTask;
	int themeIndex = -1;
	
	private ImageView backgroundImage;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	
	/**
	 * serviceBound means the playback connection is up; serviceBinding means bindService was
	 * called and the connection may not be up yet. onStart binds only when both are false, and
	 * onStop unbinds when either is true, then clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Connection callbacks for the two bound services, each holding this activity. cacheConnection
     * is bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnectionHandler(this);
    private ServiceConnection cacheConnection = new CacheServiceConnectionHandler(this);
	boolean cacheServiceBound;    
    
	private final Handler handler = new Handler();
	/**
	 * Blinks the current-time view while playback is paused. The AudioServiceReceiver starts it on
	 * Paused and stops it on Preparing, Playing and Stopped, leaving the time visible.
	 */
	BlinkTimer timeBlink = new BlinkTimer(new Audio68325BlinkTask(this));
	/**
	 * updateSeekBar posts this on the seek bar with a 1000 ms delay, and only while the service
	 * reports that it is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is kept and its text replaced, so quick repeated mode changes update a single
	 * message instead of queueing several.
	 */
	private Toast toast = null;
	
	/**
	 * The running metadata task, kept so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * in the instance state, and the receivers use it to tell whether the title shows the no-track
     * text.
     */
    String statusText;
	boolean showingTrackInfo;
	/**
	 * List scroll state from the saved bundle. onRestoreInstanceState fills it and onResume
	 * applies and clears it, so it is applied once.
	 */
	private Parcelable listState;
	private int displayRotation = -1;
	private View trackInfoView;    
	AudioCacheService cacheService;
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll of the track-info dialog. onSaveInstanceState captures it, and a runnable
	 * posted from onPrepareDialog restores it.
	 */
	int trackInfoScrollY;

	static boolean debugEnabled = true;
	private static HomeAsUpDecider homeAsUpDecider = new HomeAsUpDecider();

	/**
	 * Builds the share text for one track. A non-empty title is followed, in parentheses and
	 * separated by commas, by whichever of album, artist and year are non-empty, in that order. A
	 * remote track then gets its URI appended after a space. An empty title falls back to the URI
	 * alone. Example: title T, album A, no artist, year Y on a local file gives T (A, Y). The
	 * result always goes through the listening_to format, even for a null item, where the inner
	 * text is empty.
	 */
	private String getTrackDescription(AudioItem TrackInfo) {
		String TrackDescription = "";

		if (TrackInfo != null) {
			TrackDescription = TrackInfo.getTitle();
			if ((TrackDescription != null) && (TrackDescription.length() > 0)) {
				String Album = TrackInfo.getAlbum();
				String Artist = TrackInfo.getArtist();
				String Year = TrackInfo.getYear();

				boolean HasAlbum = ((Album != null) && (Album.length() > 0));
				boolean HasArtist = ((Artist != null) && (Artist.length() > 0));
				boolean HasYear = ((Year != null) && (Year.length() > 0));

				// The parentheses are added only when at least one of the three fields is present,
				// so a bare title stays bare.
				if (HasAlbum || HasArtist || HasYear) {
					TrackDescription += " (";

					if (HasAlbum) {
						TrackDescription += Album;
						if (HasArtist) {
							TrackDescription += ", ";
							TrackDescription += Artist;
						}
						if (HasYear) {
							TrackDescription += ", ";
							TrackDescription += Year;
						}
					} else if (HasArtist) {
						TrackDescription += Artist;
						if (HasYear) {
							TrackDescription += ", ";
							TrackDescription += Year;
						}
					} else if (HasYear) {
						TrackDescription += Year;
					}

					TrackDescription += ")";
				}

				// A remote track adds its URI, so the shared text names the location it plays
				// from.
				if (TrackInfo.isRemote()) {
					if (TrackDescription.length() > 0) {
						TrackDescription += " ";
					}
					TrackDescription += TrackInfo.getUri();
				}
			} else {
				// Without a title the URI is used as it stands; a null or empty URI leaves an
				// empty string.
				TrackDescription = TrackInfo.getUri();
				if ((TrackDescription != null) && (TrackDescription.length() > 0)) {
					TrackDescription = TrackInfo.getUri();
				} else {
					TrackDescription = "";
				}
			}
		}

		TrackDescription = getString(R.string.listening_to, TrackDescription);

		return TrackDescription;
	}
	
	/**
	 * Asks SetRingtoneService to set one track as ringtone, notification sound or alarm sound. The
	 * checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for TYPE_RINGTONE a device with telephony. Each failure shows a toast and stops.
	 * The service gets the item, the playlist folder and the type, and its answer comes back as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int TrackIndex, int RingtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	AudioItem TrackInfo = null;
        	
            if (playlist != null) {
            	if (playlist.isValidIndex(TrackIndex)) {
            		TrackInfo = playlist.getItem(TrackIndex);
            	}

            	if (TrackInfo != null) {
    				if (TrackInfo.getKind().isStream()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // types, so callers must pass one of those, as onContextItemSelected does.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(RingtoneType)), Toast.LENGTH_LONG).show();
    				} else if (!hasTelephony() && RingtoneType == RingtoneManager.TYPE_RINGTONE) {
        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
		                Intent intent = new Intent(this, SetRingtoneService.class);
		                
		    			intent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_ITEM", TrackInfo);
		    			intent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		    			intent.putExtra("com.torvevio.morocco16.SetRingtoneService.RINGTONE_TYPE", RingtoneType);
		    			
		    			startService(intent);
    				}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
            } else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(RingtoneType)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Requests the stored playlist from the manager service. The answer arrives as
	 * PLAYLIST_LOADED, handled by taking the manager's current playlist, or as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. The argument is passed on as the
	 * greatest acceptable age of the stored copy, in milliseconds.
	 */
	private void loadPlaylist(long MaxCacheAgeMillisecs) {
		Intent intent = new Intent("com.torvevio.morocco16.Audio68325.PlaylistManager.action.LOAD", null, this, Audio68325_PlaylistManager.class);

		intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxCacheAgeMillisecs);

		startService(intent);
	}

	/**
	 * Shows the current playlist. The first call creates the adapter and gives it the cache
	 * service; later calls only swap the playlist into the existing adapter. A null list view does
	 * nothing.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68325));
				refreshCache();
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position that savePlaybackState wrote. These values come from
			// the activity's own preferences, a different file from the shared AudioActivity one
			// that holds the modes. Both default to 0, the top of the list.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop   = settings.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingSync && (playlist != null) && (audioService != null)) {
				boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts at track 0 when the service is playing, or when it is paused on a
				// different playlist.
				if (audioService.isPlaying() || (audioService.isPaused() && !fromThisPlaylist)) {
					playTrack(0);
				}

				pendingSync = false;
			}
		}
	}

	/**
	 * Any state other than SHUFFLE shows the off icon. Nothing happens when the layout has no
	 * indicator view.
	 */
	void updateShuffleIndicator(PlaylistMode ShuffleState) {
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (ShuffleState) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity's playlist and, separately, to the service's
	 * playlist, then updates the icon, stores the mode and optionally shows a toast. Turning
	 * shuffle on reorders the activity's playlist. The service's playlist is reshuffled only when
	 * there is no activity playlist or when hasSameItems reports that the two differ.
	 */
	private void setPlaylistMode(PlaylistMode ShuffleState, String Message) {
		if (playlist != null) {
			playlist.setPlaylistMode(ShuffleState);
			if (ShuffleState == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist localPlaylist = null;
		if (audioService != null) {
			localPlaylist = audioService.getPlaylist();
		}

		if (localPlaylist != null) {
			localPlaylist.setPlaylistMode(ShuffleState);
			if (ShuffleState == PlaylistMode.SHUFFLE) {
				if ((playlist == null) || !localPlaylist.hasSameItems(playlist)) {
					localPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(ShuffleState);
		
		// The mode is stored by enum name under PLAYLIST_MODE and read back with valueOf by
		// getPlaylistMode, so the stored text must stay a PlaylistMode constant name. commit
		// writes synchronously before returning.
		SharedPreferences settings = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", ShuffleState.name());
				editor.commit();
			}
		}
		
		// A null or empty message, as the options menu passes, shows no toast.
		if ((Message != null) && (Message.length() > 0)) {
			showToast(Message);
		}
	}

	void updateRepeatIndicator(RepeatMode RepeatState) {
	    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
	    
	    if (repeatButton != null) {
			switch (RepeatState) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Follows the same pattern as setPlaylistMode for the repeat mode: the service first, then the
	 * activity's playlist, then the icon, then REPEAT_MODE in the shared preferences. Unlike
	 * shuffle, repeat needs no reordering.
	 */
	private void setRepeatMode(RepeatMode RepeatState, String Message) {
		if (audioService != null) {
			audioService.setRepeatMode(RepeatState);
		}
		if (playlist != null) {
			playlist.setRepeatMode(RepeatState);
		}

		updateRepeatIndicator(RepeatState);
		
		SharedPreferences settings = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", RepeatState.name());
				editor.commit();
			}
		}

		if ((Message != null) && (Message.length() > 0)) {
			showToast(Message);
		}
	}

	private void showToast(String Text) {
		if ((Text != null) && (Text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(Text);
				toast.show();
			}
		}
	}

	/**
	 * Shows play or pause, never both. Pause is visible only when isPlaying is true and the
	 * service holds this playlist, so a service playing another playlist still shows play here.
	 * Both buttons are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThisPlaylist = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	    
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for it. Until the cache connection is up, every track counts as not cached.
	 */
	boolean isCached(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the cache service to the list adapter and redraws the rows' cache marks.
	 */
	void refreshCache() {
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.cache = cacheService;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Starts one track on the audio service. The index is set on the playlist first, and the item
	 * is fetched through the list adapter, so an adapter must already be set. The service receives
	 * this playlist, resyncs, has auto-resume turned off and gets a play intent with TRACK_INDEX.
	 * Nothing is sent while the service is not bound.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
			
		AudioItem TrackInfo = (AudioItem)getListAdapter().getItem(trackIndex);
		if (TrackInfo != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Clearing the cached title view makes updateSeekBar, which sets the title only
				// when this field is null, fetch the new now-playing text.
				trackTitleView = null;

				// If the playback connection is not up, binding starts with the play intent, and
				// serviceBinding marks it so onStart does not bind again. Otherwise the seek bar
				// is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();

				// Index mapping is skipped when the service already holds an equal playlist. A
				// service holding some other playlist is left untouched by the early return.
				if (!audioServicePlaylist.equals(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();

					// The service's own index is trusted only when it points at the item the
					// service reports as current. Otherwise that item is looked up in the new
					// playlist, first with indexOf and then by URI. Example: the current item sits
					// at 4 in the old list and at 6 in the new one, so index 6 is set. An index
					// that is still -1 or invalid leaves the new playlist's index unchanged.
					if ((currentTrackIndex == -1) || !AudioItem.isSameItem(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem TrackInfo = audioService.getCurrentItem();
						if (TrackInfo != null) {
							currentTrackIndex = newPlaylist.indexOf(TrackInfo);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(TrackInfo.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Copies the service's player state onto the new playlist before it is handed to
				// the service.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
        
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String RingtoneTypeName = "";
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				RingtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				RingtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				RingtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return RingtoneTypeName;
	}
	
	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
        
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated before the view lookup, so the text survives in the saved state even
	 * when the controls are not in the layout.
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
	
	/**
	 * Starts expanding the playlist in the manager service. Unlike the in-place path in onCreate,
	 * the builder here gets no setTracks call; it carries the name, the stored modes and the owner
	 * class, and the result goes into the manager's current-playlist slot. The tracks are sent as
	 * the four resource array ids, and the manager is asked to save after expanding. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. If build returns
	 * null, a toast is shown and the list is redrawn with the present playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.torvevio.morocco16.Audio68325.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68325_PlaylistManager.class);
		
		Playlist ExpandedPlaylist = new PlaylistExpander(this).setName("Audio68325/playlist_488163_503402_68325").setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
		if (ExpandedPlaylist != null) {
			Audio68325_PlaylistManager.setCurrentPlaylist(ExpandedPlaylist);

			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68325_track_files);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68325_track_titles);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68325_track_descriptions);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68325_track_types);

			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing is stored. The stored text must
	 * be a RepeatMode constant name, as setRepeatMode writes it, since valueOf throws on anything
	 * else.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences settings = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			repeatMode = RepeatMode.OFF;
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
		}

		return repeatMode;
	}

	/**
	 * Shuffle counterpart of getRepeatMode: it reads PLAYLIST_MODE and defaults to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode shuffle = null;
		
		SharedPreferences settings = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			shuffle = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffle == null) {
			shuffle = PlaylistMode.SEQUENTIAL;
			if (playlist != null) {
				shuffle = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffle = audioService.getPlaylistMode();
			}
		}

		return shuffle;
	}

	/**
	 * Saves the list scroll position as the first visible row plus the pixel top of the first
	 * child view, or 0 when the list has no children, so refreshList can restore it with
	 * setSelectionFromTop. With a playlist, its player state name and current index are stored as
	 * well.
	 */
	private void savePlaybackState() {
		int listIndex = getListView().getFirstVisiblePosition();
	
		View firstView = getListView().getChildAt(0);
		int listTop = ((firstView == null) ? 0 : firstView.getTop());

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
			    
			    if (playlist != null) {
					PlayerState playbackState = playlist.getPlayerState();
					int         trackIndex    = playlist.getCurrentIndex();
					
					editor.putString("playerState", playbackState.name());
				    editor.putInt   ("currentTrack", trackIndex);			
			    }

			    editor.commit();
			}
		}
	}

	/**
	 * True whenever the service's playlist is the same playlist as the activity's, whatever the
	 * player state. Callers combine it with isPlaying or a state check when they need to know
	 * about playback.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a null TelephonyManager counts as having it, so
	 * the ringtone entry stays offered.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyRadio  = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = ((telephonyRadio == null) || (telephonyRadio.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		
		return hasTelephony;
	}
	
	/**
	 * Builds the share text in three tiers. First comes the service's now-playing text when the
	 * service has a current track, unless that text equals the no_track string, with a remote
	 * track's URI appended. Otherwise the description of the playlist's current item is used. If
	 * the text is still empty, the theme's fallback name is used.
	 */
	private Intent createShareIntent() {
		String shareString = "";
    	
    	if ((audioService != null) && audioService.hasCurrentTrack()) {
    		String title = audioService.getNowPlayingText();
    		if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
    			shareString = getString(R.string.listening_to, title);
    		}
    		AudioItem TrackInfo = audioService.getCurrentItem();
    		if ((TrackInfo != null) && TrackInfo.isRemote()) {
    			if (shareString.length() > 0) {
    				shareString += " ";
    			}
    			shareString += TrackInfo.getUri();
    		}
    	} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
    		shareString = getTrackDescription(playlist.getCurrentItem());
    	}
    	if (shareString.length() == 0) {
    		String ShowName = ActionBarHelper.getFallbackName(this, themeIndex);
    		shareString = getString(R.string.listening_to, ShowName);
    	}
    	
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

	    return shareIntent;
	}
	
	/**
	 * The refresh item exists only after onCreateOptionsMenu, so a request made earlier sets
	 * progressPending and is replayed there.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the spinner when the item exists and always drops a pending request, so a later menu
	 * creation will not show the spinner.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the seek bar, the times and the buttons from the service. The bar is looked up on
	 * every call, since onStop clears the field. It is enabled only when the service holds this
	 * playlist. Its max is the service's duration, a position of -1 shows 0:00, and
	 * progressUpdater is posted only while playing. A new SeekBarChangeHandler is attached on
	 * every call.
	 */
	final void updateSeekBar() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	        if ((audioService != null) && isPlayingPlaylist()) {
	        	seekBar.setEnabled(true);

	        	if (audioService.hasCurrentTrack()) {
	        		seekBar.setMax(audioService.getDuration());
	        		
                    // The title is refreshed only after playTrack or onStop has cleared the cached
                    // view; otherwise the existing text is kept.
                    if (trackTitleView == null) {
                    	setTrackTitle(audioService.getNowPlayingText());
                    }
                    
	        		int time = audioService.getCurrentPosition();
	        		if (time != -1) {
	        			seekBar.setProgress(time);
	        			setCurrentTime(TimeFormatter.format(time));
	        		} else {
			        	seekBar.setProgress(0);
			        	setCurrentTime("0:00");
	        		}
                    time = audioService.getDuration();
	        		if (time != -1) {
	        			setTotalTime(TimeFormatter.format(time));
	        		} else {
	        			setTotalTime("0:00");
	        		}
	        		
	        		if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	        			
	    		seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this));
	    		
	    		updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	        	seekBar.setEnabled(false);
	        }
	    }
	}

	/**
	 * Asks the manager service to save the current playlist. The intent carries only the filename;
	 * the playlist is placed in the manager's current-playlist slot just before the service is
	 * started.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.torvevio.morocco16.Audio68325.PlaylistManager.action.SAVE", null, this, Audio68325_PlaylistManager.class);

		intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio68325_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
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
	
	/**
	 * Handles the control buttons. Play hands this playlist to the service and plays its current
	 * index, or 0 when there is no playlist. Previous and next go to the service only when it
	 * holds this playlist; otherwise they move the activity playlist's cursor and redraw the list
	 * without playing. Pause and stop go straight to the service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
				  	if (audioService != null) {
				    	audioService.setPlaylist(playlist);
				    	audioService.syncPlaylist();
				    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				       	intent.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				    	intent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);
				    	startService(intent);
				  	}
					break;
				case R.id.pause:
				  	if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				  	}
					break;
				case R.id.stop:
				  	if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				  	}
					break;
				case R.id.prev:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle_box:
					// Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
					// SEQUENTIAL.
					PlaylistMode currentPlaylistMode = getPlaylistMode();
					if (currentPlaylistMode == PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat_box:
				    // Cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a toast
				    // at each step.
				    RepeatMode CurrentRepeatMode = getRepeatMode();
				    
				    switch (CurrentRepeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
				    }
				    break;
				default:
					break;
			}
		}
	}

	/**
	 * Turns a context menu choice into an action. The item id holds the list position, and
	 * playlistOffset is added back to match onCreateContextMenu. An id of -1 or an unknown group
	 * falls through to the superclass. Every handled group returns true, even when a check inside
	 * it stops the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		
		if (position != -1) {
			position = playlistOffset + position;
			
			switch (item.getGroupId()) {
				case CONTEXTMENU_RINGTONE_GROUP_ID:
					// The enabled flags are checked here as well as when the menu is built.
					if (ringtoneEnabled) {
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID:
					if (notificationEnabled) {
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case CONTEXTMENU_ALARM_SOUND_GROUP_ID:
					if (alarmEnabled) {
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}	    
					break;
				case CONTEXTMENU_SHARE_GROUP_ID:
					if (shareEnabled) {
						// Shares one row's description. getTrackDescription formats even an empty
						// title, and the fallback name is used only when its result is empty.
						Intent intent = null;
						if (playlist != null) {
							AudioItem TrackInfo = playlist.getItem(position);
							if (TrackInfo != null) {
								String shareString = getTrackDescription(TrackInfo);

								if (shareString.length() == 0) {
									String ShowName = ActionBarHelper.getFallbackName(this, themeIndex);

									shareString = getString(R.string.listening_to, ShowName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
					    	startActivity(intent);
				    	}
					}
					break;
				case CONTEXTMENU_TRACK_INFO_GROUP_ID:
					if (playlist != null) {
						AudioItem TrackInfo = playlist.getItem(position);
						if (TrackInfo != null) {
							// The item is stored before the progress dialog is shown, because
							// onPrepareDialog reads trackInfoItem to choose and start the fetch.
							trackInfoItem = TrackInfo;
							showDialog(DIALOG_GETTING_INFO_ID);
						}
					}
					break;
				case CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP_ID:
					if (playlist != null) {
						AudioItem TrackInfo = playlist.getItem(position);
						// Streams and items not marked downloadable are skipped. With the cache
						// service bound, the download starts directly. Otherwise an intent starts
						// AudioCacheService with the URI and AUTOPLAY true, and
						// AudioCacheServiceReceiver plays the track when a broadcast carries that
						// flag. This bound call and the plain-download call below differ only in
						// their last argument.
						if ((TrackInfo != null) && TrackInfo.isDownloadable() && !TrackInfo.getKind().isStream()) {
							if (cacheService != null) {
								cacheService.download(TrackInfo.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.torvevio.morocco16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", TrackInfo.getUri());
								intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", true);

								startService(intent);
							}
						}
					}
					break;
				case CONTEXTMENU_DOWNLOAD_GROUP_ID:
					if (playlist != null) {
						AudioItem TrackInfo = playlist.getItem(position);

						if ((TrackInfo != null) && TrackInfo.isDownloadable() && !TrackInfo.getKind().isStream()) {
							if (cacheService != null) {
								cacheService.download(TrackInfo.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.torvevio.morocco16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", TrackInfo.getUri());
								intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
				case CONTEXTMENU_CANCEL_DOWNLOAD_GROUP_ID:
					// Cancelling needs the bound cache service; there is no intent path for it.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem TrackInfo = playlist.getItem(position);
						if (TrackInfo != null) {
							cacheService.cancelDownload(TrackInfo.getUri());
						}
					}
					break;
				case CONTEXTMENU_PLAY_TRACK_GROUP_ID:
					playTrack(position);
					break;
				case CONTEXTMENU_LISTEN_TRACK_GROUP_ID:
					playTrack(position);
					break;
				case CONTEXTMENU_PAUSE_TRACK_GROUP_ID:
					if (audioService != null) {
						// Pause and stop act only on the service's current track of this playlist
						// and do nothing for any other row. Auto-resume is turned off before the
						// intent is sent.
						if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.syncPlaylist();
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXTMENU_STOP_TRACK_GROUP_ID:
					if (audioService != null) {
						if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.syncPlaylist();
							audioService.setAutoResume(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXTMENU_RESET_TRACK_GROUP_ID:
					// For the service's current track, playback seeks to 0 and the cached progress
					// is set to 0. For any other row, only the cached progress is set to 0, and
					// only when the cache service is bound. The list is redrawn only when one of
					// these happened.
					if ((audioService != null) && (playlist != null)) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.syncPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							
							refresh = true;
						}
						if (refresh) {
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXTMENU_DELETE_GROUP_ID:
					// Delete goes through the bound cache service when it is available, and
					// otherwise through a DELETE intent to AudioCacheService with the URI.
					if (playlist != null) {
						AudioItem TrackInfo = playlist.getItem(position);
						if (TrackInfo != null) {
							if (cacheService != null) {
								cacheService.deleteDownload(TrackInfo.getUri());
							} else {
								Intent intent = new Intent("com.torvevio.morocco16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.torvevio.morocco16.extra.FROM_URI", TrackInfo.getUri());

								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
        
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID lets the inflated controls keep the ids from their own layout,
			// which the findViewById calls below depend on.
			viewStub.setInflatedId(View.NO_ID);
			
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				// A color string that fails to parse is ignored, and the layout's own color is
				// kept.
				TextView textView = (TextView)view.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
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

		ImageButton controlButton = (ImageButton)findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton)findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

    	View imageButton = findViewById(R.id.indicator_shuffle_box);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

    	imageButton = findViewById(R.id.indicator_repeat_box);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeStyle(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configureActionBar(actionBar, false, homeAsUpDecider.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyActionBarStyle(this, actionBar, themeIndex);
		}

        ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio68325_background_image);
		}

		View shade = findViewById(R.id.background_frosting);
		if (shade != null) {
			shade.setBackgroundColor(2134061875);
		}

		boolean isShowingTrackInfo = false;
		
		if (savedInstanceState != null) {
			isShowingTrackInfo  = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	trackInfoItem       = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	// A pending fetch item counts as showing track info, which changes the maximum age
	    	// passed to loadPlaylist below.
	    	isShowingTrackInfo |= (trackInfoItem != null);
			trackInfoTitle      = savedInstanceState.getString   ("TrackInfoTitle");
			trackInfoAlbum      = savedInstanceState.getString   ("TrackInfoAlbum");
			trackInfoArtist     = savedInstanceState.getString   ("TrackInfoArtist");
			trackInfoYear       = savedInstanceState.getString   ("TrackInfoYear");
			trackInfoShoutcast  = savedInstanceState.getString   ("TrackInfoShoutcast");
			trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY    = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText          = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending             = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction           = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable          = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so refreshList restarts playback only if the flag is set
		// again after this point.
		pendingSync = false;
		
		if (!Audio68325_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio68325_track_types, R.array.Audio68325_track_files);
	    
			if (playlistExpandable) {
				needRefreshAction = true;

		        // The stored copy may be up to 86400000 ms, one day, old; while track info is
		        // showing or being fetched, the limit is 0.
		        loadPlaylist(isShowingTrackInfo ? 0 : 86400000L);
			} else {
				// A playlist without expandable tracks is built here from the four resource arrays
				// with the stored modes, and shown without going through the manager.
				playlist = new PlaylistExpander(this).setName("Audio68325/playlist_488163_503402_68325").setTracks(this, R.array.Audio68325_track_files, R.array.Audio68325_track_titles, R.array.Audio68325_track_descriptions, R.array.Audio68325_track_types).setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();

				refreshList(listView);
			}
		} else {
			// While the manager is busy, a fresh start recomputes the expandable flag and keeps
			// the refresh item only for expandable playlists; after recreation the restored flags
			// are kept. The result then arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio68325_track_types, R.array.Audio68325_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio68325_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
	    }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleTracker.onCreate(this);
		ActivityBootstrap.initialize(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu for one row. Nothing is added when there is no playlist or the index is
		// invalid. The header is the track title, or a generic title for a null item, and every
		// entry carries the same item id.
		super.onCreateContextMenu(menu, v, menuInfo);

		// The playlist index is the adapter position plus playlistOffset. Only this offset index is
		// used to look up the item.
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position + playlistOffset;
		
		if ((playlist != null) && playlist.isValidIndex(position)) {
	        AudioItem TrackInfo = playlist.getItem(position);

	        if (TrackInfo != null) {
		        menu.setHeaderTitle(TrackInfo.getTitle());

		        // The menu item id stores the raw adapter position, not the playlist index.
		        // onContextItemSelected adds playlistOffset back, so both sides must keep the same
		        // convention.
		        menu.add(CONTEXTMENU_TRACK_INFO_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_track_info);
	        } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

	        // The ringtone entry is offered only on devices with telephony, matching the check in
	        // setRingtone.
	        if (ringtoneEnabled && hasTelephony()) {
               menu.add(CONTEXTMENU_RINGTONE_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
	              menu.add(CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	              menu.add(CONTEXTMENU_ALARM_SOUND_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	              menu.add(CONTEXTMENU_SHARE_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_share);
	        }
	        // An http file is offered for download, or for cancel while it downloads, or for
	        // delete once cached.
	        if ((TrackInfo != null) && TrackInfo.isDownloadable() && !TrackInfo.getKind().isStream() && (cacheService != null)) {
	        	if (cacheService.hasFile(TrackInfo.getUri())) {
	        		menu.add(CONTEXTMENU_DELETE_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_delete);
	        	} else if (cacheService.getStatus(TrackInfo.getUri()) == CacheItemState.DOWNLOADING) {
	        		menu.add(CONTEXTMENU_CANCEL_DOWNLOAD_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_cache_cancel);
	        	} else {
	        		menu.add(CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_download_and_listen);
	        		menu.add(CONTEXTMENU_DOWNLOAD_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_cache_download);
	        	}
	        }
	        // The service's current track of this playlist can be paused while it plays, and
	        // stopped or restarted while it plays or is paused. Any other track is played: from
	        // the device (play) or over the network (listen).
	        boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
	        if (current && audioService.isPlaying()) {
	        	menu.add(CONTEXTMENU_PAUSE_TRACK_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_pause);
	        } else if (TrackInfo != null) {
	        	boolean onDevice = TrackInfo.getKind().isLocal() || isCached(TrackInfo.getUri());
	        	menu.add(onDevice ? CONTEXTMENU_PLAY_TRACK_GROUP_ID : CONTEXTMENU_LISTEN_TRACK_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, onDevice ? R.string.audio_context_menu_play : R.string.audio_context_menu_listen);
	        }
	        if (current && (audioService.isPlaying() || audioService.isPaused())) {
	        	menu.add(CONTEXTMENU_STOP_TRACK_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_stop);
	        	menu.add(CONTEXTMENU_RESET_TRACK_GROUP_ID, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_restart);
	        }
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	   switch(id) {
	      case DIALOG_ABOUT_ID:
	         return AboutDialogHelper.createAboutDialog(this);
	      case DIALOG_TRACK_INFO_ID:
	  		 trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	 		 
	         final AlertDialog alert = new AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(android.R.string.ok, new TrackInfoPositiveClickListener(this))
		            .setOnCancelListener(new TrackInfoDialogCancelListener(this))
		            .create();
	         return alert;
	      case DIALOG_GETTING_INFO_ID:
	    	 ProgressDialog progressDialog = new ProgressDialog(this);
	    	 
	    	 progressDialog.setMessage(getString(R.string.getting_track_info));
	    	 progressDialog.setIndeterminate(true);
	    	 progressDialog.setOnCancelListener(new TaskCancelListener(this));
	    	 
	         return progressDialog;
	    }
	    return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
			    if (shareActionProvider != null) {
			        shareActionProvider.setShareHistoryFileName("share_history.xml");
			        shareActionProvider.setShareIntent(createShareIntent());
			    }
			}
		} else {
		    menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleTracker.onDestroy(this);
		
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
        this.audioService = null;
        
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
			
        	backgroundImage = null;
        }
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// The tapped row plus playlistOffset gives the track index, and the click always reaches
		// the superclass as well.
		int trackIndex = playlistOffset + position;
		
		// A negative index, which a negative playlistOffset could produce, starts nothing.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(listView, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
	    switch(item.getItemId()) { 
	       case R.id.refresh:
	    	  savePlaybackState();
	    	  expandPlaylist();
	          break;
	       case R.id.shuffle_mode_on:
	    	   setPlaylistMode(PlaylistMode.SHUFFLE, null);
	    	   handled = false;
	    	   break;
	       case R.id.shuffle_mode_off:
	    	   setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
	    	   handled = false;
	    	   break;
	       case R.id.repeat_mode_off:
	    	   if (playlist != null) {
	    		   setRepeatMode(RepeatMode.OFF, null);
	    	   } else {
	    		   handled = false;
	    	   }
	           break;
	       case R.id.repeat_mode_single:
	    	   if (playlist != null) {
	    		   setRepeatMode(RepeatMode.ONE_TRACK, null);
	    	   } else {
	    		   handled = false;
	    	   }
	           break;
	       case R.id.repeat_mode_all:
	    	   if (playlist != null) {
	    		   setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    	   } else {
	    		   handled = false;
	    	   }
	           break;
	       case R.id.goto_current_track:
			  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	  break;
	       case R.id.stop:
	    	  if (audioService != null) {
		   		  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    	   
	    		  startService(intent);
	    	  }
	          break;
	       case R.id.share:
	    	   startActivity(createShareIntent());
               break;
	       default:
	    	   handled = false;
	    	   break;
	    }
		
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause() {
		ActivityLifecycleTracker.onPause(this);
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { 
		super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO_ID) {
        	if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    	titleText.setText(trackInfoTitle);
                    } else {
                    	titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line    = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}

                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}

                	if (textView != null) {
	                    textView.setText(trackInfoArtist);
	                    textView.setVisibility(View.VISIBLE);
                    }
            	} else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}

                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}

                	if (textView != null) {
                    	textView.setVisibility(View.GONE);
                    }
            	}

            	heading = trackInfoView.findViewById(R.id.album_heading);
            	line    = trackInfoView.findViewById(R.id.album_line);
            	textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            		if (heading != null) {
            			heading.setVisibility(View.VISIBLE);
            		}

            		if (line != null) {
            			line.setVisibility(View.VISIBLE);
            		}

            		if (textView != null) {
	                    textView.setText(trackInfoAlbum);
	                    textView.setVisibility(View.VISIBLE);
                    }
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}

            		if (line != null) {
            			line.setVisibility(View.GONE);
            		}

            		if (textView != null) {
            			textView.setVisibility(View.GONE);
                    }
            	}

                heading = trackInfoView.findViewById(R.id.year_heading);
                line    = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}

	            	if (textView != null) {
	                    textView.setText(trackInfoYear);
	                    textView.setVisibility(View.VISIBLE);
                    }
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}

	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}

            		if (textView != null) {
                		textView.setVisibility(View.GONE);
                    }
            	}

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line    = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}

	            	if (textView != null) {
	                    textView.setText(trackInfoShoutcast);
	                    textView.setVisibility(View.VISIBLE);
                    }
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}

	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}

            		if (textView != null) {
                		textView.setVisibility(View.GONE);
                    }
            	}

                heading = trackInfoView.findViewById(R.id.description_heading);
                line    = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}

	            	if (textView != null) {
	                    textView.setText(trackInfoDescription);
	                    textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the
                        // description text.
                        ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));

                        if (scrollView != null) {
                            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                        }
                    }
            	} else {
            		if (heading != null) {
            			heading.setVisibility(View.GONE);
            		}

	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}

            		if (textView != null) {
                		textView.setVisibility(View.GONE);
                    }
            	}
        	}
        } else if (id == DIALOG_GETTING_INFO_ID) {
        	final AudioItem TrackInfo = trackInfoItem;
        	
            // The loader depends on the item. A live stream goes to LiveStreamLoader with its URI,
            // an asset goes to MetadataLoadTask with an opened AssetFileDescriptor, and anything
            // else goes to LocalTrackInfoTask with its URI. Each task is stored in trackInfoTask
            // so it can be cancelled.
            if (TrackInfo != null) {
	        	if (TrackInfo.getKind().isStream()) {
	        		trackInfoItem = TrackInfo;
					LiveStreamResultListener ResultListener = new LiveStreamResultListener(this, TrackInfo);
					LiveStreamLoader RunningTask = new LiveStreamLoader(ResultListener);
					
					trackInfoTask = RunningTask;
					
		        	RunningTask.execute(new String[] { TrackInfo.getUri() });
	        	} else {
	        		trackInfoItem = TrackInfo;
	        		final MetadataResultListener ResultListener = new MetadataResultListener(this, TrackInfo);
    		 
		        	if (TrackInfo.isAsset()) {
		        		final MetadataLoadTask RunningTask = new MetadataLoadTask(ResultListener); 
		        		
		        		trackInfoTask = RunningTask;
		        
		        		try {
		        			String Path = TrackInfo.getUri();
		        			// An asset path is prefixed with the playlist folder when that folder
		        			// is non-empty; folder audio and URI a.mp3 give audio/a.mp3.
		        			String AudioFolder = playlist != null ? playlist.getFolder() : "";
		        			
		        			if ((AudioFolder != null) && !"".equals(AudioFolder)) {
		        				Path = AudioFolder + "/" + Path;
		        			}
		        			
		        			RunningTask.execute(new AssetFileDescriptor[] { getAssets().openFd(Path) }); 
		        		} catch (IOException ex) {
		        			ex.printStackTrace();
		        			
		        			trackInfoTask = null;
		        			trackInfoItem = null;
		            		
		              		if (handler != null) {
		              			handler.post(new TrackInfoFailureRunnable(this, TrackInfo));
		              		}
		        		}
		        	} else {
		        		final LocalTrackInfoTask RunningTask = new LocalTrackInfoTask(ResultListener);
		        
		        		trackInfoTask = RunningTask;
		        		
		        		RunningTask.execute(new String[] { TrackInfo.getUri() });
		        	}
	        	}
            } else {
          		// With no item, a clearing runnable is posted instead of being run here.
          		if (handler != null) {
	      			handler.post(new TrackInfoClearRunnable(this));
          		}
              }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				MenuItem item = subMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				int itemID = R.id.repeat_mode_off;
			    RepeatMode CurrentRepeatMode = getRepeatMode();

			    switch (CurrentRepeatMode) {
					case OFF:
						itemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
			    }

				MenuItem item = subMenu.findItem(itemID);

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

		if (playlistExpandable) {
			ActivityLifecycleTracker.onRestart();
	    
			PlaylistStatus Status = Audio68325_PlaylistManager.readStatus(this);

			if (Status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
		    } else if (Status == PlaylistStatus.SAVED) {
		    	loadPlaylist(86400000L);
		    }
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list state from the saved bundle is applied here and then cleared, so later resumes
		// keep the live scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set while the activity is recreated for a configuration change; onPause clears it.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

        ActivityLifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

	        Intent intent = new Intent("com.torvevio.morocco16.audio.action.START", null, this, AudioService.class);

	    	intent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);

	        // Attach to the audio service
	    	bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);			
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.broadcast.STATE_CHANGED");
        	filter.addAction("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
         	filter.addAction("com.torvevio.morocco16.broadcast.TRACK_CHANGED");
         	filter.addAction("com.torvevio.morocco16.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);

         	if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
         	}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET");
         	filter.addAction("com.torvevio.morocco16.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver(this);

         	if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, filter);
         	}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADING");
         	filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADED");
         	filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ALREADY_IN_CACHE");
         	filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.DELETED");
         	filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.LOADED");
         	filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.STATUS_CHANGE");
         	filter.addAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// The cache receiver gets the activity through its field, which is set before
			// registration so onReceive sees it assigned.
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			cacheServiceReceiver.activity = this;
           	registerReceiver(cacheServiceReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_LOADED");
         	filter.addAction("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         	filter.addAction("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_SAVED");
         	filter.addAction("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         	filter.addAction("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver(this);

         	if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
         	}
		}
		
		updateSeekBar();
	}

	@Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio68325_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

        if (serviceBound || serviceBinding) {
     	   // Detach our existing connection.
            unbindService(playbackConnection);
	        serviceBound = false;
	        serviceBinding = false;
        }
        unbindService(cacheConnection);
        
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		hideProgress();

        ActivityLifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Assigned by onStart right after construction.
		 */
		Audio68325 activity;
		
		// A track downloaded or found in the cache with AUTOPLAY set is played; every broadcast
		// redraws the cache marks.
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with AUTOPLAY true plays the track whose URI matches FROM_URI when that
			// track is in the playlist; an unknown URI gives an invalid index, and nothing plays.
			if (intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false) && activity.playlist != null) {
				int trackIndex = activity.playlist.indexOfUri(intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI"));
				if (activity.playlist.isValidIndex(trackIndex)) {
					activity.playTrack(trackIndex);
				}
			}
			activity.refreshCache();
		}	
	}
	
	/**
	 * Updates the controls from playback broadcasts, but only while the service holds this
	 * playlist; broadcasts about any other playlist are ignored.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver 
	{	
		final Audio68325 activity;
		
		public AudioServiceReceiver(Audio68325 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if (activity.isPlayingPlaylist()) {
				if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(intentAction)) {
					String           stateText  = intent.getStringExtra("com.torvevio.morocco16.extra.STATE");
					
					// Preparing shows the now-playing text, shows pause and resets the time to
					// 0:00. Playing refreshes the seek bar, which also restarts the progress
					// updates. Every state change redraws the list.
					switch(PlayerState.valueOf(stateText)) {
		    			case Preparing:
		    				if (activity.audioService != null) {
		    					activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    				}

		    				activity.updatePlayPauseButtons(true);

		    				if (activity.timeBlink != null) {
		    					if (activity.currentTimeView != null) {
		    	    				activity.timeBlink.stop();
		    	    				activity.currentTimeView.setVisibility(View.VISIBLE);
		    	        		}
		    				}

		    				if (activity.seekBar != null) {
		    					activity.seekBar.setProgress(0);
		    				}

		    				activity.setCurrentTime("0:00");
			    			break;
		    			case Playing:
	    				   	activity.updateSeekBar();
	    				   	activity.updatePlayPauseButtons(true);
	    				   	if (activity.timeBlink != null) {
	    				   		if (activity.currentTimeView != null) {
	    				   			activity.timeBlink.stop();
	    				   			activity.currentTimeView.setVisibility(View.VISIBLE);
	    				   		}
	    				   	}
			    			break;
		    			// On pause, timeBlink is started. The other states stop it and keep
		    			// the current time visible.
		    			case Paused:
		    				activity.updatePlayPauseButtons(false);

		    				if (activity.timeBlink != null) {
		    					activity.timeBlink.start();
	    				   	}
		    				break;
		    			case Stopped:
	    					if (activity.seekBar == null) {
	    						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
	        	            }
	        	            if (activity.seekBar != null) {
	        	           		activity.seekBar.setProgress(0);
	        	            }

	        	            activity.setCurrentTime("0:00");

		    				activity.updatePlayPauseButtons(false);
		    				if (activity.timeBlink != null) {
		    					if (activity.currentTimeView != null) {
		    	    				activity.timeBlink.stop();
		    	    				activity.currentTimeView.setVisibility(View.VISIBLE);
		    	        		}
		    				}

                            // On stop, the title is cleared unless it already shows the no-track
                            // text.
                            if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
    		    				activity.setTrackTitle("");			    			
                            }			    			
			    			break;
		    			default:
		    				break;
		        	}
					
					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                	if (listAdapter != null) {
                		listAdapter.notifyDataSetChanged();
                	}
        		} else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Position updates need the seek bar field, which onStop clears and
                    // updateSeekBar sets again; until then they are dropped.
                    if (activity.seekBar != null) {
            			int seekPosition = intent.getIntExtra("com.torvevio.morocco16.extra.SEEK_POSITION", 0);
                      	activity.seekBar.setProgress(seekPosition);

                      	activity.setCurrentTime(TimeFormatter.format(seekPosition));        			
                    }
	        	} else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        			// An empty text shows no_track. A non-empty text is blanked when the service
        			// is stopped and the title is not already the no-track text, which keeps a
        			// stopped player's title empty.
        			String title = activity.getString(R.string.no_track);

        			String temp = intent.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
        			if ((temp != null) && (temp.length() != 0)) {
        				title = temp;
        				
                        if ((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        	title = "";
                        }
        			}
								
					activity.setTrackTitle(title);
				} else if ("com.torvevio.morocco16.broadcast.TRACK_CHANGED".equals(intentAction)) {
				} else if ("com.torvevio.morocco16.broadcast.ERROR".equals(intentAction)) {
        			// Playback errors are shown in the title line when a message is present.
        			String errorMessage = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");

        			if (errorMessage != null) {
        				activity.setTrackTitle(errorMessage);
        			}
				}
			}
		}
	}
	
	/**
	 * Applies the manager service's load, expand and error results to the activity's playlist,
	 * list and indicators.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver 
	{	
		final Audio68325 activity;
		
		public PlaylistManagerReceiver(Audio68325 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
    		if ("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
    			// Computed before activity.playlist is replaced, so it compares against the
    			// playlist shown so far. It is true when the service has no playlist or holds that
    			// same playlist.
    			boolean loadedCurrentPlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    			
    			RepeatMode RepeatState = activity.getRepeatMode();
    			PlaylistMode ShuffleState = activity.getPlaylistMode();
				// The loaded playlist takes the stored modes, is synced into the service, is shown
				// and is then sent back to be saved. If the service was on this playlist, the
				// playlist is handed over again, and the blink restarts when the service is paused
				// on it.
				Playlist playlist = Audio68325_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
    				activity.playlist = playlist;
    				activity.playlist.setRepeatMode(RepeatState);
    				activity.playlist.setPlaylistMode(ShuffleState);
    				
    				activity.syncServicePlaylist(activity.playlist);
    				
	    			activity.refreshList(activity.getListView());
	    			activity.updateShuffleIndicator(activity.getPlaylistMode());
	    			activity.updateRepeatIndicator(activity.getRepeatMode());

				    activity.savePlaylist();

	     			if (loadedCurrentPlaylist) {
	     				activity.audioService.setPlaylist(activity.playlist);
	     				activity.audioService.syncPlaylist();
	     			}

	 				activity.updateSeekBar();

	 				if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getPlayerState() == PlayerState.Paused)) {
 	    				if (activity.timeBlink != null) {
 	    					activity.timeBlink.start();
 	    				}
	 				}
     			}
    		} else if ("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
    			// When no stored playlist is loaded, an expansion is started instead.
    			activity.expandPlaylist();
    		} else if ("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
    			// Works like PLAYLIST_LOADED, except that nothing is saved from here, since
    			// expandPlaylist asked the manager to save after expanding, and the spinner is
    			// hidden even when no playlist is available.
    			boolean loadedCurrentPlaylist = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    			
    			RepeatMode RepeatState     = activity.getRepeatMode();
    			PlaylistMode ShuffleState  = activity.getPlaylistMode();
                Playlist playlist          = Audio68325_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
    				activity.playlist = playlist;
    				activity.playlist.setRepeatMode(RepeatState);
    				activity.playlist.setPlaylistMode(ShuffleState);
    				
    				activity.syncServicePlaylist(activity.playlist);
    				
	    			activity.refreshList(activity.getListView());
	    			activity.updateShuffleIndicator(activity.getPlaylistMode());
	    			activity.updateRepeatIndicator(activity.getRepeatMode());

	     			if (loadedCurrentPlaylist) {
	     				activity.audioService.setPlaylist(activity.playlist);
	     				activity.audioService.syncPlaylist();
	     			}
     			}

				activity.hideProgress();
    		} else if ("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
    		} else if ("com.torvevio.morocco16.Audio68325.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
    			// Only an ERROR_EXPANDING status is acted on, by hiding the spinner; other
    			// statuses are ignored. A status text that is not a PlaylistStatus name makes
    			// valueOf throw.
    			String StatusString = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS");
    			
    			if (StatusString != null) {
	    			PlaylistStatus Status = PlaylistStatus.valueOf(StatusString);
	 
	    			switch (Status) {
	    				case ERROR_EXPANDING:
                			activity.hideProgress();
	    					break;
	    				default:
	    					break;
	    			}
    			}
    		}
		}
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver 
	{	
		final Audio68325 activity;
		
		public SetRingtoneReceiver(Audio68325 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if ("com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.torvevio.morocco16.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

}
