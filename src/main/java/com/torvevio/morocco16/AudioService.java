/*
 * A started and bound service whose state lives in a few fields that change together. play(index)
 * builds a fresh MediaPlayer and enters Preparing, onPrepared moves to Playing or Paused, and stop
 * or fail clears everything and ends the started service. Requests arrive through onStartCommand,
 * which dispatches on the action and then sets autoResume back to true; bound screens call the
 * package methods directly. Each MediaPlayer callback checks that it comes from the current
 * player. In onCreate the service binds AudioCacheService itself, so that cached downloads can be
 * played from disk.
 */
package com.torvevio.morocco16;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over with one MediaPlayer. The screens bind it to read its
 * state and give it their playlist, and start it with the play, pause, stop, next and previous
 * actions (getPlayAction ...). Asset tracks are opened through their AssetFileDescriptor, in the
 * playlist's folder; a remote file that AudioCacheService holds on disk is played from that file,
 * any other remote track from its URL, and local files by path.
 *
 * Every change is broadcast for the screens' AudioServiceReceivers: STATE_CHANGED with the
 * PlayerState name in STATE and the player type in PLAYER_TYPE, TRACK_CHANGED and
 * NOW_PLAYING_TEXT_CHANGED when a track starts, POSITION_CHANGED with SEEK_POSITION after a seek,
 * and ERROR with ERROR_MESSAGE when a track cannot be played. The player state is also kept in
 * the playlist, so its rows can show it.
 *
 * At the end of a track the playlist advances by its repeat mode and shuffle order; when it has
 * nothing more to play, the service stops.
 */
