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
import android.text.format.DateUtils;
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
 * List screen for one fixed set of tracks. It drives the shared AudioService through intents,
 * binds in onStart and unbinds in onStop, and keeps shuffle and repeat modes in shared preferences
 * under "com.torvevio.morocco16.AudioActivity".
 */
@SuppressWarnings("deprecation")
public class Audio68322 extends SherlockListActivity implements View.OnClickListener {


    String trackInfoShoutcast;
    private TextView trackTitleView;

    private static final int MUSIC_CONTROLS_VIEW_STUB = R.id.music_controls;

    private static HomeAsUpDecider homeAsUpDecider = new HomeAsUpDecider();

    protected static final int DIALOG_ABOUT = 0;
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The user's preferred theme.
     */
    int themeId = -1;

    /**
     * The PlayerType read from the preferences when the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageView backgroundImage;

    /**
     * Toast instance for displaying shuffle mode and repeat mode.
     */
    private Toast toast = null;

    AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    boolean cacheServiceBound;

    /**
     * Cleared in onStop after unbinding.
     */
    boolean serviceBound = false;

    /**
     * Set when a bind is requested and cleared only in onStop, so a bind in flight is not
     * repeated.
     */
    private boolean bindRequested = false;

    boolean blinkVisible = false;

    AudioCacheService audioCacheService;


    private SetRingtoneReceiver setRingtoneReceiver;


    private ImageButton playButton;

    private ImageButton pauseButton;

    TextView timeCurrentView;

    private TextView timeTotalView;

    SeekBar seekBar;

    /**
     * The Now Playing text last shown and the title shown in the track info dialog.
     */
    String statusText, trackInfoTitle;

    /**
     * Whether the context menu offers each of these options.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Whether the options menu shows the share item.
     */
    private boolean shareMenuVisible = true;


    BlinkTimer timeBlink = new BlinkTimer(new Audio68322BlinkTask(this));

    Playlist playlist;
    AudioCache cache;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * The task which is currently running to get track info or a live stream's metadata.
     */
    TrackInfoTask currentInfoTask;

    /**
     * An AudioItem corresponding to a playlist item for which the currentInfoTask is currently running.
     */
    AudioItem trackInfoItem;

    /**
     * Whether track info is visible because it is being requested or the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * The y position the track info is scrolled to when the activity is restarted.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * Whether the playlist can be expanded by {@link Audio68322_PlaylistManager}.
     */
    private boolean playlistExpandable;

    /**
     * Whether playback starts at the first track once the list is filled.
     */
    boolean playlistNeedsSync;

    /**
     * If the state was retained during a call to {@link #onRetainNonConfigurationInstance}.
     */
    private boolean stateRetained;

    /**
     * The list view's state, saved in {@link #onSaveInstanceState(Bundle)} and restored in {@link #onResume()}.
     */
    private Parcelable listState;

    /**
     * The item in the action bar indicating playlist refresh status.
     */
    private MenuItem refreshMenuItem;

    /**
     * If the refresh progress is to be shown before the refresh menu item is available, this flag is set and
     * displaying the refresh progress (i.e., a spinning progress bar) is delayed until the item is created.
     */
    private boolean refreshProgressPending;

    /**
     * Whether the refresh action item is shown.
     */
    private boolean refreshNeeded;

    /**
     * Offset added to list positions to get playlist indices.
     */
    private int itemOffset;

    /**
     * Handler for posting track info updates to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read when the activity is created.
     */
    private int rotation = -1;

    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    /**
     * Updates the seek bar while audio is playing.
     */
    Runnable seekUpdater = new SeekBarUpdater(this);

