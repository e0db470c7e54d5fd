/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch from the intent
 * action: loading goes through loadPlaylist, expanding builds a new playlist from string-array
 * resources on top of the static current playlist, and saving writes that current playlist through
 * savePlaylist. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from other
 * components. A cancel intent is acted on in onStartCommand as soon as it arrives, marking the
 * active loader or expander cancelled without waiting behind queued work.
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

public class Audio478845_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for every action and broadcast name here; getActionPrefix returns it to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio478845.PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Results go out through LocalBroadcastManager with these actions; ERROR and
	 * PLAYLIST_NOT_LOADED also carry EXTRA_STATUS, the PlaylistStatus name at send time.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.drasaren.Media.aghani.zaman.Audio478845.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set only by a cancel intent and never cleared, so it stays set for the rest of this service
	 * instance's life and later loads and expands in the same instance end as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/* Playlist that was last loaded or expanded, or set by a caller */
	private static Playlist currentPlaylist;

	public Audio478845_PlaylistManager() {
		super("Audio478845_PlaylistManager");
	}

	/**
	 * Cancels any loading or expanding that is still running.
	 * Saving is left to finish.
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Only a pending or running loader or expander is touched; the loader is left alone while
		// a save is in progress, but the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) { // Can't cancel this operation if started.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Updates the in-memory status and persists its enum name; commit writes before returning, so
	 * getStatus called right afterwards from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status; a missing key gives UNKNOWN, and PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				newStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return newStatus;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so while an expand runs
	 * isExpanding, isLoading and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus currentStatus = getStatus(ctx);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus currentStatus = getStatus(ctx);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, which every caller sets just before
	 * calling; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when the load finished without cancel or failure and passed the
	 * age check; every other path returns null, leaving the reason in status, except a cancelled
	 * load, which leaves status unchanged.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from the moment before loading starts, not from when it ends.
				long startedTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) { // Is cancelled or thread went away
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long createdDate = playlistLoader.timestamp;
					long ageMillisecs = startedTime - createdDate;
					// With the 24-hour default (86400000 ms), a file stamped 90000000 ms before
					// the start is over the limit and becomes STALE; a timestamp later than the
					// start gives a negative age, also STALE; maxAgeMillisecs 0 skips the check
					// entirely.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						/* Let any current AudioService know about the loaded playlist. */ 
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException fnotfexc) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioexc) {
				ioexc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end with ERROR_SAVING plus
	 * an error broadcast carrying the file name; success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means a cancel intent marks this saving loader CANCELLED,
			// while onDestroy leaves it alone during SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				/*
				 * Send broadcast message so that listener can do something.
				 */
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error reporting below, which only the failure paths
				// reach.
				return;
			} catch (IOException ioexc) {
				ioexc.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
		return;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an intent that can be sent to this service to get it to load a playlist.
	 * @param context App context.
	 * @param playlistFileName file to load
	 * @return An intent used to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio478845_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Max age 0 turns off the staleness check, so loads started with this intent never become
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Ability for the caller to set the current playlist (presumably, after loading).
	 * @param newPlaylist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Ability for caller to get the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the broadcast manager used to report results.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, and every result
		// broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles a cancel request at once, before any queued work runs.
	 *
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread takes intents
			// one by one, so a queued cancel would only run after the current load or expand had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued through super, but none of the branches in
		// onHandleIntent match it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Method that does the work of the intent.
	 * Loads, expands or saves the playlist.
	 * @param intent The intent naming the action to perform.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the max-age extra, the limit defaults to 24 hours in milliseconds
			// (86400000).
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			// A missing or empty file name fails at once with ERROR_LOADING, without creating a
			// loader.
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
			}
			else {
				Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);

				// Cancellation is checked after loading returns and wins over a result: even a
				// fully loaded playlist is not made current or broadcast as loaded, and
				// CANCELLED_LOADING goes out as an error.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || // Is cancelled
						(playlistExpander != null && playlistExpander.isCancelled())) { // Is cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						/*
						 * Send broadcast message so that listener can do something.
						 */
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current playlist that later
						// expand and save requests work on.
						Audio478845_PlaylistManager.setCurrentPlaylist(newPlaylist);
						outIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
				} else {
					// Reached without a cancel when the result is STALE, NOT_FOUND or
					// ERROR_LOADING; the status extra tells listeners which of these it was.
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(outIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			/*
			 * expand the current playlist
			 */
			Playlist newPlaylist = null;
			// Expansion starts from the current playlist; without one, it ends with
			// ERROR_EXPANDING and an error broadcast that has no id.
			Playlist oldPlaylist = Audio478845_PlaylistManager.getCurrentPlaylist();
			if (oldPlaylist != null) {
				String playlistId = oldPlaylist.id;
				/*
				 * extract params from the intent if any
				 */
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the SAVE_AFTER_EXPANDING extra to be true and a file
				// name that is not empty.
				final boolean doSave = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that has already arrived stops this expand before anything is built;
				// the check further down then broadcasts the error.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the volatile field before expanding, so a cancel arriving on
						// the main thread can reach it while it runs.
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the owner, source and modes from the current playlist so the
							// expanded one keeps them.
							playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
							playlistExpander.source = oldPlaylist.source;
							playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
							playlistExpander.repeatMode = oldPlaylist.repeatMode;
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// As with loading, cancellation wins even when a playlist was built, and the error
				// carries the id of the playlist being expanded.
				if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) { // Is cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					// On success the order is: status EXPANDED, notify AudioService, replace the
					// current playlist and broadcast, then optionally save, which moves status on
					// to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					/*
					 * Let any active AudioService know that the playlist was expanded.
					 */
					AudioService.onPlaylistExpanded(newPlaylist);
					/*
					 * Send broadcast message so that listener can do something.
					 */
					if (newPlaylist != null) {
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio478845_PlaylistManager.setCurrentPlaylist(newPlaylist);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
					if (doSave) {
						savePlaylist(newPlaylist, playlistFileName);
					}
				}
				else {
					// A null result without a cancel, for example when getResources returned null,
					// is reported as ERROR_EXPANDING.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current right now, put there by an earlier load, expand
			// or setCurrentPlaylist; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = Audio478845_PlaylistManager.getCurrentPlaylist();
			savePlaylist(playlist, playlistFileName);
		}
	}
}
