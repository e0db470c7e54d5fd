/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that expand and save read from. Each step
 * records a PlaylistStatus in a volatile field and also in private SharedPreferences, so other
 * components can query it through the static helpers without binding to the service. Outcomes go
 * out as local broadcasts: loaded, not loaded, expanded, saved, or a generic error carrying the
 * status name. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service. Expand needs lastPlaylist to have been set
 * first, by a load, an earlier expand or setLastPlaylist.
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

public class Audio482337_PlaylistManager extends IntentService {
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * this class only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onDestroy and CANCEL mark it cancelled by writing its
	 * state field directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio482337_PlaylistManager() {
		super("Audio482337_PlaylistManager");
	}
	
	/**
	 * Prefixes every action and broadcast name; with its trailing dot removed it also names the
	 * SharedPreferences file that holds STATUS.
	 */
	public static String getActionPrefix() {
		return "com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.";
	}
	
	/**
	 * Static, so it is shared across service instances and package callers; set after a successful
	 * load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;
	static Playlist getLastPlaylist() { return Audio482337_PlaylistManager.lastPlaylist; }
	static void setLastPlaylist(final Playlist playlist) {
		Audio482337_PlaylistManager.lastPlaylist = playlist;
	}

	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last setStatus value, used for the STATUS extra in broadcasts;
	 * onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads the persisted value, so callers see the last status even when no service instance is
	 * running; with no STATUS key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This name must match the one built in setStatus, or readers would open a different
		// preferences file.
		final SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	@Override public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
		// before the first broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// During a save the loader wraps the playlist being written, so it is left alone;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} 
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio482337_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
				// createLoadIntent sends 0 here, which turns off the age check in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l); // default: 1 day
				// A null filename also leaves FILENAME out of the error broadcast, because
				// broadcastError skips null extras.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked after loadPlaylist returns, so a playlist read while a
				// cancel arrived is neither stored nor announced as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Audio482337_PlaylistManager.lastPlaylist = playlist;
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio482337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio482337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((Audio482337_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist basePlaylist = Audio482337_PlaylistManager.lastPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylist.id;
				// Each of the four ids must name a string array; 0 is never a valid resource id,
				// so getStringArray would throw Resources.NotFoundException.
				final int filesResourceId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null one still reads the extra, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean shouldSave = ("".equals(filename) ? false : intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The new expander takes the base playlist's id and folder, and the lines
						// below copy its owner, source, shuffle and repeat modes so the built
						// playlist keeps them.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.ownerClassName = basePlaylist.ownerClassName;
							expander.source = basePlaylist.source;
							expander.shuffleMode = basePlaylist.shuffleMode;
							expander.repeatMode = basePlaylist.repeatMode;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander wins even when build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before lastPlaylist is replaced and the EXPANDED
					// broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Audio482337_PlaylistManager.lastPlaylist = playlist;
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio482337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs on the same worker thread, moving the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (shouldSave) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((Audio482337_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio482337_PlaylistManager.lastPlaylist, intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME"));
			} else if ((Audio482337_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// No-op.
			}
		}
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(Audio482337_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio482337_PlaylistManager.class);
		loadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL reaches work already
	 * running instead of waiting behind it in the queue; the intent is still passed to super and
	 * later hits the no-op branch.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio482337_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and its age is in
	 * range; otherwise it returns null with the status already set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the playlist's age.
				final long currentTimestampMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With the one-day default of 86400000 ms, a playlist saved two days ago has
					// an age of 172800000 ms, which is more than the limit, so the status becomes
					// STALE and null is returned.
					final long ageMillis = currentTimestampMillis - loader.timestamp;
					// A positive maximum age rejects saved playlists that are too old or dated in the future.
					if (maxAgeMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
	 * with no file written.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the wrapping loader in the field lets onDestroy see it during SAVING and leave
		// it alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio482337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * STATUS always carries the current status name; FILENAME and PLAYLIST_ID are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio482337_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The field is set first, and commit writes synchronously on the worker thread, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
