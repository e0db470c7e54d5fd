/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent actions that share one action prefix. onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to a PlaylistExpander fed from four string-array resources, and SAVE to
 * savePlaylist; each outcome goes out as a local broadcast. Every status change goes through
 * setStatus, which keeps it in a field and commits its enum name to private shared preferences, so
 * the static query methods can read it from any context. The current playlist sits in a static
 * field: EXPAND and SAVE act on whatever LOAD or EXPAND last stored there. CANCEL is handled in
 * onStartCommand on the main thread, which flags the running tasks and stops the service.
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

public class Audio482368_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value passed to setStatus; volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance and can be read through
	 * getLoadedPlaylist after the service stops.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy mark these tasks cancelled on the main thread
	 * while the worker is using them; loadTask holds the loader for saves as well as loads.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later request handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast path depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio482368_PlaylistManager() {
		super("Audio482368_PlaylistManager");
	}
	
	// Intent factory methods
	// ======================
	static Intent createLoadIntent(final Context context, final String filename) {
		// The action uses getActionPrefix but the extras use getExtraPrefix, and the two strings
		// differ, so readers must build extra keys with getExtraPrefix. A max age of 0 fails the
		// maxAgeMillisecs > 0 test in loadPlaylist, so the file is accepted at any age instead of
		// the one-day default.
		final Intent intent = new Intent(Audio482368_PlaylistManager.getActionPrefix() + 
				"action.LOAD", null, context, Audio482368_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
		intent.putExtra(getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled; the status is
	 * set in every case except cancelled reads.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Each call replaces any earlier loader, and onStartCommand and onDestroy cancel whichever
		// loader is current.
		this.loadTask = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (this.loadTask != null) {
			PlaylistStatus newStatus = null;
			try {
				// The time is taken before the read, so the age is measured from when the request
				// started.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				if (!this.loadTask.isCancelled() && !this.loadTask.isFailed()) {
					final long fileTimeMillis = this.loadTask.timestamp;
					// a file older than the allowed age (or dated in the future) counts as stale
					final long ageMillisecs = currentTimeMillis - fileTimeMillis; 
					// Example: with maxAge 86400000, a file two days old gives age 172800000,
					// which exceeds the limit, so the status is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {	
						// AudioService is notified before onHandleIntent stores the result and
						// broadcasts PLAYLIST_LOADED.
						result = this.loadTask.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// notify service
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loadTask.isFailed()) {
					// A loader that was cancelled but did not fail leaves newStatus null, so the
					// LOADING status set by onHandleIntent stays until the cancel check there
					// replaces it.
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				this.setStatus(newStatus);
			}
		}
		
		return result;
	}
	
	// Static status query methods
	// ===========================
	static PlaylistStatus getStatus(ContextWrapper contextProxy) {
		// Reads the same preferences file that setStatus writes, and returns UNKNOWN when no
		// status has ever been stored.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextProxy.getSharedPreferences(
				"com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// the following condition is used to check if there ever was a status preference stored
			if (prefs.contains("STATUS")) {
				// name of PlaylistStatus enum field is serialized, not toString value
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				ret = PlaylistStatus.valueOf(statusName);
			}
		}
		return ret;
	}
	
	public static String getActionPrefix() {
		// Broadcast receivers must match actions against this prefix, not the extra prefix.
		return "com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.";
	}
	
	private static String getExtraPrefix() {
		return "com.drasaren.Media.aghani.zaman.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		// Replaces the playlist that EXPAND and SAVE will act on next.
		loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as true, so a null playlist, a null or empty filename, or an IOException all end
		// in ERROR_SAVING and an error broadcast.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loadTask field; onDestroy leaves the loader alone while the status
			// is SAVING.
			this.loadTask = new Playlist.PlaylistLoader(playlist);
			if (this.loadTask != null) {
				try {
					this.loadTask.save(this, filename);
					error = false;
					this.setStatus(PlaylistStatus.SAVED);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here; broadcastError then omits the filename extra.
			this.broadcastError(filename, null);
		} else {
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
			// On success, PLAYLIST_SAVED carries the filename that was written.
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is updated first so broadcastError, which reads it, reports the new value.
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				// prefer storing name to string enum value
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so components that query the status see it before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status is current, so callers set the error status before calling this.
		intent.putExtra(getExtraPrefix() + "extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	// Static query methods
	// ====================
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextProxy) {
		// Relies on the persisted status, so it can be called from outside the service.
		return Audio482368_PlaylistManager.getStatus(contextProxy) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextProxy) {
		final PlaylistStatus status = Audio482368_PlaylistManager.getStatus(contextProxy);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextProxy) {
		final PlaylistStatus status = Audio482368_PlaylistManager.getStatus(contextProxy);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// IntentService overrides
	// =======================
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while saving because the same field then holds the save task.
		if (this.status != PlaylistStatus.SAVING && this.loadTask != null && 
				(this.loadTask.isPending() || this.loadTask.isRunning())) {
			this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraPrefix() + "extra.FILENAME");
				// If the extra is missing, the default is 86400000 ms (one day); createLoadIntent
				// always passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 86400000);
				Playlist loadedPlaylist = null;
				if ((filename == null) || ("").equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence over any result, whether it came from the
					// CANCEL flag or from either task.
					if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled()) ||
							(this.expandTask != null && this.expandTask.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(Audio482368_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getLoadedPlaylist see the new playlist.
							Audio482368_PlaylistManager.loadedPlaylist = loadedPlaylist;
							newIntent.putExtra(Audio482368_PlaylistManager.getExtraPrefix() + "extra.FILENAME", filename);
							newIntent.putExtra(Audio482368_PlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", 
									loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// The load returned null without being cancelled, so loadPlaylist has
						// already set STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra says
						// which.
						final Intent newIntent = new Intent();
						newIntent.setAction(Audio482368_PlaylistManager.getActionPrefix() + 
								"broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(Audio482368_PlaylistManager.getExtraPrefix() + "extra.STATUS", 
								this.status.name());
						newIntent.putExtra(Audio482368_PlaylistManager.getExtraPrefix() + "extra.FILENAME", 
								filename);
						this.broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local so a concurrent setLoadedPlaylist cannot change the playlist
				// in the middle of expanding.
				final Playlist toExpand = Audio482368_PlaylistManager.loadedPlaylist;
				if (toExpand != null) {
					final String savePlaylistId = toExpand.id;
					// Callers must supply all four resource ids; the default 0 is not a valid id,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(getExtraPrefix() + "extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(getExtraPrefix() + "extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(getExtraPrefix() + "extra.FILENAME");
					// Saving needs the flag and a non-empty filename; a missing filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					// expand incoming loaded playlist
					final String[] files;
					// Checked before any work, so a service that has already been cancelled
					// reports at once without touching resources.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, toExpand.id);
					} else if (toExpand != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expandTask = new Playlist.PlaylistExpander(toExpand.id, toExpand.folder);
							if (this.expandTask != null) {
								files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander receives the owner, source, shuffle and repeat
								// settings, so the expanded playlist keeps them.
								this.expandTask.ownerClassName = toExpand.ownerClassName;
								this.expandTask.source = toExpand.source;
								this.expandTask.shuffleMode = toExpand.shuffleMode;
								this.expandTask.repeatMode = toExpand.repeatMode;
								expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// end expand
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancellation was already reported before expanding
					} else if (this.expandTask != null && this.expandTask.isCancelled()) {
						// The expander was cancelled while running; its partial result is dropped.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, savePlaylistId);
					} else if (expandedPlaylist != null) {
						// AudioService is notified before the static playlist is replaced and
						// PLAYLIST_EXPANDED is broadcast.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(Audio482368_PlaylistManager.getActionPrefix() + 
									"broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio482368_PlaylistManager.loadedPlaylist = expandedPlaylist;
							newIntent.putExtra(Audio482368_PlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(newIntent);
						}
						// The save runs after the expanded broadcast, moving the status on from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when getResources returned null or the expander produced no
						// playlist.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, savePlaylistId);
					}
				} else {
					// No playlist was loaded, so there is no id to report.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio482368_PlaylistManager.loadedPlaylist, 
						intent.getStringExtra(getExtraPrefix() + "extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent may still be busy on the worker, so cancelling here reaches a running
		// task.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loadTask != null) {
					this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				// stopSelf() without a start id stops the service even when intents are still
				// queued.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued for the worker, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
