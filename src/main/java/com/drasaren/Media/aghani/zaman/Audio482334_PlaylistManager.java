/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work by the
 * intent action, and reports each outcome to the app through local broadcasts. onHandleIntent
 * handles one intent at a time. Loading and saving go through loadPlaylist and savePlaylist, which
 * wrap Playlist.PlaylistLoader. Expanding builds a Playlist.PlaylistExpander from four
 * string-array resources. Every state change goes through setStatus, which keeps it in a volatile
 * field and also writes it to private shared preferences, so the static getStatus and isLoading
 * helpers can read it from any context. The result is kept in a static field that other classes
 * reach through getCurrentPlaylist and setCurrentPlaylist, and cancel requests are handled in
 * onStartCommand on the main thread.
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

public class Audio482334_PlaylistManager extends IntentService
{
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * The last value passed to setStatus; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by onStartCommand on the main thread and checked by the worker in the load and expand
     * branches.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared between threads: the worker creates it in loadPlaylist or savePlaylist, while
     * onStartCommand and onDestroy mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static so the playlist outlives this service instance and is shared with other classes
	 * through the getter and setter below.
	 */
	private static Playlist currentPlaylist;
    
    private static final String BROADCAST_ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.";

    /**
     * Name of the private preferences file in which setStatus stores the status under the key
     * STATUS.
     */
    private static final String PREFS_NAME = "com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager";
    
    private static final String ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.";
    
    private static final String EXTRA_PREFIX = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.";
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * A long extra read by the load branch; zero or a negative value accepts the file whatever its
     * age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Has effect only when a non-empty filename is also supplied; see the test in the expand
     * branch.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    /**
     * Carries PlaylistStatus.name() on not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    private static final String STATUS = "STATUS";
    
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio482334_PlaylistManager() {
        super("Audio482334_PlaylistManager");
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Builds an explicit intent for this service; with a max age of 0 the age test in loadPlaylist
     * always passes.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, 
                                   null, 
                                   context, 
                                   Audio482334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // force load the playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

	/**
	 * Reads the status last persisted by setStatus, returning UNKNOWN if none has been stored yet;
	 * valueOf throws if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, 
                                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return playlistStatus;
    }

	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * EXPANDING also counts as loading, and isSaving below counts it too, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which the framework runs before any onHandleIntent call, so every
        // broadcast below can use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left to run so the write can finish; the expander is
        // cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
		
		if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();
			}
		}
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used when the intent
                // carries no max age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                           24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns, so a playlist loaded during
                    // a cancel is discarded and only the error broadcast goes out.
                    if (cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (playlist != null) {
                        if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before
							// receivers hear of it.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
														  playlist.id);
							localBroadcastManager.sendBroadcast(playlistLoadedIntent);
						}
                    } else {
                        // Reached with the status loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers tell the cause apart through
                        // EXTRA_STATUS.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist playlistToSave = null;
                
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
                boolean saveAfterExpanding = false;
				
                // Expanding works on the current playlist, which must already be set by a load or
                // by setCurrentPlaylist; without one it reports ERROR_EXPANDING with no filename
                // or id.
                if (playlist != null) {
					playlistId = playlist.id;
					// The callers must supply all four resource ids: the default 0 is not a valid
					// resource id, and getStringArray would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, since "".equals(null) is false, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
				
                if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is seeded with the playlist's id and folder, and the owner,
						// source, shuffle and repeat settings are copied across so the expanded
						// playlist keeps them.
						this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
																			  playlist.folder);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions
								= resources.getStringArray(descriptionsResId);
							String[] trackTypes
								= resources.getStringArray(trackTypesResId);
                            
							this.playlistExpander.ownerClassName = playlist.ownerClassName;
							this.playlistExpander.source = playlist.source;
							this.playlistExpander.shuffleMode = playlist.shuffleMode;
							this.playlistExpander.repeatMode = playlist.repeatMode;
							playlistToSave = this.playlistExpander.expand(files, 
																	 titles, 
																	 descriptions, 
																	 trackTypes)
                                .build();
						}
					}
				}
                
                // Cancellation during expand is checked before the result is published, so a
                // cancelled expansion never replaces the current playlist.
                if (this.playlistExpander != null && 
					this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
                
                if (playlistToSave != null) {
                    // AudioService is told of the expanded playlist before the broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToSave);
					
					if (playlistToSave != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared current playlist.
						currentPlaylist = playlistToSave;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
														playlistToSave.id);
						localBroadcastManager.sendBroadcast(playlistExpandedIntent);
					}

                    // The save runs in this same worker call, so the status moves on from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlistToSave, filename);
					}
					return;
                }

                // Reached when getResources returned null or the expander produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread when each intent arrives, so a cancel can flag the running loader
     * and expander while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                
                if (playlistLoader != null) {
                    playlistLoader.state = 
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
                
                // stopSelf ends the service, and onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Wraps the playlist in a new loader and writes it to filename. A null playlist, a null or
     * empty filename, or an IOException leads to ERROR_SAVING and an error broadcast that carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared field, but onDestroy leaves the loader running while the
                // status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        
                        Intent playlistSavedIntent = new Intent();
                        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistSavedIntent);
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Returns the playlist only when the load succeeds and is fresh enough; otherwise it returns
     * null and sets the status: STALE, NOT_FOUND or ERROR_LOADING, or it leaves LOADING when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before the load starts, so the file's age is measured from the
                // start of the request.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // For example, a timestamp of 999,000,000 read at now = 1,000,000,000 gives an
                    // age of 1,000,000 ms, within the one-day default, so the playlist counts as
                    // FRESH; a timestamp in the future gives a negative age and counts as stale
                    // unless maxAge is 0 or less.
                    long lastModifiedAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
                    
                    if (maxAgeMillisecs <= 0 || 
                        (lastModifiedAgeMillisecs >= 0 && 
                            lastModifiedAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist as soon as it is loaded, before the
                        // caller sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Updates the in-memory field and the preferences together, and commit writes synchronously,
     * so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /*
     * Generic error broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the status set just before the call, so receivers learn which step
        // failed.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
