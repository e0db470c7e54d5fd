/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is written both to a field and to a
 * private shared-preferences file, so the static getStatus and the is* helpers can read it without
 * a service instance. The loaded or expanded playlist is kept in a static field: EXPAND and SAVE
 * read it, so one of them only works after a LOAD or EXPAND has succeeded. CANCEL is acted on in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or expanding.
 */
package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio479201_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = 
		"com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.";
	
	private static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	
	private static final String EXTRA_PREFIX = 
		"com.drasaren.Media.aghani.zaman.PlaylistManager.";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		/**
		 * Applies only when a LOAD intent lacks the max-age extra; 86,400,000 ms is 24 × 60 × 60 ×
		 * 1000.
		 */
		static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 
			86400000L; // 24h
	
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
		public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * The status has its own preferences file and key, so any ContextWrapper can read it, even
	 * when no service is running.
	 */
	private static final String STATUS_PREFS_NAME = 
		"com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager";
	private static final String STATUS_PREFKEY = 
		"STATUS";
	
	private static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static so it outlives each service instance; a successful load or expand sets it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio479201_PlaylistManager(
	) {
		super("Audio479201_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the max age to 0, which makes loadPlaylist skip its staleness test and accept a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(
		Context context, 
		String filename
	) {
		Intent loadIntent = new Intent(
			ACTION_LOAD, 
			null, 
			context, 
			Audio479201_PlaylistManager.class
		);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(
			EXTRA_MAX_AGE_MILLISECS, 
			0L
		);
		return loadIntent;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it turns the stored enum name
	 * written by setStatus back into a value.
	 */
	static PlaylistStatus getStatus(
		ContextWrapper context
	) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = context.getSharedPreferences(
			STATUS_PREFS_NAME, 
			Context.MODE_PRIVATE
		);
		if (statusPrefs != null && 
			statusPrefs.contains(STATUS_PREFKEY)
		) {
			String statusString = statusPrefs.getString(
				STATUS_PREFKEY, 
				PlaylistStatus.UNKNOWN.name()
			);
			returnStatus = PlaylistStatus.valueOf(statusString);
		}
		
		return returnStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(
		ContextWrapper context
	) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(
		ContextWrapper context
	) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
		// both return true.
		return (
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING
		);
	}
	
	static boolean isSaving(
		ContextWrapper context
	) {
		PlaylistStatus status = getStatus(context);
		return (
			status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING
		);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While SAVING the loader is left alone, so a save in progress is not marked cancelled;
		// the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && 
				(
					this.playlistLoader.isPending() || 
					this.playlistLoader.isRunning()
				)
			) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && 
			(
				this.playlistExpander.isPending() || 
				this.playlistExpander.isRunning()
			)
		) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The field is set before the commit, and the commit writes synchronously, so a getStatus call
	 * made after this returns already sees the new value.
	 */
	private void setStatus(
		PlaylistStatus _status
	) {
		
		this.status = _status;
		
		SharedPreferences statusPrefs = getSharedPreferences(
			STATUS_PREFS_NAME, 
			Context.MODE_PRIVATE
		);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusPrefsEditor = 
				statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(
					STATUS_PREFKEY, 
					_status.name()
				);
				statusPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loads without cancel or failure and passes the age test;
	 * otherwise it returns null and sets the status to give the cause (for cancellation the caller
	 * sets it). Example: with a max age of 86,400,000 and a saved timestamp 90,000,000 ms before
	 * now, age exceeds the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(
		String loadFilename, 
		long maxAgeMilliseconds
	) {
		Playlist playlist = null;
		
		this.playlistLoader = 
			new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before load() so that the age reflects when the request
				// started.
				long now = System.currentTimeMillis();
				
				this.playlistLoader.load(this, loadFilename);
				if (!this.playlistLoader.isCancelled() && 
					!this.playlistLoader.isFailed()
				) {
					long age = now - this.playlistLoader.timestamp;
					// A timestamp later than now gives a negative age and is also treated as
					// stale; a max age of 0 or below turns the test off.
					if (maxAgeMilliseconds > 0 && 
						(
							age < 0 || 
							age > maxAgeMilliseconds
						)
					) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistLoader.getPlaylist(this);
						
						// FRESH is stored before AudioService hears of the playlist, so a status
						// read during that callback already shows FRESH.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from save; only the return after a successful save
	 * avoids that path.
	 */
	private void savePlaylist(
		Playlist playlist, 
		String saveFilename
	) {
		if (playlist != null && 
			saveFilename != null && 
			!"".equals(saveFilename)
		) {
				
			setStatus(PlaylistStatus.SAVING);
				
			// Replaces the field with a loader built around the given playlist, so a later CANCEL
			// or onDestroy acts on this saving loader.
			this.playlistLoader = 
				new Playlist.PlaylistLoader(playlist);
		
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, saveFilename);
					
					setStatus(PlaylistStatus.SAVED);
						
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					savedBroadcast.addCategory(
						Intent.CATEGORY_DEFAULT
					);
					savedBroadcast.putExtra(
						EXTRA_FILENAME, 
						saveFilename
					);
					this.broadcastManager.sendBroadcast(
						savedBroadcast
					);
					
					return;
				}
				catch (IOException ioe) {
					
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(saveFilename, null);
	}
	
	/**
	 * Callers set the failure status first, because the receiver learns the cause from
	 * EXTRA_STATUS; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(
		String filename, 
		String playlistId
	) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		errorBroadcast.putExtra(
			EXTRA_STATUS, 
			this.status.name()
		);
		if (filename != null) {
			errorBroadcast.putExtra(
				EXTRA_FILENAME, 
				filename
			);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(
				EXTRA_PLAYLIST_ID, 
				playlistId
			);
		}
		this.broadcastManager.sendBroadcast(
			errorBroadcast
		);
	}
	
	@Override
	protected void onHandleIntent(
		Intent intent
	) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action) ) {
				
				// LOADING is stored before the filename is checked, so even a rejected request
				// briefly shows as loading.
				setStatus(PlaylistStatus.LOADING);
				
				final String loadFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long playlistMaxAgeMilliseconds = 
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS
					);
				
				if (loadFilename == null || 
					"".equals(loadFilename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(loadFilename, null);
				}
				else {
					Playlist playlist = 
						loadPlaylist(
							loadFilename, 
							playlistMaxAgeMilliseconds
						);
					
					// Any cancel signal wins, even if loadPlaylist already returned a playlist:
					// the service flag, the loader's state, or an expander left from an earlier
					// EXPAND handled by this same instance.
					if (this.cancelled || 
						(
							this.playlistLoader != null && 
							this.playlistLoader.isCancelled()
						) || 
						(
							this.playlistExpander != null && 
							this.playlistExpander.isCancelled()
						)
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(loadFilename, null);
					}
					else if (playlist == null) {
						
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED
						);
						notLoadedBroadcast.addCategory(
							Intent.CATEGORY_DEFAULT
						);
						notLoadedBroadcast.putExtra(
							EXTRA_STATUS, 
							this.status.name()
						);
						notLoadedBroadcast.putExtra(
							EXTRA_FILENAME, 
							loadFilename
						);
						this.broadcastManager.sendBroadcast(
							notLoadedBroadcast
						);
					}
					else {
						if (playlist != null) {
								
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(
								BROADCAST_PLAYLIST_LOADED
							);
							loadedBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT
							);
							// The shared playlist is set before sending, so receivers that call
							// getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							loadedBroadcast.putExtra(
								EXTRA_FILENAME, 
								loadFilename
							);
							loadedBroadcast.putExtra(
								EXTRA_PLAYLIST_ID, 
								playlist.id
							);
							this.broadcastManager.sendBroadcast(
								loadedBroadcast
							);
						}
					}
				}
			}
			else if ( ACTION_EXPAND.equals(action) ) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a template from an earlier load or expand; without one it fails
				// at once with no playlist id in the error.
				final Playlist template = currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
				final String templatePlaylistId = 
					template.id;
				// A missing resource-id extra gives 0, which is not a valid resource id, so
				// getStringArray below throws Resources.NotFoundException.
				final int filesResId = 
					intent.getIntExtra(
						EXTRA_FILES_RES_ID, 
						0
					);
				final int titlesResId = 
					intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 
						0
					);
				final int descriptionsResId = 
					intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 
						0
					);
				final int trackTypesResId = 
					intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 
						0
					);
				final String expandFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// The save runs only if the flag is true and the filename is not empty; a null
				// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveExpansion = 
					(
						"".equals(expandFilename) == false &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, 
							false
						)
					);
				
				Playlist expansion = null;
				// Cancellation is checked once before the build; a cancel that arrives during
				// expand is caught later through playlistExpander.isCancelled().
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, template.id);
					return;
				}
				else if (template != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.playlistExpander = 
							new Playlist.PlaylistExpander(
								template.id, 
								template.folder
							);
						if (this.playlistExpander != null) {
							String[] files = 
								resources.getStringArray(
									filesResId
								);
							String[] titles = 
								resources.getStringArray(
									titlesResId
								);
							String[] descriptions = 
								resources.getStringArray(
									descriptionsResId
								);
							String[] trackTypes = 
								resources.getStringArray(
									trackTypesResId
								);
							// The expansion inherits the template's owner, source and modes. Only its
							// tracks come from the resource arrays.
							this.playlistExpander.ownerClassName = 
								template.ownerClassName;
							this.playlistExpander.source = 
								template.source;
							this.playlistExpander.shuffleMode = 
								template.shuffleMode;
							this.playlistExpander.repeatMode = 
								template.repeatMode;
							expansion = 
								this.playlistExpander
								.expand(
									files, 
									titles, 
									descriptions, 
									trackTypes
								)
								.build();
						}
					}
				}
				if (this.playlistExpander != null && 
					this.playlistExpander.isCancelled()
				) {
					setStatus(
						PlaylistStatus.CANCELLED_EXPANDING
					);
					
					broadcastError(null, templatePlaylistId);
				}
				else {
					if (expansion != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expansion);
						
						if (expansion != null) {
							
							Intent expandedBroadcast = 
								new Intent();
							expandedBroadcast.setAction(
								BROADCAST_PLAYLIST_EXPANDED
							);
							expandedBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT
							);
							// The expansion replaces the shared playlist, so a later SAVE or
							// EXPAND works on it rather than on the template.
							currentPlaylist = expansion;
							expandedBroadcast.putExtra(
								EXTRA_PLAYLIST_ID, 
								expansion.id
							);
							this.broadcastManager.sendBroadcast(
								expandedBroadcast
							);
						
						}
						
						// Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
						// so the final status reflects the save.
						if (saveExpansion) {
							savePlaylist(
								expansion, 
								expandFilename
							);
						}
					}
					else {
						setStatus(
							PlaylistStatus.ERROR_EXPANDING
						);
						
						broadcastError(null, templatePlaylistId);
					}
				}
			}
			else if ( ACTION_SAVE.equals(action) ) {
				
				// SAVING is stored before the inputs are checked; savePlaylist sets it again only
				// when the playlist and filename are valid.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist saveP = 
					currentPlaylist;
				final String saveFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(
					saveP, 
					saveFilename
				);
			}
			else if ( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while an
	 * earlier intent is still inside onHandleIntent. The CANCEL intent is then passed to the
	 * superclass as usual.
	 */
	@Override
	public int onStartCommand(
		Intent intent, 
		int flags, 
		int startId
	) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through cancel(); both are then seen by the checks in
					// onHandleIntent.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(
			intent, 
			flags, 
			startId
		);
	}
	
}
