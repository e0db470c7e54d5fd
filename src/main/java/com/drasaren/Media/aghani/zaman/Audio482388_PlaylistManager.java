/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. LOAD reads a file with Playlist.PlaylistLoader
 * and turns it down as stale when it is older than the requested max age. EXPAND builds a larger
 * playlist from string-array resources with Playlist.PlaylistExpander and may then save it. SAVE
 * writes the last playlist. A successful load or expand is kept in the static lastPlaylist, which
 * EXPAND and SAVE read, so one of those must come first. Each status change is also written to
 * SharedPreferences so the static queries work without a service instance, while cancellation
 * arrives on the main thread through onStartCommand and sets volatile state that the worker
 * checks.
 */
package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482388_PlaylistManager extends IntentService {

	/**
	 * Returned by getActionPrefix, and every action and broadcast string below begins with it; the
	 * extra keys use a shorter prefix without the class number, so senders and receivers must use
	 * these exact constants.
	 */
	private static final String ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.";
	private static final String ACTION_LOAD = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.action.CANCEL";
	/**
	 * LOADED and NOT_LOADED answer LOAD, EXPANDED answers EXPAND, SAVED answers SAVE, and ERROR
	 * covers the remaining failure and cancel paths.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_EXTRA_FILENAME = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_STATUS = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_EXTRA_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private SharedPreferences file; SET_STATUS_ACTION is the single key in it, and
	 * it holds a PlaylistStatus name.
	 */
	private static final String PREF_KEY = "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager";
	private static final String SET_STATUS_ACTION = "STATUS";
	/**
	 * Max age used when a LOAD intent has no MAX_AGE extra: 86,400,000 ms is 24 hours.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

	/**
	 * Static, so it outlives each service instance within the process; it is set on a successful
	 * load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Shared between the main thread (onStartCommand, onDestroy) and the worker thread, so
	 * volatile makes each write visible without locking.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	public Audio482388_PlaylistManager() {
		super("Audio482388_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio482388_PlaylistManager.class);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check, because loadPlaylist tests maxAge > 0.
		i.putExtra(PLAYLIST_EXTRA_MAX_AGE, (long)0);
		return i;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; every other path returns null,
	 * with the reason left in status, except a cancelled load, which keeps the earlier status for
	 * onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		// Stored in the field before loading so onStartCommand and onDestroy can mark this loader
		// cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Loader is good to go.
					// Check playlist age.
					long age = startTime - loader.timestamp;
					// Age is measured from the start of the load: start 1,000,000, timestamp
					// 900,000 and maxAge 50,000 give age 100,000 > 50,000, so the status becomes
					// STALE and null is returned. A negative age, where the timestamp is after the
					// start, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Old playlist.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Got a playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores lastPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
				// Playlist stale, failed or cancelled.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Reached for stale, failed or cancelled loads, with playlist still null.
				return playlist;
			}
			catch (FileNotFoundException e0) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e1) {
				e1.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Update status.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the stored status rather than a live instance, so callers see the last status written
	 * by any instance, or UNKNOWN when none was stored; a stored name that is no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_KEY, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SET_STATUS_ACTION)) {
				String statusName = PlaylistStatus.UNKNOWN.name();
				statusName = prefs.getString(SET_STATUS_ACTION, statusName);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Sends BROADCAST_PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save playlist.
		boolean failed = true;
		if (playlist != null && filename != null && !("").equals(filename)) {
			// SAVING is set before the loader field is replaced, so onDestroy, which skips
			// cancelling while SAVING, leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			failed = false;
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast completion.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so getStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Store current status in SharedPreferences.
		SharedPreferences prefs = getSharedPreferences(PREF_KEY, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SET_STATUS_ACTION, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the failure status before calling; a
	 * null filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create status broadcast intent.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_EXTRA_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when not saving, so destruction does not stop a save in
		// progress; a running or pending expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Cancel loader if necessary.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// Cancel expander if necessary.
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread in arrival order, so a LOAD queued before an EXPAND finishes first
	 * and, when it succeeds, sets lastPlaylist for it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action;
		Playlist playlist = null;
		Intent replyIntent;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are checked, so isLoading reports true from
				// the start of the request.
				setStatus(PlaylistStatus.LOADING);
				// Extract request parameters.
				final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
				// A missing extra means the one-day default; newLoadIntent passes 0, which turns
				// the age check off.
				final long maxAge = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE);
				// Load playlist.
				if (filename != null && !"".equals(filename)) {
					// Load playlist. Must run on (IntentService hander) thread, not UI thread.
					playlist = loadPlaylist(filename, maxAge);
					// The cancel path sets the loader state from the main thread, so it is checked
					// after loadPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// A cancel from any of the three sources discards what was loaded: it is
						// not stored in lastPlaylist and no LOADED broadcast is sent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					// A missing or empty filename fails before any loader is made.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Broadcast message from playlist
				if (playlist != null) {
					replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so a receiver calling getLastPlaylist gets this
					// playlist.
					lastPlaylist = playlist;
					replyIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
					replyIntent.putExtra(PLAYLIST_EXTRA_ID, playlist.id);
					broadcastManager.sendBroadcast(replyIntent);
				}
				else {
					replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why, for example STALE, NOT_FOUND or
					// ERROR_LOADING as left by loadPlaylist.
					replyIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
					replyIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(replyIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Load playlist. Must run on (IntentService handler) thread, not UI thread.
				playlist = lastPlaylist;
				String playlistId = null;
				String filename = null;
				boolean save = false;
				Resources res;
				if (playlist != null) {
					playlistId = playlist.id;

					// Extract request parameters.
					int filesId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING to be true and an empty filename turns it
					// off; a null filename still passes, and savePlaylist then reports
					// ERROR_SAVING.
					save = ((filename == null || !("").equals(filename)) &&
							intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion stops here, before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						// expand playlist()
						res = getResources();
						if (res != null) {
							// Create expander.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								// Get playlist items (files, titles, and descriptions)
								String files[] = res.getStringArray(filesId);
								String titles[] = res.getStringArray(titlesId);
								String descriptions[] = res.getStringArray(descriptionsId);
								String trackTypes[] = res.getStringArray(trackTypesId);
								// Owner, source, shuffle and repeat settings are copied from the
								// current playlist so the built playlist keeps them.
								expander.ownerClassName = playlist.ownerClassName;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								// Expand and build playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Cancellation during expand is checked after it returns; the result is dropped
				// and lastPlaylist keeps the unexpanded playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// lastPlaylist is replaced by the expanded one only below.
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast message from playlist
					if (playlist != null) {
						replyIntent = new Intent();
						replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						replyIntent.putExtra(PLAYLIST_EXTRA_ID, playlist.id);
						broadcastManager.sendBroadcast(replyIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers get that first and then a
					// SAVED or ERROR broadcast.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist saves lastPlaylist and reports ERROR_SAVING when there is none.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * at once instead of waiting behind the request it cancels.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The worker checks this flag after loading, and before expanding.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still receives the intent, and onHandleIntent takes no action for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