public class AudioService extends Service implements
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnSeekCompleteListener
{
	private static final String TAG = "AudioService";

	private static final String ACTION_PLAY = "com.torvevio.morocco16.audio.action.START";
	private static final String ACTION_PAUSE = "com.torvevio.morocco16.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.torvevio.morocco16.audio.action.STOP";
	private static final String ACTION_NEXT = "com.torvevio.morocco16.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.torvevio.morocco16.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.torvevio.morocco16.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.torvevio.morocco16.extra.PLAYER_TYPE";

	/**
	 * Returned from onBind to every client; clients cast getService() to AudioService.
	 */
	private final ServiceBinder binder = new ServiceBinder(this);

	/**
	 * Null while stopped; play replaces it with a new instance for each track rather than reusing
	 * it.
	 */
	private MediaPlayer player;
	/**
	 * Often the very instance the binding screen handed over. This service writes its current
	 * index and player state into it.
	 */
	private Playlist playlist;
	/**
	 * The track being prepared, played or paused; null while stopped.
	 */
	private volatile AudioItem currentItem;
	private volatile PlayerState state = PlayerState.Stopped;
	/**
	 * True while the current track comes over the network rather than from the cache, the
	 * assets or a local file.
	 */
	private volatile boolean streaming;
	/**
	 * In milliseconds; -1 until the current track is prepared.
	 */
	private int duration = -1;
	/**
	 * Position asked for by seekTo while the track was still preparing.
	 */
	private int pendingSeek = -1;
	/**
	 * Cleared by a pause that arrives while the track is preparing, so it stays paused once
	 * prepared.
	 */
	private boolean playWhenPrepared = true;
	/**
	 * When set, a play request for the track already paused resumes it instead of starting it
	 * again. The screens clear it just before the request it is meant for; every request the
	 * service handles sets it again.
	 */
	private boolean autoResume = true;
	/**
	 * Taken from a play intent's PLAYER_TYPE extra and kept; it is repeated in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType = 0;
	private boolean debugEnabled;

	/**
	 * Null until the cache service connects and again after it disconnects; getCachedFilePath
	 * copies it into a local variable before use.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService in onCreate; onDestroy unbinds only when it is true.
	 */
	private boolean cacheServiceBound;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Any other binder type leaves audioCacheService null, and remote tracks are then
			// played from their URL.
			if (service instanceof ServiceBinder) {
				audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The track being played goes on; the next one is taken from this playlist.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Brings the playlist just handed over, or changed, in line with the player: it takes the
	 * player state, so its rows show it.
	 */
	void syncPlaylist() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * When enabled, state changes are written to the log.
	 */
	void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	PlayerState getPlayerState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStreaming() {
		return currentItem != null && streaming;
	}

	boolean hasCurrentTrack() {
		return currentItem != null;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, or its URI when it has none; "" while stopped.
	 */
	String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item == null) {
			return "";
		}
		String title = item.getTitle();
		return (title != null && title.length() > 0) ? title : item.getUri();
	}

	/**
	 * In milliseconds, or -1 while nothing is prepared.
	 */
	int getCurrentPosition() {
		// The position is not read in Preparing or Stopped, where the player is either not ready
		// or null.
		if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	int getDuration() {
		return duration;
	}

	/**
	 * Seeks the prepared track; a track still preparing starts at the position once prepared.
	 * POSITION_CHANGED follows when the seek is done.
	 */
	void seekTo(int position) {
		if (player != null) {
			// In any other state the request is dropped.
			if (state == PlayerState.Playing || state == PlayerState.Paused) {
				player.seekTo(position);
			}
			else if (state == PlayerState.Preparing) {
				pendingSeek = position;
			}
		}
	}

	/**
	 * Without a playlist there is nothing to repeat, so OFF.
	 */
	RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Starts the playlist's track at index from its beginning. An index outside the playlist
	 * stops the player.
	 */
	private void play(int index) {
		// The old player is released before the index is checked, so even an invalid index ends
		// the current track.
		releasePlayer();
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		// The item is recorded before the data source is set, so if that step fails, fail can
		// still name the track.
		currentItem = item;
		duration = -1;
		pendingSeek = -1;
		// Each new track resets the per-track state, so a pause or seek requested for the previous
		// track does not carry over.
		playWhenPrepared = true;
		streaming = false;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			// All three exceptions go to fail, which broadcasts ERROR and stops; in that case no
			// TRACK_CHANGED is sent.
			setDataSource(player, item);
			player.prepareAsync();
		}
		catch (IOException e) {
			fail(item, e);
			return;
		}
		catch (IllegalArgumentException e) {
			fail(item, e);
			return;
		}
		catch (IllegalStateException e) {
			fail(item, e);
			return;
		}
		broadcast(new Intent("com.torvevio.morocco16.broadcast.TRACK_CHANGED"));
		Intent intent = new Intent("com.torvevio.morocco16.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.torvevio.morocco16.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
		// Preparing is set after the track broadcasts; onPrepared then moves it on to Playing or
		// Paused.
		setState(PlayerState.Preparing);
	}

	/**
	 * Assets are looked up in the playlist's folder when it has one, as the screens do.
	 */
	private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
		String uri = item.getUri();
		if (item.isAsset()) {
			String folder = (playlist != null) ? playlist.getFolder() : null;
			if (folder != null && folder.length() > 0) {
				// For example, folder tracks and URI a.mp3 open the asset tracks/a.mp3; an empty
				// folder leaves the URI unchanged.
				uri = folder + '/' + uri;
			}
			AssetFileDescriptor afd = getAssets().openFd(uri);
			try {
				mp.setDataSource(afd);
			}
			finally {
				// The descriptor is closed once setDataSource returns, whether or not it threw.
				afd.close();
			}
		}
		else if (item.isLocalFile()) {
			if (uri.startsWith("content://")) {
				mp.setDataSource(this, Uri.parse(uri));
			}
			else if (uri.startsWith("file://")) {
				mp.setDataSource(Uri.parse(uri).getPath());
			}
			else {
				mp.setDataSource(uri);
			}
		}
		else {
			// Remote files and streams reach this branch. A stream never gets a cache path,
			// because isDownloadable is false for it.
			String cachePath = getCachedFilePath(item);
			if (cachePath != null) {
				mp.setDataSource(cachePath);
			}
			else {
				// Only this branch sets streaming to true, and isStreaming reports it while a
				// track is current.
				streaming = true;
				mp.setDataSource(uri);
			}
		}
	}

	/**
	 * The cache file of a downloadable track when AudioCacheService has it on disk, the same test
	 * the screens make; otherwise null.
	 */
	private String getCachedFilePath(AudioItem item) {
		AudioCacheService cache = audioCacheService;
		String uri = item.getUri();
		if (cache != null && item.isDownloadable() && uri != null && uri.length() > 0) {
			String path = cache.getFilePath(uri);
			// A recorded path whose file no longer exists falls back to playing from the URL.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void fail(AudioItem item, Exception e) {
		// The message is built before stop clears currentItem, so getNowPlayingText still names
		// the track that failed.
		Log.e(TAG, "Unable to play " + item.getUri(), e);
		Intent intent = new Intent("com.torvevio.morocco16.broadcast.ERROR");
		intent.putExtra(
				"com.torvevio.morocco16.extra.ERROR_MESSAGE",
				"Unable to play " + getNowPlayingText());
		broadcast(intent);
		stop();
	}

	private void pause() {
		// A pause in Stopped or Paused does nothing.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
		else if (state == PlayerState.Preparing) {
			// During preparation player.pause cannot be called yet, so the request is kept for
			// onPrepared.
			playWhenPrepared = false;
		}
	}

	private void resume() {
		if (state == PlayerState.Paused) {
			player.start();
			setState(PlayerState.Playing);
		}
		else if (state == PlayerState.Preparing) {
			// Resuming while preparing cancels an earlier pause request, so the track starts once
			// it is prepared.
			playWhenPrepared = true;
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		duration = -1;
		pendingSeek = -1;
		setState(PlayerState.Stopped);
		// stopSelf ends the started service; it stays alive only while screens remain bound.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		// Each transition made here reaches the playlist, the debug log and the STATE_CHANGED
		// broadcast together.
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		if (debugEnabled) {
			Log.d(TAG, newState.name() + " " + getNowPlayingText());
		}
		Intent intent = new Intent("com.torvevio.morocco16.broadcast.STATE_CHANGED");
		intent.putExtra("com.torvevio.morocco16.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * A play request for the track already paused (or preparing) resumes it while autoResume is
	 * set; any other track starts from its beginning.
	 */
	private void handlePlay(Intent intent) {
		// Without the extra, the previous player type is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (playlist != null) {
			// Without a TRACK_INDEX extra the playlist's current index is used, and a value of -1
			// is mapped to track 0.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
			if (index == -1) {
				index = 0;
			}
			// sameTrack needs a live player, so after a stop even the same track starts again from
			// the beginning. For example, with track 2 paused, a play intent for index 2 resumes
			// it when autoResume is set and restarts it when autoResume was cleared.
			boolean sameTrack = currentItem != null &&
					player != null &&
					AudioItem.isSameItem(currentItem, playlist.getItem(index));
			if (autoResume && sameTrack) {
				resume();
			}
			else {
				play(index);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only callbacks from the current player are acted on.
		if (mp != player) {
			return;
		}
		duration = mp.getDuration();
		// A seek asked for during preparation is applied before the start and then forgotten.
		if (pendingSeek >= 0) {
			mp.seekTo(pendingSeek);
			pendingSeek = -1;
		}
		if (playWhenPrepared) {
			mp.start();
			setState(PlayerState.Playing);
		}
		else {
			setState(PlayerState.Paused);
		}
	}

	/**
	 * The playlist advances by its repeat mode: ONE_TRACK plays the same track again, and the
	 * order follows the shuffle order in SHUFFLE mode.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// advance decides by repeat mode and shuffle order. false means the playlist has nothing
		// more, and the service stops.
		if (playlist != null && playlist.advance(AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player && currentItem != null) {
			fail(currentItem, new IOException("MediaPlayer error " + what + ", " + extra));
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		Intent intent = new Intent("com.torvevio.morocco16.broadcast.POSITION_CHANGED");
		// The position is read from the player after the seek has completed.
		intent.putExtra("com.torvevio.morocco16.extra.SEEK_POSITION", mp.getCurrentPosition());
		broadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The cache service stays bound for this service's whole life, so cached files can be
		// found whenever a track starts. A failed bind leaves cacheServiceBound false.
		cacheServiceBound = bindService(
				new Intent(this, AudioCacheService.class),
				cacheConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns START_NOT_STICKY, so a killed service is not started again with no intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			// Next and previous start a track only when the playlist actually moves; otherwise
			// nothing changes.
			if (playlist != null && playlist.advance(AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				play(playlist.getCurrentIndex());
			}
		}
		autoResume = true;
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// State is set directly here, without a STATE_CHANGED broadcast. The shared playlist is
		// still marked Stopped, so its rows do not show a track that is no longer playing.
		releasePlayer();
		currentItem = null;
		state = PlayerState.Stopped;
		if (playlist != null) {
			playlist.setPlayerState(PlayerState.Stopped);
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		audioCacheService = null;
		super.onDestroy();
	}
}
