/*
 * Runs a list screen for one fixed playlist of tracks and drives playback, downloads, ringtone
 * setting and track-info dialogs from it. The playlist comes either straight from resource arrays
 * in onCreate, or, when it has expandable tracks, from Audio68327_PlaylistManager through LOAD,
 * EXPAND and SAVE intents whose results come back as broadcasts. onStart binds AudioService and
 * AudioCacheService and registers four receivers; onStop undoes each of these, so the two must
 * stay paired. Most actions first check playlist, audioService and audioCacheService for null and
 * then fall back to a toast, a start-service intent or nothing. Shuffle and repeat modes live in a
 * named preferences file and are copied to both the local and the service playlists.
 */
package com.torvevio.morocco16;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

/**
 * Handles its own control clicks through onClick; list rows map to playlist indexes as listOffset
 * plus row position.
 */
public class Audio68327
  extends SherlockListActivity
  implements View.OnClickListener
{
  static boolean debugEnabled = true;
  /**
   * Static and shared by every instance; onCreate asks it whether the action bar home icon acts as
   * up.
   */
  private static HomeAsUpDecider homeAsUpDecider = new HomeAsUpDecider();
  /**
   * Like the other three receivers, registered in onStart only while null and unregistered and
   * nulled in onStop, so each registration is matched by exactly one unregistration.
   */
  private Audio68327_PlaylistManagerReceiver playlistManagerReceiver;
  private android.os.AsyncTask playlistLoadTask;
  /**
   * Inflated when dialog 2 is created; onPrepareDialog fills its rows and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Restored from the "TrackInfoScrollY" bundle key and written back there only while the info
   * dialog is showing.
   */
  int trackInfoScrollY;
  /**
   * These six strings survive recreation through bundle keys; a null or empty value hides that
   * field's heading, line and text in dialog 2.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info dialog 3 is loading; while non-null it is saved as "GettingTrackInfo", so
   * a recreated activity treats track info as active.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Whichever loader onPrepareDialog started; onDestroy cancels it with interrupt and drops it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * When true the playlist goes through the manager service: loaded in onCreate, saved in onStop
   * and reloaded or re-expanded in onRestart.
   */
  private boolean playlistIsExpandable;
  /**
   * Set false in onCreate; when set, bindPlaylistAdapter may restart playback at track 0 once both
   * playlist and service are present.
   */
  boolean pendingPlaybackSync;
  private boolean retainingInstance;
  /**
   * ListView state read in onRestoreInstanceState and applied once in onResume, then cleared so it
   * is not applied again.
   */
  private Parcelable listState;
  /**
   * Null until onCreateOptionsMenu runs, and kept null when the refresh entry is removed from the
   * menu.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh entry stays in the options menu; it follows playlistIsExpandable
   * on a fresh start and comes from the bundle otherwise.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Added to every row position, in row clicks and both context-menu methods, to form a playlist
   * index.
   */
  private int listOffset;
  Playlist playlist;
  AudioCache cache;
  /**
   * The view fields below are looked up lazily with findViewById and cached; seekBar and
   * trackTitleView are dropped in onStop so they are found again after a restart.
   */
  SeekBar seekBar;
  TextView timeCurrent;
  private TextView timeTotal;
  private TextView trackTitleView;
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text given to setTrackTitle; saved as "StatusText" and shown again in onCreate after
   * recreation.
   */
  String statusText;
  AudioService audioService;
  private Audio68327_AudioServiceReceiver audioServiceReceiver;
  boolean cacheServiceBound;
  AudioCacheService audioCacheService;
  private Audio68327_SetRingtoneReceiver setRingtoneReceiver;
  private Audio68327_AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * -1 means the theme has not been read yet; onCreate fills it once.
   */
  int actionBarTheme = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused for every status message, so quick repeated toggles replace its text rather
   * than stacking new toasts.
   */
  private Toast statusToast = null;
  /**
   * serviceBindRequested is set before each bindService call so onStart and playTrack do not bind
   * the player twice; onStop clears both flags after unbinding.
   */
  boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These five flags are all true; they gate the context-menu entries, the matching handlers in
   * onContextItemSelected and the share action provider.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  boolean blinkVisible = false;
  /**
   * Posts the fallback info runnables from onPrepareDialog onto the main thread.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  private ServiceConnection playerConnection = new Audio68327_ServiceConnection(this);
  private ServiceConnection cacheConnection = new Audio68327_CacheServiceConnection(this);
  BlinkTimer timeBlink = new BlinkTimer(new Audio68327_BlinkTask(this));
  /**
   * Posted on the seek bar with a 1000 ms delay by refreshPlaybackUi while the service is playing.
   */
  Runnable seekUpdater = new Audio68327_SeekBarUpdater(this);
  
  /**
   * Builds "title (artist, album, year)", skipping empty parts and their commas; for example title
   * "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". A remote item gets its uri
   * added after a space. An untitled item uses its uri alone, or "" without one. A null item gives
   * "". Every result is wrapped in the listening_to string.
   */
  private String getTrackDescription(AudioItem paramAudioItem)
  {
    String description;
    if (paramAudioItem != null)
    {
      description = paramAudioItem.getTitle();
      if ((description != null) && (description.length() > 0))
      {
        String artist = paramAudioItem.getArtist();
        String album = paramAudioItem.getAlbum();
        String year = paramAudioItem.getYear();
        int hasArtist;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = 1;
        } else {
          hasArtist = 0;
        }
        int hasAlbum;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = 1;
        } else {
          hasAlbum = 0;
        }
        int hasYear;
        if ((year != null) && (year.length() > 0)) {
          hasYear = 1;
        } else {
          hasYear = 0;
        }
        // With none of the three details set, the description stays the bare title with no
        // parentheses.
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
        {
          String details = description + " (";
          if (hasArtist != 0)
          {
            details = details + artist;
            if (hasAlbum != 0) {
              details = details + ", " + album;
            }
            if (hasYear != 0) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum != 0)
          {
            details = details + album;
            if (hasYear != 0) {
              details = details + ", " + year;
            }
          }
          else if (hasYear != 0)
          {
            details = details + year;
          }
          description = details + ")";
        }
        // Only titled items reach this step, so an untitled remote item never gets its uri twice.
        if (paramAudioItem.isRemote())
        {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + paramAudioItem.getUri();
        }
      }
      else
      {
        String uri = paramAudioItem.getUri();
        if ((uri != null) && (uri.length() > 0)) {
          description = paramAudioItem.getUri();
        } else {
          description = "";
        }
      }
    }
    else
    {
      description = "";
    }
    // An empty description is still wrapped, so callers compare against the wrapped form rather
    // than "".
    return getString(R.string.listening_to, description);
  }
  
  /**
   * soundType is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, matching
   * getSoundTypeName, which throws for any other value. Checks run in order: storage, playlist,
   * item, live stream, cellular. The first one that fails shows a toast and nothing is started.
   */
  private void setAsSound(int itemIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        // An out-of-range index yields null and leads to the "could not get selected item" toast
        // instead of an exception.
        if (this.playlist.isValidIndex(itemIndex)) {
          localAudioItem = this.playlist.getItem(itemIndex);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.getKind().isStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if ((!isCellularPhone()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The service gets the item, the playlist folder and the sound type; onStart registers
            // setRingtoneReceiver for its RINGTONE_SET and ERROR actions.
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
            localIntent.putExtra("com.torvevio.morocco16.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(localIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * maxAgeMillisecs is the maximum accepted age of the saved playlist in milliseconds. Callers pass
   * 86400000 (24 h) or 0.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    // The manager service reads the named playlist file; onStart registers playlistManagerReceiver
    // for its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions.
    Intent localIntent = new Intent("com.torvevio.morocco16.Audio68327.PlaylistManager.action.LOAD", null, this, Audio68327_PlaylistManager.class);
    localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", "Audio68327_playlist.json");
    localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(localIntent);
  }
  
  /**
   * Creates the adapter on the first call and otherwise swaps the current playlist into the
   * existing one. It then restores the scroll position saved by saveListPosition and settles any
   * pending playback sync. A null list view does nothing at all.
   */
  void bindPlaylistAdapter(ListView paramListView)
  {
    if (paramListView != null)
    {
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio68327));
        // The new adapter gets the cache service at once so rows can draw their cache marks.
        refreshCache();
      }
      else
      {
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)getListAdapter();
        if (localPlaylistAdapter != null) {
          localPlaylistAdapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        // First visible row and its pixel offset; with no saved values the list sits at the top,
        // row 0 offset 0.
        int listIndex = localSharedPreferences.getInt("listIndex", 0);
        int listTop = localSharedPreferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(listIndex, listTop);
      }
      if ((this.pendingPlaybackSync) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Example: service paused on this same playlist means no restart; paused on another
        // playlist, or playing anything, calls playTrack(0).
        if ((this.audioService.isPlaying()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
        // Cleared only inside this branch, so a sync waits until playlist and service are both
        // present.
        this.pendingPlaybackSync = false;
      }
    }
  }
  
  /**
   * Any mode other than SHUFFLE, including one added later, shows the off icon.
   */
  private void updateShuffleIndicator(PlaylistMode paramPlaylistMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView != null) {
      switch (paramPlaylistMode)
      {
      case SEQUENTIAL: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      case SHUFFLE: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      }
    }
  }
  
  /**
   * Applies the mode to the local playlist and to the service's playlist, shuffling each when the
   * mode is SHUFFLE. It then updates the icon, stores the mode name for getPlaylistMode and shows
   * the optional message.
   */
  private void setShuffleMode(PlaylistMode paramPlaylistMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.setPlaylistMode(paramPlaylistMode);
      if (paramPlaylistMode == PlaylistMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null)
    {
      localPlaylist.setPlaylistMode(paramPlaylistMode);
      // A service playlist with the same items as this.playlist is not shuffled a second time.
      if ((paramPlaylistMode == PlaylistMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameItems(this.playlist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramPlaylistMode);
    // Same preferences file and key that getPlaylistMode reads, so the choice outlives the
    // activity.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlaylistMode.name());
        localEditor.commit();
      }
    }
    // Menu callers pass null and get no toast; indicator taps pass a message.
    if ((message != null) && (message.length() > 0)) {
      showStatusToast(message);
    }
  }
  
  /**
   * Each of the three repeat modes has its own icon; anything else shows the off icon.
   */
  private void updateRepeatIndicator(RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      }
    }
  }
  
  /**
   * Sets the mode on the service and the local playlist, updates the icon and stores the name
   * under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(RepeatMode paramRepeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.setRepeatMode(paramRepeatMode);
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showStatusToast(message);
    }
  }
  
  /**
   * Empty or null messages are ignored.
   */
  private void showStatusToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.statusToast == null) {
        // Created once with empty text; later calls only change the text and show it again.
        this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.statusToast != null)
      {
        this.statusToast.setText(message);
        this.statusToast.show();
      }
    }
  }
  
  /**
   * Exactly one of play and pause is visible, the other GONE. Pause shows only when
   * playback is active and the service holds this activity's playlist.
   */
  void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  // True when the cache service holds a downloaded file for the given uri.
  boolean isCached(String uri)
  {
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.audioCacheService.getFilePath(uri)).exists());
  }
  
  // Hands the cache service to the list adapter and redraws the rows' cache marks.
  void refreshCache()
  {
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)getListAdapter();
    if (localPlaylistAdapter != null)
    {
      localPlaylistAdapter.cache = this.audioCacheService;
      localPlaylistAdapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Sets the current index on the local playlist first. Then, when the adapter has an item there
   * and the service is present, it hands the playlist over, turns off auto-resume and sends a play
   * intent with the index. An unbound service is bound with that same intent; a bound one gets the
   * UI refreshed right away.
   */
  void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    if ((getListAdapter().getItem(trackIndex) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.syncPlaylist();
      this.audioService.setAutoResume(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", trackIndex);
      startService(localIntent);
      // Dropping the cached view makes the next refreshPlaybackUi set the title from the service's
      // now-playing text.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(localIntent, this.playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  
  // Hands the given playlist to the audio service, keeping the service's current track selected.
  void applyPlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.ensureInitialized();
        // When the service already holds this.playlist, no index search runs and only the player
        // state is copied.
        if (!localPlaylist.equals(this.playlist))
        {
          // A service playlist that is a different playlist leaves the service untouched; nothing
          // is handed over.
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          int trackIndex = localPlaylist.getCurrentIndex();
          // Example: the service says index 3 but its item 3 is not the current item, so the new
          // playlist is searched by item and then by uri; a miss gives -1 and leaves the new
          // playlist's index as it was.
          if ((trackIndex == -1) || (!AudioItem.isSameItem(localPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              trackIndex = paramPlaylist.indexOf(localAudioItem);
              if (trackIndex == -1) {
                trackIndex = paramPlaylist.indexOfUri(localAudioItem.getUri());
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          if (paramPlaylist.isValidIndex(trackIndex)) {
            paramPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The player state is copied whenever the service already had a playlist, even one equal
        // to this.playlist.
        paramPlaylist.setPlayerState(this.audioService.getPlayerState());
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.syncPlaylist();
    }
  }
  
  /**
   * The view is found once and cached; a missing view is silently skipped.
   */
  private void setTotalTime(String time)
  {
    if (this.timeTotal == null) {
      this.timeTotal = ((TextView)findViewById(R.id.time_total));
    }
    if (this.timeTotal != null) {
      this.timeTotal.setText(time);
    }
  }
  
  private String getSoundTypeName(int soundType)
  {
    String name;
    switch (soundType)
    {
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
      // Only these three types are valid; they come from the sound-type arguments in
      // onContextItemSelected.
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }
  
  void setCurrentTime(String time)
  {
    if (this.timeCurrent == null) {
      this.timeCurrent = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrent != null) {
      this.timeCurrent.setText(time);
    }
  }
  
  /**
   * Also stores the text in statusText so onSaveInstanceState can keep it.
   */
  final void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  /**
   * Builds a playlist with the same name and the current modes but no tracks and publishes it
   * through the manager's static setter. It then asks the manager to expand it from the four
   * resource arrays and save the result, and shows the refresh spinner. If the builder returns
   * null, a toast is shown and the adapter is rebound to the playlist as it is.
   */
  final void expandPlaylist()
  {
    Intent localIntent = new Intent("com.torvevio.morocco16.Audio68327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68327_PlaylistManager.class);
    Playlist localPlaylist = new PlaylistExpander(this).setName("Audio68327/playlist_488163_503402_68327").setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
    if (localPlaylist != null)
    {
      // The playlist object reaches the service through this static setter, not through the intent
      // extras.
      Audio68327_PlaylistManager.setCurrentPlaylist(localPlaylist);
      localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68327_track_files);
      localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68327_track_titles);
      localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68327_track_descriptions);
      localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68327_track_types);
      localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", "Audio68327_playlist.json");
      localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(localIntent);
      showRefreshProgress();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      bindPlaylistAdapter(getListView());
    }
  }
  
  /**
   * The stored name wins, with OFF when none is stored. Enum.valueOf never returns null, so the
   * fallback chain runs only when no preferences object is returned; an unknown stored name makes
   * valueOf throw.
   */
  final RepeatMode getRepeatMode()
  {
    RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null) {
      localRepeatMode = RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null) {
      if (this.playlist != null) {
        localRepeatMode = this.playlist.getRepeatMode();
      } else if (this.audioService != null) {
        localRepeatMode = this.audioService.getRepeatMode();
      } else {
        localRepeatMode = RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }
  
  /**
   * Same lookup as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
   * valueOf throw.
   */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode localPlaylistMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity", MODE_PRIVATE);
    if (localSharedPreferences != null) {
      localPlaylistMode = PlaylistMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }
    if (localPlaylistMode == null) {
      if (this.playlist != null) {
        localPlaylistMode = this.playlist.getPlaylistMode();
      } else if (this.audioService != null) {
        localPlaylistMode = this.audioService.getPlaylistMode();
      } else {
        localPlaylistMode = PlaylistMode.SEQUENTIAL;
      }
    }
    return localPlaylistMode;
  }
  
  /**
   * Example: first visible row 5 scrolled 12 px off the top gives getTop -12, and
   * bindPlaylistAdapter restores it with setSelectionFromTop(5, -12). An empty list saves offset
   * 0.
   */
  private void saveListPosition()
  {
    int listIndex = getListView().getFirstVisiblePosition();
    View localView = getListView().getChildAt(0);
    int listTop = localView == null ? 0 : localView.getTop();
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putInt("listIndex", listIndex);
        localEditor.putInt("listTop", listTop);
        if (this.playlist != null)
        {
          // Player state and current index are stored only when a playlist exists.
          localEditor.putString("playerState", this.playlist.getPlayerState().name());
          localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        localEditor.commit();
      }
    }
  }
  
  /**
   * True only when the service holds a playlist that isSamePlaylist considers this one; play,
   * prev, next and the pause button depend on it.
   */
  final boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * After stopping, the current time is made visible whatever blink phase it was in.
   */
  void stopBlinking()
  {
    if ((this.timeBlink != null) && (this.timeCurrent != null))
    {
      this.timeBlink.stop();
      this.timeCurrent.setVisibility(View.VISIBLE);
    }
  }
  
  private boolean isCellularPhone()
  {
    // PHONE_TYPE_NONE means the device has no telephony radio.
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager is treated as a phone.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * The text is chosen in order: the service's now-playing text, unless it is the no_track
   * placeholder, plus the remote uri; otherwise the local current item's description; otherwise
   * listening_to with the fallback name. Example: a remote current item with empty now-playing
   * text shares just its uri.
   */
  private Intent buildShareIntent()
  {
    String text = "";
    if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
    {
      String nowPlaying = this.audioService.getNowPlayingText();
      if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
        text = getString(R.string.listening_to, nowPlaying);
      }
      AudioItem localAudioItem = this.audioService.getCurrentItem();
      if ((localAudioItem != null) && (localAudioItem.isRemote()))
      {
        if (text.length() > 0) {
          text = text + " ";
        }
        text = text + localAudioItem.getUri();
      }
    }
    else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
    {
      text = getTrackDescription(this.playlist.getCurrentItem());
    }
    // The empty-text fallback covers both a missing service track and an empty now-playing text.
    String shareText = text.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getFallbackName(this, this.actionBarTheme)) : text;
    Intent localIntent = new Intent("android.intent.action.SEND");
    localIntent.setType("text/plain");
    localIntent.putExtra("android.intent.extra.TEXT", shareText);
    return localIntent;
  }
  
  /**
   * If the refresh menu item does not exist yet, the request is remembered in startProgressWhenReady.
   * onCreateOptionsMenu then shows the spinner once the item is created.
   */
  private void showRefreshProgress()
  {
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }
  
  /**
   * Sets the bar to 0 and the time label to "0:00" together so they agree.
   */
  void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Also clears any pending request, so a later onCreateOptionsMenu does not bring the spinner
   * back.
   */
  final void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Always looks the seek bar up again, since onStop drops it. The bar is enabled only while the
   * service holds this playlist. With a current track it takes max, progress and both time labels
   * from the service, treating -1 as unknown and showing "0:00". A new change listener is attached
   * on every call.
   */
  final void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasCurrentTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is set only when the cached view was dropped, as playTrack and onStop do, so
          // a fresh title is pulled after a track change or restart.
          if (this.trackTitleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying()) {
            // The updater is scheduled only while playing; a paused track keeps its static
            // position.
            this.seekBar.postDelayed(this.seekUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new Audio68327_SeekBarListener(this));
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * Publishes the playlist through the manager's static setter before the SAVE intent, since only
   * the file name goes in the extras.
   */
  final void savePlaylist()
  {
    Intent localIntent = new Intent("com.torvevio.morocco16.Audio68327.PlaylistManager.action.SAVE", null, this, Audio68327_PlaylistManager.class);
    localIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", "Audio68327_playlist.json");
    Audio68327_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  void startBlinking()
  {
    if (this.timeBlink != null) {
      this.timeBlink.start();
    }
  }
  
  /**
   * Both icons follow the stored preferences rather than the playlist objects.
   */
  void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    // The tracker is told before the default handling finishes the activity.
    ActivityLifecycleTracker.onBackPressed(this);
    super.onBackPressed();
  }
  
  /**
   * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
   * Pause and stop go straight to the service. Prev and next go to the service when it holds this
   * playlist; otherwise they only move the local cursor and redraw the rows, or show a toast when
   * there is no playlist. The two indicator boxes toggle shuffle and cycle repeat.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int viewId = paramView.getId();
      if (viewId == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.syncPlaylist();
          Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          localIntent.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          // A player type of 0 is sent here, the same value onStart uses when binding.
          localIntent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);
          startService(localIntent);
        }
      }
      else if (viewId == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.moveToPrevious();
          BaseAdapter localBaseAdapter1 = (BaseAdapter)getListAdapter();
          if (localBaseAdapter1 != null) {
            localBaseAdapter1.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(AdvanceMode.MANUAL);
          BaseAdapter localBaseAdapter2 = (BaseAdapter)getListAdapter();
          if (localBaseAdapter2 != null) {
            localBaseAdapter2.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle_box)
      {
        // Toggles on the stored mode, not on the playlist's own mode.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat_box)
      {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
        // step.
        RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode)
        {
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
  
  /**
   * The menu item id is the row position set in onCreateContextMenu and the group id picks the
   * action. For example row 4 in group 19 deletes the cached file of item listOffset + 4. Groups 1
   * to 4, 6 and 11 to 19 are handled here; every other group, and an id of -1, goes to super.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem paramMenuItem)
  {
    int itemId = paramMenuItem.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      int itemIndex = this.listOffset + itemId;
      switch (paramMenuItem.getGroupId())
      {
      case 1: 
        // Each flag is checked again here as well as when the menu is built.
        if (this.ringtoneEnabled) {
          setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: 
        if (this.notificationEnabled) {
          setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: 
        if (this.alarmEnabled) {
          setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 4: 
        if (this.shareMenuEnabled)
        {
          Intent localIntent1;
          if (this.playlist != null)
          {
            AudioItem localAudioItem1 = this.playlist.getItem(itemIndex);
            if (localAudioItem1 != null)
            {
              String description = getTrackDescription(localAudioItem1);
              String shareText = description.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getFallbackName(this, this.actionBarTheme)) : description;
              localIntent1 = new Intent("android.intent.action.SEND");
              localIntent1.setType("text/plain");
              localIntent1.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              localIntent1 = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            localIntent1 = null;
          }
          if (localIntent1 != null) {
            startActivity(localIntent1);
          }
        }
        break;
      case 6: 
        if (this.playlist != null)
        {
          AudioItem localAudioItem2 = this.playlist.getItem(itemIndex);
          if (localAudioItem2 != null)
          {
            this.pendingTrackInfoItem = localAudioItem2;
            // Dialog 3 is the progress dialog; onPrepareDialog starts the loader for this item.
            showDialog(3);
          }
        }
        break;
      case 11: 
        if (this.playlist != null)
        {
          AudioItem localAudioItem3 = this.playlist.getItem(itemIndex);
          if ((localAudioItem3 != null) && (localAudioItem3.isDownloadable()) && (!localAudioItem3.getKind().isStream()))
          {
            // A bound cache service downloads directly; otherwise an intent carries the uri and
            // the autoplay flag, which is true here. Group 12 is the same path with the flag
            // false.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(localAudioItem3.getUri(), false, true);
              // The break skips the fallback intent once the bound service has the request.
              break;
            }
            Intent localIntent2 = new Intent("com.torvevio.morocco16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent2.putExtra("com.torvevio.morocco16.extra.FROM_URI", localAudioItem3.getUri());
            localIntent2.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", true);
            startService(localIntent2);
          }
        }
        break;
      case 12: 
        if (this.playlist != null)
        {
          AudioItem localAudioItem4 = this.playlist.getItem(itemIndex);
          if ((localAudioItem4 != null) && (localAudioItem4.isDownloadable()) && (!localAudioItem4.getKind().isStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(localAudioItem4.getUri(), false, false);
              break;
            }
            Intent localIntent3 = new Intent("com.torvevio.morocco16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent3.putExtra("com.torvevio.morocco16.extra.FROM_URI", localAudioItem4.getUri());
            localIntent3.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", false);
            startService(localIntent3);
          }
        }
        break;
      case 13: 
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem localAudioItem5 = this.playlist.getItem(itemIndex);
          if (localAudioItem5 != null) {
            this.audioCacheService.cancelDownload(localAudioItem5.getUri());
          }
        }
        break;
      case 14: 
        // Groups 14 and 15 both play the track; only their menu labels differ.
        playTrack(itemIndex);
        break;
      case 15: 
        playTrack(itemIndex);
        break;
      case 16: 
        // Pause acts only on the service's current item of this playlist; any other row does
        // nothing.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
        {
          this.audioService.syncPlaylist();
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
        {
          this.audioService.syncPlaylist();
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Restart on the current track seeks to 0 and resets its saved cache progress. On any other
      // track it only resets saved progress, and only when the cache service is bound. The rows
      // redraw only when something changed.
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          int listChanged;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex)))
          {
            this.audioService.syncPlaylist();
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getItemUri(itemIndex), 0);
            }
            listChanged = 1;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getItemUri(itemIndex), 0);
            listChanged = 1;
          }
          else
          {
            listChanged = 0;
          }
          if (listChanged != 0)
          {
            BaseAdapter localBaseAdapter = (BaseAdapter)getListAdapter();
            if (localBaseAdapter != null) {
              localBaseAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (this.playlist != null)
        {
          AudioItem localAudioItem6 = this.playlist.getItem(itemIndex);
          if (localAudioItem6 != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteDownload(localAudioItem6.getUri());
              // The break skips the fallback DELETE intent once the bound service has handled it.
              break;
            }
            Intent localIntent4 = new Intent("com.torvevio.morocco16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent4.putExtra("com.torvevio.morocco16.extra.FROM_URI", localAudioItem6.getUri());
            startService(localIntent4);
          }
        }
        break;
      default: 
        return super.onContextItemSelected(paramMenuItem);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(paramMenuItem);
    }
    return handled;
  }
  
  /**
   * Inflates the controls stub and wires click listeners, the action bar and the background. It
   * restores dialog and spinner state from the bundle, then gets the playlist. While the manager
   * is neither loading nor expanding, an expandable playlist is loaded through the manager and a
   * plain one is built at once and bound; while the manager is busy, only the flags and the
   * spinner are restored.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.audio_list);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      localViewStub.setInflatedId(View.NO_ID);
      View localView = localViewStub.inflate();
      if (localView == null)
      {
        // A failed inflate hides the stub instead of leaving an empty space.
        localViewStub.setVisibility(View.GONE);
      }
      else
      {
        TextView localTextView = (TextView)localView.findViewById(R.id.track_title);
        if (localTextView != null) {
          try
          {
            // parseColor throws IllegalArgumentException on a bad string; the catch leaves the
            // text at its default color.
            localTextView.setTextColor(Color.parseColor("#bebebe"));
          }
          catch (IllegalArgumentException localIllegalArgumentException) {}
        }
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    View localView1 = findViewById(R.id.indicator_shuffle_box);
    if (localView1 != null) {
      localView1.setOnClickListener(this);
    }
    View localView2 = findViewById(R.id.indicator_repeat_box);
    if (localView2 != null) {
      localView2.setOnClickListener(this);
    }
    // The theme is read only once per instance, since -1 marks it unread.
    if (this.actionBarTheme == -1) {
      this.actionBarTheme = ActionBarHelper.getThemeStyle(this);
    }
    ActionBar localActionBar = getSupportActionBar();
    if (localActionBar != null)
    {
      ActionBarHelper.configureActionBar(localActionBar, false, homeAsUpDecider.shouldUseHomeAsUp(this, "classic"));
      ActionBarHelper.applyActionBarStyle(this, localActionBar, this.actionBarTheme);
    }
    ListView localListView = getListView();
    registerForContextMenu(localListView);
    this.backgroundImage = ((ImageView)findViewById(R.id.background_image));
    if (this.backgroundImage != null) {
      ImageLoader.loadBackground(this.backgroundImage, getResources(), R.drawable.audio68327_background_image);
    }
    View localView3 = findViewById(R.id.background_frosting);
    if (localView3 != null) {
      localView3.setBackgroundColor(2134061875);
    }
    boolean trackInfoActive;
    if (paramBundle != null)
    {
      this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.pendingTrackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // Track info counts as active when a load was pending or the dialog was showing.
      trackInfoActive = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }
    this.pendingPlaybackSync = false;
    // No new load starts while the manager is still busy with one; its result arrives through the
    // receiver instead.
    if (!Audio68327_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio68327_track_types, R.array.Audio68327_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        // A recreation with track info showing or loading passes 0 instead of 86400000.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoActive) ? 86400000L : 0L);
      }
      else
      {
        // A playlist with no expandable tracks is built here at once from the four arrays, with
        // the stored modes.
        this.playlist = new PlaylistExpander(this).setName("Audio68327/playlist_488163_503402_68327").setTracks(this, R.array.Audio68327_track_files, R.array.Audio68327_track_titles, R.array.Audio68327_track_descriptions, R.array.Audio68327_track_types).setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
        bindPlaylistAdapter(localListView);
      }
    }
    else
    {
      if (paramBundle == null)
      {
        // On a start without a bundle these flags are recomputed; with a bundle they came from the
        // saved state above.
        this.playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio68327_track_types, R.array.Audio68327_track_files);
        this.needRefreshAction = this.playlistIsExpandable;
      }
      if (Audio68327_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityLifecycleTracker.onCreate(this);
    ActivityBootstrap.initialize(this);
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
  }
  
  /**
   * Offers entries for the row's playlist item: track info, sound types, share, cache actions and
   * playback. Each entry's id is the row position, not the playlist index, so
   * onContextItemSelected adds listOffset again. A row whose index is not valid gets no entries.
   */
  @Override
  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
  {
    super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
    AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)paramContextMenuInfo;
    int itemIndex = localAdapterContextMenuInfo.position + this.listOffset;
    if ((this.playlist != null) && (this.playlist.isValidIndex(itemIndex)))
    {
      AudioItem localAudioItem = this.playlist.getItem(itemIndex);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.getTitle());
        // Track info is offered only for a non-null item.
        paramContextMenu.add(6, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is hidden on devices without a phone, matching the check in setAsSound.
      if ((this.ringtoneEnabled) && (isCellularPhone())) {
        paramContextMenu.add(1, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        paramContextMenu.add(2, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        paramContextMenu.add(3, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        paramContextMenu.add(4, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
      }
      // An http file is offered for download, or for cancel while it downloads, or for delete
      // once cached.
      if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.getKind().isStream()) && (this.audioCacheService != null))
      {
        if (this.audioCacheService.hasFile(localAudioItem.getUri()))
        {
          paramContextMenu.add(19, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_delete);
        }
        else if (this.audioCacheService.getStatus(localAudioItem.getUri()) == CacheItemState.DOWNLOADING)
        {
          paramContextMenu.add(13, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_cache_cancel);
        }
        else
        {
          paramContextMenu.add(11, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_download_and_listen);
          paramContextMenu.add(12, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_cache_download);
        }
      }
      // The service's current track of this playlist can be paused while it plays, and stopped or
      // restarted while it plays or is paused. Any other track is played: from the device (play)
      // or over the network (listen).
      boolean isCurrentTrack = (this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex));
      if ((isCurrentTrack) && (this.audioService.isPlaying()))
      {
        paramContextMenu.add(16, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_pause);
      }
      else if (localAudioItem != null)
      {
        boolean onDevice = (localAudioItem.getKind().isLocal()) || (isCached(localAudioItem.getUri()));
        // Local or cached tracks get "play" under group 14, others "listen" under group 15.
        paramContextMenu.add(onDevice ? 14 : 15, localAdapterContextMenuInfo.position, 0, onDevice ? R.string.audio_context_menu_play : R.string.audio_context_menu_listen);
      }
      if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
      {
        paramContextMenu.add(17, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_stop);
        paramContextMenu.add(18, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_restart);
      }
    }
  }
  
  /**
   * Id 0 is the about dialog, 2 the track-info dialog and 3 the indeterminate progress dialog
   * shown while info loads. Managed dialogs are created once, and onPrepareDialog runs each time
   * one is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog localDialog;
    switch (id)
    {
    case 0: 
      localDialog = AboutDialogHelper.createAboutDialog(this);
      break;
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
      // its children.
      localDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new Audio68327_DialogClickListener(this)).setOnCancelListener(new Audio68327_DialogCancelListener(this)).create();
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new InfoProgressCancelListener(this));
      break;
    default: 
      localDialog = super.onCreateDialog(id);
      break;
    }
    return localDialog;
  }
  
  /**
   * The share provider gets an intent built now, so it reflects the playback state at menu
   * creation. The default menu is inflated after the list menu. The refresh entry stays only when
   * needRefreshAction is set, and a spinner request made before the menu existed is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getSupportMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareActionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        ShareActionProvider localShareActionProvider = (ShareActionProvider)localMenuItem.getActionProvider();
        if (localShareActionProvider != null)
        {
          localShareActionProvider.setShareHistoryFileName("share_history.xml");
          localShareActionProvider.setShareIntent(buildShareIntent());
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    localMenuInflater.inflate(R.menu.default_options_menu, paramMenu);
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(paramMenu);
  }
  
  @Override
  protected void onDestroy()
  {
    // Any running info loader is cancelled with interrupt, and the service reference and
    // background drawables are dropped.
    ActivityLifecycleTracker.onDestroy(this);
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    if (this.backgroundImage != null)
    {
      this.backgroundImage.setImageDrawable(null);
      // Both the image and the background drawable are cleared.
      this.backgroundImage.setBackgroundDrawable(null);
      this.backgroundImage = null;
    }
  }
  
  @Override
  protected void onListItemClick(ListView paramListView, View paramView, int position, long id)
  {
    int trackIndex = this.listOffset + position;
    // A negative index is skipped but the click still goes to super.
    if (trackIndex >= 0) {
      playTrack(trackIndex);
    }
    super.onListItemClick(paramListView, paramView, position, id);
  }
  
  /**
   * Stop, refresh and share are always handled. Repeat entries are handled only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      handled = true;
      break;
    case R.id.share: 
      startActivity(buildShareIntent());
      handled = true;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(PlaylistMode.SHUFFLE, null);
      // The shuffle entries report false, so the closing expression still offers them to
      // ActionBarHelper and super.
      handled = false;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    // Short-circuits: ActionBarHelper sees only items the switch left unhandled, and super only
    // items neither handled.
    return (handled) || (ActionBarHelper.handleOptionsItem(this, paramMenuItem)) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  @Override
  protected void onPause()
  {
    ActivityLifecycleTracker.onPause(this);
    super.onPause();
    // The scroll position is saved on every pause so bindPlaylistAdapter can restore it.
    saveListPosition();
    this.retainingInstance = false;
  }
  
  /**
   * Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each optional field
   * shows its heading, divider line and text together, or hides all three. The title is always
   * shown, with a fallback string when empty. Dialog 3 starts the info loader that fits the
   * pending item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog paramDialog)
  {
    super.onPrepareDialog(id, paramDialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            localTextView1.setText(this.trackInfoTitle);
          } else {
            localTextView1.setText(getString(R.string.track_has_no_title));
          }
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(View.VISIBLE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.VISIBLE);
          }
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(View.GONE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.GONE);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(View.GONE);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(View.VISIBLE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.VISIBLE);
          }
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(View.GONE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.GONE);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(View.GONE);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(View.VISIBLE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.VISIBLE);
          }
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(View.GONE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.GONE);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(View.GONE);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null) {
            localView9.setVisibility(View.VISIBLE);
          }
          if (localView10 != null) {
            localView10.setVisibility(View.VISIBLE);
          }
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(View.VISIBLE);
            ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // Posted instead of run now, so it runs on a later turn of the main thread after
              // onPrepareDialog returns.
              localScrollView.post(new Audio68327_ScrollRunnable(this, localScrollView));
            }
          }
        }
        else
        {
          if (localView9 != null) {
            localView9.setVisibility(View.GONE);
          }
          if (localView10 != null) {
            localView10.setVisibility(View.GONE);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      AudioItem localAudioItem = this.pendingTrackInfoItem;
      if (localAudioItem != null)
      {
        // Streams use LiveStreamLoader on the uri, assets use MetadataLoadTask on an asset
        // descriptor, and other items use LocalTrackInfoTask on the uri.
        if (localAudioItem.getKind().isStream())
        {
          this.pendingTrackInfoItem = localAudioItem;
          Audio68327_MetadataCallback localAudio68327_MetadataCallback = new Audio68327_MetadataCallback(this, localAudioItem);
          LiveStreamLoader localLiveStreamLoader = new LiveStreamLoader(localAudio68327_MetadataCallback);
          this.trackInfoTask = localLiveStreamLoader;
          localLiveStreamLoader.execute(new String[] { localAudioItem.getUri() });
        }
        else
        {
          this.pendingTrackInfoItem = localAudioItem;
          Audio68327_InfoCallback localAudio68327_InfoCallback = new Audio68327_InfoCallback(this, localAudioItem);
          if (localAudioItem.isAsset())
          {
            MetadataLoadTask localMetadataLoadTask = new MetadataLoadTask(localAudio68327_InfoCallback);
            this.trackInfoTask = localMetadataLoadTask;
            try
            {
              String trackUri = localAudioItem.getUri();
              String folder = this.playlist != null ? this.playlist.getFolder() : "";
              // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
              // folder uses the uri alone.
              String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + trackUri : trackUri;
              localMetadataLoadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException localIOException)
            {
              // If the asset cannot be opened, the task and pending item are cleared and a
              // show-info runnable for the item is posted instead.
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;
              if (this.mainHandler != null) {
                this.mainHandler.post(new Audio68327_ShowInfoTask(this, localAudioItem));
              }
            }
          }
          else
          {
            LocalTrackInfoTask localLocalTrackInfoTask = new LocalTrackInfoTask(localAudio68327_InfoCallback);
            this.trackInfoTask = localLocalTrackInfoTask;
            localLocalTrackInfoTask.execute(new String[] { localAudioItem.getUri() });
          }
        }
      }
      else if (this.mainHandler != null)
      {
        // With no pending item, an info-unavailable runnable is posted.
        this.mainHandler.post(new Audio68327_InfoUnavailableTask(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the stored modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        RepeatMode localRepeatMode = getRepeatMode();
        int checkedItemId;
        switch (localRepeatMode)
        {
        case OFF: 
          checkedItemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          checkedItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedItemId = R.id.repeat_mode_all;
          break;
        default: 
          checkedItemId = R.id.repeat_mode_off;
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(checkedItemId);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists refresh here: EXPANDED re-expands, SAVED reloads with the 86400000
    // limit, and any other status does nothing.
    if (this.playlistIsExpandable)
    {
      ActivityLifecycleTracker.onRestart();
      PlaylistStatus localPlaylistStatus = Audio68327_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
    this.listState = paramBundle.getParcelable("listState");
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // The saved list state is applied once here and then cleared.
    if (this.listState != null)
    {
      getListView().onRestoreInstanceState(this.listState);
      this.listState = null;
    }
    ActivityLifecycleTracker.onResume(this);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The list state is stored in the field as well as the bundle.
    this.listState = getListView().onSaveInstanceState();
    paramBundle.putParcelable("listState", this.listState);
    if (this.pendingTrackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is saved only while the info dialog is showing; otherwise the restored
    // value stays.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the player service only when not bound or already requested, and binds the cache service
   * on every start. Each receiver is registered only while its field is null. It ends with
   * refreshPlaybackUi so the controls match the service.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    ActivityLifecycleTracker.onStart(this);
    ActionBarHelper.updateActionBar(getSupportActionBar(), this.actionBarTheme);
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      // The START action binds with player type 0, the same value the play button sends.
      Intent localIntent = new Intent("com.torvevio.morocco16.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, BIND_AUTO_CREATE);
    }
    // This unconditional bind is matched by the unconditional unbind in onStop.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.torvevio.morocco16.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.torvevio.morocco16.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.torvevio.morocco16.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Audio68327_AudioServiceReceiver(this);
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.torvevio.morocco16.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new Audio68327_SetRingtoneReceiver(this);
      if (this.setRingtoneReceiver != null) {
        registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
      }
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter localIntentFilter4 = new IntentFilter("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADING");
      localIntentFilter4.addAction("com.torvevio.morocco16.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter4.addAction("com.torvevio.morocco16.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter4.addAction("com.torvevio.morocco16.AudioCache.broadcast.DELETED");
      localIntentFilter4.addAction("com.torvevio.morocco16.AudioCache.broadcast.LOADED");
      localIntentFilter4.addAction("com.torvevio.morocco16.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter4.addAction("com.torvevio.morocco16.AudioCache.broadcast.ERROR");
      localIntentFilter4.addCategory("android.intent.category.DEFAULT");
      // This receiver gets the activity through a field rather than its constructor.
      this.audioCacheServiceReceiver = new Audio68327_AudioCacheServiceReceiver();
      this.audioCacheServiceReceiver.activity = this;
      registerReceiver(this.audioCacheServiceReceiver, localIntentFilter4);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.torvevio.morocco16.Audio68327.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new Audio68327_PlaylistManagerReceiver(this);
      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, localIntentFilter3);
      }
    }
    refreshPlaybackUi();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It unbinds the
   * player only when a bind was made or requested, since unbinding a connection that was never
   * bound throws. The cache service is always unbound, every receiver is unregistered, and the
   * cached views and spinner are released.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistIsExpandable) && (!Audio68327_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.playlistLoadTask != null)
    {
      this.playlistLoadTask.cancel(true);
      this.playlistLoadTask = null;
    }
    if ((this.serviceBound) || (this.serviceBindRequested))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    unbindService(this.cacheConnection);
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // Dropping these views makes refreshPlaybackUi and setTrackTitle look them up again after the
    // next start.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
    ActivityLifecycleTracker.onStop(this);
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
}
