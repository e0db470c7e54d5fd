/*
 * Runs playlist requests one at a time on the IntentService worker thread. A load request reads a
 * playlist file and checks its age. An expand request fills the loaded playlist from four
 * string-array resources and may then save it. A save request writes the current playlist to a
 * file. The playlist passes between requests through the static loadedPlaylist field, so expand
 * and save depend on an earlier load or on setLoadedPlaylist. Each step records a PlaylistStatus
 * in a volatile field and in private shared preferences, outcomes go out as local broadcasts, and
 * cancel requests arrive through onStartCommand on the main thread.
 */
package com.drasaren.Media.aghani.zaman;

import static com.drasaren.Media.aghani.zaman.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audio482338_PlaylistManager extends IntentService {
	
	/**
	 * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
	 */
	public Audio482338_PlaylistManager() {
		super("Audio482338_PlaylistManager");
	}

	/**
	 * Shared by the action strings and, through BROADCAST_PREFIX, by every broadcast action;
	 * getActionPrefix exposes it to other code.
	 */
	private static final String ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio482338.PlaylistManager.";
	
	// Action to load a playlist. It takes one parameter, the name of the file containing a playlist.
	private static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";

	// Action to expand/fill in data for a loaded playlist. It takes a playlist file name to write
	// back to as its parameter.
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	
	// Action to save the loaded playlist to a file.
	private static final String ACTION_SAVE		= ACTION_PREFIX + "action.SAVE";
	
	// Action to cancel load and expansion.
	private static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts are sent through the LocalBroadcastManager.
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * PLAYLIST_LOADED carries the file name and playlist id, NOT_LOADED the status name and file
	 * name, EXPANDED the playlist id, SAVED the file name, and ERROR the status name plus
	 * whichever of file name or id is known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a different prefix from the actions (no Audio482338 part), so receivers must
	 * use these constants rather than build keys from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.drasaren.Media.aghani.zaman.PlaylistManager.";

	static final String EXTRA_FILENAME			= EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when handling an expand request, and ignored when the file name extra is an empty
	 * string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read with a default of one day when absent; zero or below turns the age check off, which is
	 * what createLoadIntent sends.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread see the loader and expander that
	 * the worker thread created, and can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Mirrored to preferences by setStatus, where the static query methods read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREF_PLAYLISTMANAGER = "com.drasaren.Media.aghani.zaman.Audio482338.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Set by a cancel request; the load and expand handlers check it and report a cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which an IntentService stops once its
	 * queue is empty; a later successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so stopping the service does not cut a save short;
		// a pending or running load is marked cancelled.
		if (status != SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; loadPlaylist applies it.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty file name ends the request with ERROR_LOADING and an error
			// broadcast.
			if (null == filename || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after the load returns, so a playlist read while a cancel arrived is dropped
			// and reported as CANCELLED_LOADING.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Only a successful load replaces the shared playlist; receivers get the file name and
			// id and fetch the object through getLoadedPlaylist.
			if (null != loadedPlaylist) {
				if (null != loadedPlaylist) {
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio482338_PlaylistManager.loadedPlaylist = loadedPlaylist;
					loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
					loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedBroadcast);
				}
			} else {
				// Reached for stale, missing or unreadable files; the status extra set by
				// loadPlaylist tells receivers which.
				Intent notLoadedBroadcast = new Intent();
				notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
				notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedBroadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			// Works on the playlist left by an earlier load; without one it fails at once with
			// ERROR_EXPANDING.
			Playlist loadedPlaylist = Audio482338_PlaylistManager.loadedPlaylist;
			if (null == loadedPlaylist) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
			String filename = null;
			Playlist expandedPlaylist = null;
			// Ids default to 0 when absent, and getStringArray throws Resources.NotFoundException
			// for an unknown id, so callers must pass all four.
			int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding is considered only when the file name extra is not an empty
			// string; the flag itself defaults to false.
			boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else {
				Resources r = getResources();
				if (null != r) {
					// Stored in the field before work starts so a cancel request can reach it; the
					// owner class, source, shuffle and repeat settings of the loaded playlist are
					// copied onto it.
					this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
					if (null != expander) {
						// The arrays are handed to expand in this order: file names, titles,
						// descriptions, track types.
						String[] fileNames 		= r.getStringArray(filesResId);
						String[] titles	   		= r.getStringArray(titlesResId);
						String[] descriptions 	= r.getStringArray(descrsResId);
						String[] trackTypes	  	= r.getStringArray(tracksResId);
						expander.ownerClassName = loadedPlaylist.ownerClassName;
						expander.source = loadedPlaylist.source;
						expander.shuffleMode = loadedPlaylist.shuffleMode;
						expander.repeatMode = loadedPlaylist.repeatMode;
						expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrived during expand discards the result even if build produced one.
			if (null != expander && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// AudioService is told before the broadcast, and the expanded playlist replaces the
			// loaded one, so a later save or expand works on the expanded version.
			if (null != expandedPlaylist) {
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (null != expandedPlaylist) {
					Intent expandedBroadcast = new Intent();
					expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio482338_PlaylistManager.loadedPlaylist = expandedPlaylist;
					expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedBroadcast);
				}
				// Reuses this request's file name; savePlaylist sends its own saved or error
				// broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before savePlaylist checks its inputs; a missing playlist or file name
			// then turns it into ERROR_SAVING.
			setStatus(SAVING);
			Playlist loadedPlaylist = Audio482338_PlaylistManager.loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
    }
	
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit load request for this service; a max age of 0 turns the staleness check
	 * off, so any stored playlist is accepted.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD
								, null
								, c
								, Audio482338_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist only when it was read and is fresh, and otherwise returns null. The
	 * reason is left in status: unchanged on cancel, ERROR_LOADING on failure or IOException,
	 * NOT_FOUND for a missing file, and STALE when it is too old.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before load so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(ERROR_LOADING);
					return result;
				}
				// With a max age of 86,400,000 ms and a file stamped 90,000,000 ms before now, the
				// age exceeds the maximum, so the result is STALE; a future timestamp gives a
				// negative age and is stale too.
				long ageMilliSecs = now - loader.timestamp;
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (java.io.FileNotFoundException fnfe) {
				setStatus(NOT_FOUND);
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status rather than a service instance, so it works from any component
	 * and after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * An absent key yields UNKNOWN; a stored string that is not a PlaylistStatus name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			String stored = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stored);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code seed the playlist that expand and save use, with no load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * The new loader wrapping the playlist replaces the field, which is why onDestroy checks for
	 * SAVING before cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(SAVED);
			Intent savedBroadcast = new Intent();
			savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			savedBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedBroadcast);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy with an earlier request. The cancel intent is still queued, where
	 * onHandleIntent does nothing with it, and stopSelf leads to onDestroy cancelling whatever is
	 * left.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a status read from preferences after this call returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is what tells ERROR_LOADING, CANCELLED_EXPANDING and the other failures
	 * apart; the file name and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
}