    /**
     * Checks run in this order and stop at the first failure with a toast: external storage,
     * playlist, valid index, live stream, then a cellular radio for TYPE_RINGTONE only.
     * Notification and alarm sounds are allowed on devices without a radio.
     */
    private void setAsRingtone(int playlistIndex, int ringtoneType) {
        // Skip if SD card not mounted
        String mountState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mountState)) {
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, even on
            // this error path.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(playlistIndex)) {
            item = playlist.getItem(playlistIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Skip if podcast is being streamed live
        if (item.getKind().isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Skip if a ringtone is being set but the device does not have a cellular radio
        if (!hasCellularRadio()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.torvevio.morocco16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("com.torvevio.morocco16.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }


    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Loads the saved playlist.
     *
     * @param maxAgeMillis the maximum number of milliseconds old the playlist can be; zero is no maximum
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.torvevio.morocco16.Audio68322.PlaylistManager.action.LOAD", null, this,
                Audio68322_PlaylistManager.class);
        // This uses the same file name as savePlaylist and expandPlaylist.
        intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", "Audio68322_playlist.json");
        // 0 removes the age limit. onCreate passes 0 while track info is shown or being fetched,
        // and DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
        intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Shows the {@link #playlist} in the list, restores the saved list position and, if requested, starts playing
     * the first track.
     */
    void updateList(ListView listView) {
        if (listView == null) {
            return;
        }
        // If the list adapter has not been set yet create a new adapter and make it the current
        // list view's adapter.
        if (getListAdapter() == null) {
            // The first call creates the adapter. Later calls only swap its data, keeping the
            // adapter the ListView already holds.
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68322));
            refreshCache();
        } else {
            // If the adapter already exists set its data to the current play list.
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The defaults of 0 and 0 put the list at its top when saveListPosition has never run.
            int index = preferences.getInt("listIndex", 0);
            int top = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }

        // playlistNeedsSync stays set until both a playlist and the service are available, so a
        // later call can still start track 0.
        if (playlistNeedsSync && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isPlayerPlaylist = playlist.isSamePlaylist(servicePlaylist);
            // Track 0 starts when the service is playing, or paused on a different playlist. A
            // service that is stopped, or paused on this same playlist, is left as it is.
            if (audioService.isPlaying() || (audioService.isPaused() && !isPlayerPlaylist)) {
                playTrack(0);
            }
            playlistNeedsSync = false;
        }
    }

    /**
     * Shows the Shuffle mode to the user in the Indicators area.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the playlist mode, updates the playlist as needed, shows the Shuffle mode to the user in the Indicators
     * area, and saves it to the preferences to make the playlist mode persistent.
     *
     * @param playlistMode The PlaylistMode to set.
     * @param message      A message to show to the user in a Toast, or null or an empty string for no message.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        // Set the playlist mode on the playlist.
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);

            // Every switch to SHUFFLE reshuffles this activity's playlist, even if it was already
            // shuffled.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the playlist mode on the audio service's playlist, if any, configuring it to be the same.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Configure the audio service's playlist, creating a new shuffle list if the two playlists are different.
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);

            if (playlistMode == PlaylistMode.SHUFFLE) {
                // The service's playlist is reshuffled only if it holds different items. With the
                // same items, or when the activity has no playlist, its order is left alone.
                boolean equivalent;
                if (playlist != null) {
                    equivalent = servicePlaylist.hasSameItems(playlist);
                } else {
                    equivalent = true;
                }
                if (!equivalent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator.
        updateShuffleIndicator(playlistMode);

        // Save the playlist mode to preferences.
        SharedPreferences preferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor settings = preferences.edit();
            if (settings != null) {
                // Stored as the enum name, which getPlaylistMode reads back with valueOf. Renaming
                // a constant makes an old stored value throw there.
                settings.putString("PLAYLIST_MODE", playlistMode.name());
                settings.commit();
            }
        }

        // Show a message to the user.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the playlist
     * <code>repeatMode</code>
     * in the Indicators area.
     *
     * @param repeatMode the RepeatMode to show
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the playlist repeat mode, shows the Repeat mode to the user in the Indicators area, and saves it to the
     * preferences to make the playlist repeat mode persistent.
     *
     * @param repeatMode The RepeatMode to set.
     * @param message    A message to show to the user in a Toast, or null or an empty string for no message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        // Set the repeat mode on the audio service and the playlist, if any.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Update the indicator.
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode to preferences.
        SharedPreferences preferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor settings = preferences.edit();
            if (settings != null) {
                settings.putString("REPEAT_MODE", repeatMode.name());
                settings.commit();
            }
        }

        // Show a message to the user.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a toast containing the specified message.
     *
     * @param message the message to show
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick shuffle or repeat toggles update a single message
            // instead of queueing several.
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
     * Makes the Pause button visible and the Play button hidden if isPlaying is true and this activity's playlist
     * is the one being played, and shows the Play button and hides Pause otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service plays this activity's playlist. Exactly
        // one of the two buttons is visible.
        boolean isPlayerPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Hide the play button if the audio is playing, show it otherwise.
        if (playButton != null) {
            if (isPlayerPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button if the audio is playing, hide it otherwise.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayerPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns whether the audio cache service has a cached file for the given URI.
     *
     * @param uri the URI of the audio
     * @return whether the cached file exists
     */
    boolean isCached(String uri) {
        // Returns false while the cache service is unbound or for a null or empty URI, whatever is
        // on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the cache service to the list adapter and redraws the rows' cache marks.
     */
    void refreshCache() {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.cache = audioCacheService;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when the user selects the item at the specified position in the list.
     *
     * @param position the position in the list
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Nothing is sent when the adapter has no item at this position or no service is
        // connected, but the playlist's current index was already moved above.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                // Hand this activity's playlist to the audio service.
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoResume(false);

                // Play track at position.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing trackTitleView makes the next updateSeekBar look the view up again and
                // set it from the service's now-playing text.
                trackTitleView = null;
                // When not yet bound, binding is requested with the play intent and bindRequested
                // stops onStart from binding a second time. When already bound, the seek bar is
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Keeps the audio service's current track selected in the given playlist and hands the playlist to the audio
     * service.
     *
     * @param playlist the playlist
     */
    void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index recovery runs only when the service's playlist is not sameAs
                // this.playlist. In that case it must still be isSamePlaylist with the given one,
                // otherwise the method returns without handing anything to the service.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();

                    // Look the service's current item up in the given playlist if the index does not point to it.
                    if (newIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            newIndex = playlist.indexOf(serviceCurrentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(serviceCurrentItem.getUri());
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it is this.playlist.
                playlist.setPlayerState(audioService.getPlayerState());
            }
            // This is also reached when the service has no playlist, so such a service adopts the
            // given playlist.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Sets the text displayed for the total time of the current track.
     *
     * @param text the text to show
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Sets the text displayed for the current play position.
     *
     * @param text the text to show
     */
    void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    /**
     * Sets the Now Playing text's value in the {@link #trackTitleView} and updates {@link #statusText}.
     *
     * @param text the text to set
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns the current repeat mode.
     *
     * @return The current repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            // valueOf either returns a mode or throws, so repeatMode is null below only when
            // getSharedPreferences returned null. An unknown stored name throws
            // IllegalArgumentException.
            String repeatText = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatText);
        }
        // The fallback order is the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the current shuffle mode.
     *
     * @return The current shuffle mode.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences("com.torvevio.morocco16.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String playlistModeText = preferences.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());
            // As in getRepeatMode, the fallback below is reached only without preferences, and an
            // unknown stored name throws.
            playlistMode = PlaylistMode.valueOf(playlistModeText);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the list position.
     */
    private void saveListPosition() {
        int currentIndex;
        int currentTop;
        // This saves the first visible row and its top offset in pixels, which is negative when
        // the row is partly scrolled off. An empty list saves 0. For example, row 5 scrolled 12 px
        // up saves 5 and -12, and updateList restores exactly that with setSelectionFromTop.
        currentIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        if (view == null) {
            currentTop = 0;
        } else {
            currentTop = view.getTop();
        }

        // Save the list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor settings = preferences.edit();
            if (settings != null) {
                settings.putInt("listIndex", currentIndex);
                settings.putInt("listTop", currentTop);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    settings.putString("playerState", playlist.getPlayerState().name());
                    settings.putInt("currentTrack", playlist.getCurrentIndex());
                }
                settings.commit();
            }
        }

    }

    /**
     * Returns true if this activity's playlist is the audio service's playlist.
     *
     * @return whether the audio service is using this activity's playlist
     */
    final boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Stops the time blink and shows the current time view.
     */
    void stopTimeBlink() {
        // Does nothing until setTimeCurrent has looked up timeCurrentView.
        if (timeBlink != null && timeCurrentView != null) {
            timeBlink.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns true if the device has a cellular radio.
     *
     * @return if the device has a cellular radio
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A radio is assumed when TelephonyManager is unavailable, so the ringtone option is kept
        // in that case.
        boolean hasRadio = true;
        if (telephonyManager != null) {
            hasRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasRadio;
    }

    /**
     * Shows the playlist refresh progress in the refresh action item, or delays it until the item is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            // Deferred until onCreateOptionsMenu creates the item. The flag survives recreation
            // through onSaveInstanceState.
            refreshProgressPending = true;
        }
    }

    /**
     * Creates the Intent used to share track information with applications.
     */
    private Intent createShareIntent() {
        String title = "";
        // The text comes from the first source that applies. The first is the service's
        // now-playing text, plus the URI for a remote item, when the service is prepared. Next is
        // the playlist's current item once it has a current index. Last is the app name.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0
                    && !nowPlayingText.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        // A space separates title and URI only when both are present.
                        title = title + " ";
                    }
                    title += item.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Share the current item of the playlist if the playlist has been started.
            title = describeItem(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
            title = getString(R.string.listening_to, ActionBarHelper.getFallbackName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);

        return intent;
    }

    /**
     * Returns a text description of the given AudioItem.
     *
     * <p>
     * If {@link AudioItem#getTitle()} does not contain a title, the item's URI is used.
     * </p>
     *
     * @param item the AudioItem
     * @return a text description of the given AudioItem
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.getTitle();
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Worked example: title "Song", album "A", no album year, year "B" gives "Song
                // (A, B)". With only an year it gives "Song (B)", and with none of the three
                // just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    title = itemTitle + " (";
                    if (hasAlbum) {
                        title += album;
                    }
                    if (hasArtist) {
                        if (hasAlbum) {
                            title += ", " + artist;
                        } else {
                            title += artist;
                        }
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            title += ", " + year;
                        } else {
                            title += year;
                        }
                    }
                    title += ")";
                } else {
                    title = itemTitle;
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                // Without a title the URI alone is used. The result is empty when there is no URI
                // either.
                String fileName = item.getUri();
                if (fileName != null && fileName.length() > 0) {
                    title = item.getUri();
                }
            }
        }
        // The text is always wrapped in listening_to, even when title is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Resets the seek bar and the current time to zero.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Hides the playlist refresh progress.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without an item, so no spinner appears when the menu is next created.
        refreshProgressPending = false;
    }

    /**
     * Updates the seek bar with the duration and current position if this activity's playlist is being played and
     * disables the seek bar otherwise.
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when no service is connected or the service plays another
            // playlist. In that case the listener and buttons are left as they are.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is set from the service only while the view reference is cleared.
                // After that, updates here leave a title set by a broadcast alone.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the progress bar and the current time to the current position if it is known, otherwise
                // set them to zero.
                int position = audioService.getCurrentPosition();
                // -1 means the position is unknown and is shown as 0:00. The duration check below
                // works the same way.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTimeTotal(TimeFormatter.format(duration));
                } else {
                    setTimeTotal("0:00");
                }
                // The updater is posted one second (1000 ms) ahead and only while the service
                // reports playing.
                if (audioService.isPlaying()) {
                    // Start the seek bar auto-updater.
                    seekBar.postDelayed(seekUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));

            // Show the play button and hide the pause button if paused, or show the pause button and hide the
            // play button if playing.
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Saves the {@link #playlist} using {@link Audio68322_PlaylistManager}.
     */
    final void savePlaylist() {

        Intent intent = new Intent("com.torvevio.morocco16.Audio68322.PlaylistManager.action.SAVE", null, this,
                Audio68322_PlaylistManager.class);
        intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", "Audio68322_playlist.json");
        // The playlist is handed over through a static slot before the service starts, since only
        // the file name travels in the intent.
        Audio68322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Starts blinking the current time, as the screen does while playback is paused.
     */
    void startTimeBlink() {
        if (timeBlink != null) {
            timeBlink.start();
        }
    }

    /**
     * Updates the onscreen Shuffle and Repeat indicators.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Tells the Audio68322_PlaylistManager to expand the playlist; it sends a status broadcast when done, which
     * later causes a refresh of the list.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.torvevio.morocco16.Audio68322.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio68322_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        // The new playlist goes to the manager through the static slot. The resource array ids for
        // files, titles, descriptions and types go in the intent.
        Playlist newPlaylist = expander.setName("Audio68322/playlist_488163_503402_68322")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
        if (newPlaylist != null) {
            // Hand the new playlist to the PlaylistManager.
            Audio68322_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio68322_track_files);
            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio68322_track_titles);
            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio68322_track_descriptions);
            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio68322_track_types);
            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", "Audio68322_playlist.json");
            // The manager is asked to save after expanding, which is why the expanded broadcast
            // handler does not call savePlaylist.
            intent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // The spinner stays until an expanded or ERROR_EXPANDING broadcast, or onStop, calls
            // hideRefreshProgress.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // On failure the existing list is redrawn unchanged.
            updateList(getListView());
        }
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
     * Handles the clicks on the music controls and on the shuffle and repeat indicators.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request names index 0.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.torvevio.morocco16.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.prev) {
                // When another playlist is playing, Previous and Next only move this playlist's
                // cursor and redraw the list. Nothing is sent to the service.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        // Refresh the list to show the new current track.
                        BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);

                        // Refresh the list to show the new current track.
                        BaseAdapter podcastAdapter = (BaseAdapter) getListAdapter();
                        if (podcastAdapter != null) {
                            podcastAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle returns it to
                // SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Handles the list item context menu. The group id selects the action and the item id is the list position.
     *
     * @param item the option selected
     * @return whether the selection was handled
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        // The item id is the list position stored by onCreateContextMenu, not a playlist index, so
        // itemOffset is added here to turn it into one. An id of -1 carries no position and is
        // handed to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            position += itemOffset;
            // The group id picks the action. Groups 1 to 4, 6 and 11 to 19 are the ones
            // onCreateContextMenu adds, and any group not listed goes to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Share this track
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String itemDescription = describeItem(item2);
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(R.string.listening_to,
                                            ActionBarHelper.getFallbackName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            trackInfoItem = infoItem;
                            // onPrepareDialog for the progress dialog starts the info task for
                            // trackInfoItem.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        // Live streams and items that are not cacheable are skipped. When the
                        // cache service is not bound, an intent starts it with the same request.
                        // Autoplay is the only difference from the plain download below.
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.getKind().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.torvevio.morocco16.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.torvevio.morocco16.extra.FROM_URI",
                                        downloadItem.getUri());
                                intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.getKind().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.torvevio.morocco16.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.torvevio.morocco16.extra.FROM_URI",
                                        downloadItem.getUri());
                                intent.putExtra("com.torvevio.morocco16.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.getUri());
                        }
                    }
                    break;
                }
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    // Pause the selected track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the current one.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind the selected track to the start.
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        // If the chosen row is the playing track, the player also seeks to 0.
                        // Otherwise only the saved position is cleared, and without the cache
                        // service nothing changes.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.syncPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        // The list is redrawn only when something was reset.
                        if (refresh) {
                            // Refresh the list to show the new position.
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            // A bound cache service deletes directly. Otherwise an intent starts
                            // the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(cachedItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.torvevio.morocco16.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.torvevio.morocco16.extra.FROM_URI",
                                        cachedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub) findViewById(MUSIC_CONTROLS_VIEW_STUB);
        // The controls are inflated before the button lookups below, which find nothing without
        // them.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // An unparseable color leaves the default text color.
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // Skip setting the color and leave the default.
                    }
                }

            }
        }

        // Buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set the current theme.
        if (themeId == -1) {
            // -1 marks the theme as not read yet.
            themeId = ActionBarHelper.getThemeStyle(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configureActionBar(actionBar, false, homeAsUpDecider.shouldUseHomeAsUp(this, "classic"));

            // Set the action bar icon.
            ActionBarHelper.applyActionBarStyle(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // Load the background image.
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio68322_background_image);
        }

        // Set the background frosting.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // The color is ARGB with alpha 0x7F (127 of 255), so the background image shows
            // through at about half strength.
            frosting.setBackgroundColor(0x7F333333);
        }

        // Restore the saved state, if any.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The item is present only when onSaveInstanceState had one. Otherwise it is null and
            // hasTrackInfo stays false.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playlistNeedsSync = false;
        // While the manager is already loading or expanding, no new request is made. Its
        // broadcast, handled by PlaylistManagerReceiver, fills the list.
        if (!Audio68322_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio68322_track_types,
                    R.array.Audio68322_track_files);

            if (playlistExpandable) {
                // An expandable playlist goes through the manager's file, so the refresh action is
                // shown.
                refreshNeeded = true;

                // Load the playlist regardless of its age if track info is shown or being retrieved.
                long maxAgeMillis;
                if (showingTrackInfo || hasTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistFromFile(maxAgeMillis);

            } else {
                // Create the playlist without using the PlaylistManager.
                playlist = new PlaylistExpander(this).setName("Audio68322/playlist_488163_503402_68322")
                        .setTracks(this, R.array.Audio68322_track_files, R.array.Audio68322_track_titles,
                                R.array.Audio68322_track_descriptions, R.array.Audio68322_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();


                // A playlist that cannot be expanded is built in place from the resource arrays
                // and shown at once.
                updateList(listView);
            }
        } else {
            // Flags restored from saved state are kept. Only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio68322_track_types,
                        R.array.Audio68322_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio68322_PlaylistManager.isExpanding(this)) {
                // This resumes the spinner for an expansion that is still running.
                showRefreshProgress();
            }
        }

        // Make the music stream the one controlled by the volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Track the start of this activity.
        ActivityLifecycleTracker.onCreate(this);

        ActivityBootstrap.initialize(this);

        // Get the current screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is read once here. It stays -1 when no display is returned.
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The group ids select the action in onContextItemSelected().
        int position = info.position + itemOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // Only offer the ringtone option if the device has a cellular radio.
                if (hasCellularRadio()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // An http file is offered for download, or for cancel while it downloads, or for
            // delete once cached.
            if (item != null && item.isDownloadable() && !item.getKind().isStream() && audioCacheService != null) {
                if (audioCacheService.hasFile(item.getUri())) {
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                } else if (audioCacheService.getStatus(item.getUri()) == CacheItemState.DOWNLOADING) {
                    menu.add(13, info.position, 0, R.string.audio_context_menu_cache_cancel);
                } else {
                    menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_listen);
                    menu.add(12, info.position, 0, R.string.audio_context_menu_cache_download);
                }
            }
            // The service's current track of this playlist can be paused while it plays, and
            // stopped or restarted while it plays or is paused. Any other track is played: from
            // the device (play) or over the network (listen).
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (current && audioService.isPlaying()) {
                menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
            } else if (item != null) {
                boolean onDevice = item.getKind().isLocal() || isCached(item.getUri());
                menu.add(onDevice ? 14 : 15, info.position, 0, onDevice ? R.string.audio_context_menu_play : R.string.audio_context_menu_listen);
            }
            if (current && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                menu.add(18, info.position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Managed dialogs are created once per id but prepared on every show, so the info
                // task is started in onPrepareDialog rather than here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    actionProvider.setShareIntent(createShareIntent());

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // refreshMenuItem exists only when refresh is needed. A spinner requested before the menu
        // existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            // Kept null so showRefreshProgress defers and hideRefreshProgress skips the removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleTracker.onDestroy(this);
        super.onDestroy();


        // Cancel the track info task if it is running.
        if (currentInfoTask != null) {
            // Only currentInfoTask is cancelled here. trackInfoTask is cancelled in onStop.
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            // Clearing both drawables drops the image references held by the view.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Plays the clicked track.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // List positions are shifted by itemOffset, and negative indexes are ignored.
        int playlistIndex = position + itemOffset;
        if (playlistIndex >= 0) {
            playTrack(playlistIndex);
        }

        super.onListItemClick(list, view, position, id);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {


            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;


            case R.id.refresh:
                // Save the list position and then expand the playlist.
                saveListPosition();
                expandPlaylist();
                handled = true;

                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                // false lets the item also reach ActionBarHelper and the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist. Without one the item is passed on
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            default:
                handled = false;
        }

        // ActionBarHelper and the superclass see only items not handled above.
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleTracker.onPause(this);
        super.onPause();

        // Save the list position.
        saveListPosition();

        // stateRetained is set in onRetainNonConfigurationInstance and cleared on every pause.
        stateRetained = false;
    }

    /**
     * Fills the track info dialog, or starts the task retrieving the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // The title always shows, using a placeholder when empty. Each section below
                    // (artist, album, year, shoutcast, description) shows heading, rule and text
                    // only for a non-empty value and hides all three otherwise.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text is laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after layout, when the text
                            // has a height to scroll within.
                            scrollView.post(new TrackInfoScroller(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried by URI. Assets are opened as a file descriptor. Other
                // items pass their URI to a local task.
                if (item.getKind().isStream()) {
                    trackInfoItem = item;
                    LiveStreamInfoListener listener = new LiveStreamInfoListener(this, item);
                    LiveStreamLoader liveStreamTask = new LiveStreamLoader(listener);
                    currentInfoTask = liveStreamTask;
                    liveStreamTask.execute(new String[]{item.getUri()});
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        currentInfoTask = metadataTask;

                        try {
                            String fileName = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : "";
                            // Example: folder "audio" and file "t.mp3" open "audio/t.mp3". A null
                            // or empty folder opens the file name alone.
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName
                                    : fileName;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // On failure both fields are cleared and the error is reported through
                            // the handler after this method returns.
                            currentInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }

                        }
                    } else {
                        LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(listener);
                        currentInfoTask = localTrackInfoTask;
                        localTrackInfoTask.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                // With no item to query, the missing item is reported through the handler after
                // this method returns.
                handler.post(new TrackInfoMissingRunnable(this));
            }
        }
    }

    /**
     * Updates the checked state of shuffle and repeat menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the checked state of the shuffle mode menu item based on the current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                PlaylistMode shuffleMode;
                shuffleMode = getPlaylistMode();
                int optionId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" option.
                if (shuffleMode != PlaylistMode.SEQUENTIAL) {
                    optionId = R.id.shuffle_mode_on;
                }
                MenuItem optionMenuItem = shuffleSubMenu.findItem(optionId);
                if (optionMenuItem != null) {
                    optionMenuItem.setChecked(true);
                }
            }
        }

        // Update the checked state of the repeat mode menu item based on the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int optionId;
                switch (repeatMode) {
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    default:
                        // Default to repeat is off if the value is unknown.
                        optionId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem optionMenuItem = repeatSubMenu.findItem(optionId);
                if (optionMenuItem != null) {
                    optionMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands or reloads an expandable playlist depending on the PlaylistManager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityLifecycleTracker.onRestart();
            PlaylistStatus status = Audio68322_PlaylistManager.readStatus(this);
            // EXPANDED reruns expandPlaylist, and SAVED reloads with a one-day limit. Any other
            // status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }


    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restore the state of the list view.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the state of the list view.
        if (listState != null) {
            // Applied once and then cleared, so later resumes keep the user's scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }


        ActivityLifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        stateRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save the state of the list view.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        // Save the track info dialog's state.
        if (trackInfoItem != null) {
            // When absent, the key reads back as null in onCreate.
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is captured only while the dialog shows. Otherwise the key is
                // absent and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the refresh action bar item, if any, should be started when it is created.
        state.putBoolean("StartProgressWhenActionReady", refreshProgressPending);

        // Save whether a refresh action bar item should be shown after the activity has been recreated.
        state.putBoolean("NeedRefreshAction", refreshNeeded);

        // Save playlist info.
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status text.
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleTracker.onStart(this);

        // Make sure the action bar gets the correct theme.
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // Read on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.torvevio.morocco16.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.torvevio.morocco16.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Start listening to audio service and set ringtone broadcasts.
        if (audioServiceReceiver == null) {
            // Each receiver registered here is unregistered in onStop. The null checks keep each
            // registered once.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvevio.morocco16.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }


        }
        // Start listening to audio cache broadcasts.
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
            audioCacheServiceReceiver.activity = this;
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Start listening to playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Make sure the seek bar is updated if playing or turned off if not.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is saving or expanding,
        // so a request already in progress is not doubled.
        if (playlistExpandable) {
            // Save the current playlist unless already saving or refreshing it.
            if (!Audio68322_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the track info task if it is running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        // Stop listening to audio service and set ringtone broadcasts.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Stop listening to playlist manager broadcasts.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release references.
        trackTitleView = null;
        // Both views are looked up again on next use. Clearing trackTitleView also makes
        // updateSeekBar reset the title from the service.
        seekBar = null;

        // Hide the refresh progress item, if shown.
        hideRefreshProgress();

        ActivityLifecycleTracker.onStop(this);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Broadcast receiver for audio cache service broadcasts.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The activity that the audio cache service notifies.
         */
        Audio68322 activity;

        /**
         * Plays a track that was downloaded or found in the cache with AUTOPLAY set, and redraws
         * the cache marks on every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("com.torvevio.morocco16.extra.AUTOPLAY", false) && activity.playlist != null) {
                int position = activity.playlist.indexOfUri(intent.getStringExtra("com.torvevio.morocco16.extra.FROM_URI"));
                if (activity.playlist.isValidIndex(position)) {
                    activity.playTrack(position);
                }
            }
            activity.refreshCache();
        }

    }

    /**
     * Broadcast receiver for updating the UI from audio service broadcasts.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The activity that the audio service notifies.
         */
        final Audio68322 activity;

        /**
         * Constructs a receiver of the audio service's broadcasts for the given activity.
         */
        public AudioServiceReceiver(Audio68322 activity) {
            this.activity = activity;
        }

        /**
         * Updates the activity based on the type of action received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped entirely while the service plays a playlist other than this
            // activity's, so these controls never show another playlist's state.
            if (!activity.isPlayingPlaylist()) {
                return;
            }

            if ("com.torvevio.morocco16.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.torvevio.morocco16.extra.STATE");

                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unrecognised name.
                switch (PlayerState.valueOf(stateText)) {
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Pause is shown as soon as preparation starts, before any audio plays.
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                    }
                    break;
                    case Stopped: {
                        // Clear the current position.
                        activity.resetProgress();

                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is kept.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // updateSeekBar also reposts the one-second seekUpdater now that the
                        // service reports playing.
                        activity.updateSeekBar();

                        activity.updatePlayPauseButtons(true);

                        activity.stopTimeBlink();
                    }
                    break;

                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;
                    default:
                        // If the player state is unknown, do nothing.
                        break;
                }

                // Refresh the list to show the new state.
                BaseAdapter podcastAdapter = (BaseAdapter) activity.getListAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.notifyDataSetChanged();
                }
            } else if ("com.torvevio.morocco16.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing position reads as 0. The bar's maximum was set from the service's
                    // duration in updateSeekBar, so both are in the same units.
                    int position = intent.getIntExtra("com.torvevio.morocco16.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Non-empty text is still
                // replaced by "" while the service is stopped and the title is not the no-track
                // text, so a stopped player shows no leftover title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.torvevio.morocco16.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.torvevio.morocco16.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.torvevio.morocco16.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    activity.setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Broadcast receiver for updating the UI in response to the playlist being loaded or expanded.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The activity that the playlist manager notifies.
         */
        final Audio68322 activity;

        /**
         * Constructs a PlaylistManagerReceiver object to configure its activity's user interface
         * if the playlist is refreshed.
         */
        public PlaylistManagerReceiver(Audio68322 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the audio service uses this activity's playlist or none.
                boolean isPlayerPlaylist = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                // Get the repeat mode and playlist mode from preferences.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();

                // activity.playlist is replaced only after isPlayerPlaylist was computed, so that
                // test compared the service against the previous playlist. A service with no
                // playlist counted as playing this one.
                Playlist newPlaylist = Audio68322_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);

                    activity.playlist.setPlaylistMode(playlistMode);

                    // mergePlaylist runs before updateList so the current index taken from the
                    // service is in place when the list is redrawn and when updateList decides
                    // whether to start track 0.
                    activity.mergePlaylist(activity.playlist);

                    // Set the adapter contents to the new playlist.
                    activity.updateList(activity.getListView());

                    activity.updateIndicators();

                    // Saved again after each load. The expanded branch below does not save because
                    // expandPlaylist asks the manager to save after expanding.
                    activity.savePlaylist();

                    if (isPlayerPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }

                    activity.updateSeekBar();

                    // If the service plays this playlist and is paused, blink the current time.
                    if (activity.isPlayingPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused) {
                        activity.startTimeBlink();
                    }
                }
            } else if ("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Since no saved playlist was loaded, expand the playlist.
                activity.expandPlaylist();
            } else if ("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the audio service uses this activity's playlist or none.
                boolean isPlayerPlaylist = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                // Get the repeat mode and playlist mode from preferences.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode playlistMode = activity.getPlaylistMode();

                // Same ordering as the loaded case: isPlayerPlaylist was taken against the old
                // playlist before the swap.
                Playlist newPlaylist = Audio68322_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);

                    activity.playlist.setPlaylistMode(playlistMode);

                    activity.mergePlaylist(activity.playlist);

                    // Set the adapter contents to the new playlist.
                    activity.updateList(activity.getListView());

                    activity.updateIndicators();

                    if (isPlayerPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
                }

                // Hide the refresh progress.
                activity.hideRefreshProgress();
            } else if ("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore the playlist saved notice.
            } else if ("com.torvevio.morocco16.Audio68322.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException inside
                    // onReceive.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error stops the refresh spinner. Other error statuses
                    // leave the UI as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }


    }

    /**
     * Broadcast receiver for {@link SetRingtoneService} broadcasts.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The activity that the set ringtone service notifies.
         */
        final Audio68322 activity;

        /**
         * Constructs a SetRingtoneReceiver to handle broadcasts from a {@link SetRingtoneService}.
         */
        public SetRingtoneReceiver(Audio68322 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is shown for ringtone results.
        }
    }
}
