/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker, picks
 * the job from the intent action, and reports each outcome as a broadcast. The result of a load or
 * expand goes into a static playlist that SAVE and EXPAND then work on, and that callers can read
 * or replace through getCurrentPlaylist and setCurrentPlaylist. Every state change goes through
 * setStatus, which also writes the status to shared preferences, so other components can poll it
 * with readStatus and the is... helpers without holding the service. A CANCEL intent is acted on
 * in onStartCommand on the main thread: it flags the store and the expander that the worker may be
 * using, then stops the service.
 */
package com.torvevio.morocco16;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68320_PlaylistManager extends IntentService {
	/**
	 * Set only by CANCEL in onStartCommand and cleared nowhere here, so afterwards any LOAD that
	 * reaches loadPlaylist on this instance reports CANCELLED_LOADING, and any EXPAND with a
	 * current playlist returns early.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because the worker replaces it while onStartCommand and onDestroy read it on the
	 * main thread.
	 */
	private volatile PlaylistStore cache;
	private volatile PlaylistExpander expander;
	/**
	 * The last value passed to setStatus; the error and not-loaded broadcasts send its name, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared by every instance of this
	 * class.
	 */
	private static Playlist currentPlaylist;

	public Audio68320_PlaylistManager() {
		super("Audio68320_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when it loaded and is within ttl. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long ttl) {
		Playlist result = null;
		// A fresh store per load keeps an earlier operation's cancel state and timestamp from
		// carrying over.
		cache = new PlaylistStore();
		
		if (cache != null) {
			try {
				// The clock is read before loading, so time spent reading doesn't count toward the
				// age.
				long now = System.currentTimeMillis();
				cache.load(this, playlistFilename);
				if(cache.isCancelled() || cache.isFailed()) {
					// nothing loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else { 
					long age = now - cache.timestamp;
					// A ttl of zero or less turns the check off. With ttl 86400000 and a store
					// stamped two days earlier, age is 172800000, which is above ttl, so the
					// result is STALE and null. A future timestamp gives a negative age and is
					// also STALE.
					if (ttl > 0 && (age < 0 || age > ttl)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// If readPlaylist throws IOException, FRESH is never set and the catch
						// below sets ERROR_LOADING.
						result = cache.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before IOException, since FileNotFoundException is a
				// subclass and a later handler would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when setStatus has never stored a value; valueOf throws
	 * IllegalArgumentException for a stored name that PlaylistStatus lacks.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.torvevio.morocco16.Audio68320.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}		
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio68320_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, such as a SAVE before any load, or a null or empty filename ends in
		// ERROR_SAVING with no write.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);			
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing cache here, with status SAVING, makes onDestroy leave this write alone.
			cache = new PlaylistStore(playlist);
			if (cache == null) {
				return;
			} else {
				try {
					cache.writePlaylist(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.torvevio.morocco16.Audio68320.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", playlistFilename);
					sendBroadcast(broadcastIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);			
				}
			}
			
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.torvevio.morocco16.Audio68320.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failing status first; filename and id are
	 * added only when not null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction("com.torvevio.morocco16.Audio68320.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);					
		intentError.putExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intentError.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intentError.putExtra("com.torvevio.morocco16.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}		
		sendBroadcast(intentError);

	}

	/**
	 * These helpers read the persisted value, so they reflect the last setStatus of any instance,
	 * even one already destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}		

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}		

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}		

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The store is marked cancelled only when it is pending or running and no save is under way; a
	 * pending or running expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		// cancel any in-progress cache I/O operation
		if (status != PlaylistStatus.SAVING && cache != null) {
			if (cache.isPending() || cache.isRunning()) {
				cache.state = PlaylistStatus.CANCELLED;
			}
		}
		
		// cancel any in-progress playlist expansion operation
		if (expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	

	/**
	 * Intents are handled one at a time in arrival order, so a LOAD sent before an EXPAND sets the
	 * playlist that the EXPAND uses.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {			
			final String action = intent.getAction();

			if ("com.torvevio.morocco16.Audio68320.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);

				// get playlist filename
				String playlistFilename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");
				
				// get ttl value
				long ttl = intent.getLongExtra("com.torvevio.morocco16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Without a MAX_AGE_MILLISECS extra the ttl is 86400000 ms, which is 24 hours. A
				// missing or empty filename fails here, before any store exists.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);			
				} else {

					playlist = loadPlaylist(playlistFilename, ttl);
						
					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL is discarded. An expander cancelled during an earlier EXPAND also
					// marks this load cancelled.
					if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);			
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction("com.torvevio.morocco16.Audio68320.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							intentPlaylistLoaded.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(intentPlaylistLoaded);
						} 
						
					} else {
						// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent intentFailure = new Intent();
						intentFailure.setAction("com.torvevio.morocco16.Audio68320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentFailure.addCategory(Intent.CATEGORY_DEFAULT);					
						intentFailure.putExtra("com.torvevio.morocco16.PlaylistManager.extra.STATUS", status.name());
						intentFailure.putExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(intentFailure);
					}
				} 
			} else if ("com.torvevio.morocco16.Audio68320.PlaylistManager.action.EXPAND".equals(action)) {

				Playlist expandedPlaylist;
				
				setStatus(PlaylistStatus.EXPANDING);				

				// Copied to a local, so the whole expansion uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist originPlaylist = currentPlaylist;

				if (originPlaylist != null) {
					String playlistId = originPlaylist.getId();
					// A missing resource-id extra defaults to 0 and is passed to getStringArray
					// unchanged.
					int filesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.torvevio.morocco16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpanding = true;
					// An empty filename turns saving off. With a null filename the
					// SAVE_AFTER_EXPANDING extra is still read, and a true value ends in
					// ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false; 
					} else {
						saveAfterExpanding = intent.getBooleanExtra("com.torvevio.morocco16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylist.getId());
						expandedPlaylist = null;
						return;
						
					} else if (originPlaylist != null) {

						Resources resources;		

						resources = getResources();
						if (resources != null) {

							// Stored in the field before building, so a CANCEL or onDestroy on the
							// main thread can cancel it while build runs.
							expander = new PlaylistExpander(originPlaylist.getId(), originPlaylist.getName());
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Keeps the origin's id, name, modes and owner class name, and
								// takes its tracks from the four resource arrays.
								expandedPlaylist = expander
									.setBuildMode(originPlaylist.getBuildMode())
									.setPlaylistMode(originPlaylist.getPlaylistMode())
									.setRepeatMode(originPlaylist.getRepeatMode())
									.setOwnerClassName(originPlaylist.getOwnerClassName())
									.addTracks(fileNames, titles, descriptions, trackTypes)
									.build();									

							} else {
								expandedPlaylist = null;
							}
							
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Cancellation wins over a built result, which then never replaces the current
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);			
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction("com.torvevio.morocco16.Audio68320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra("com.torvevio.morocco16.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(intentPlaylistExpanded);
						}

						// Runs after the EXPANDED broadcast, so the status then moves to SAVING
						// and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);			
					} 
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);			
				}
			} else if ("com.torvevio.morocco16.Audio68320.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.torvevio.morocco16.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.torvevio.morocco16.Audio68320.PlaylistManager.action.CANCEL".equals(action)) {
				// done in onStartCommand()
			}
		}
	}

	/**
	 * Called on the main thread before the intent is queued, so a CANCEL acts while an earlier
	 * intent is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancellation action
		if (intent != null) {			
			final String action = intent.getAction();

			if ("com.torvevio.morocco16.Audio68320.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (cache != null) {
					// Unlike onDestroy, this marks the store even while a save runs.
					cache.state = PlaylistStatus.CANCELLED;
				}
	
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			} 
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
