/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the Intent action, and reports each outcome as a local broadcast. A
 * successful load or expansion is kept in the static loadedPlaylist, and later expand and save
 * requests read it from there, so they depend on an earlier load in the same process. Each step
 * writes its PlaylistStatus to the status field and to SharedPreferences, where the static query
 * methods read it from any context. A cancel request is caught in onStartCommand on the main
 * thread, so it can flag and stop a loader or expander that the worker is still running.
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

public class Audio481523_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, and extras use the separate
     * EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.";
    private static final String
    ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
    ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String
    BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.";
    private static final String
    EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
    EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * This maximum age is used when a load Intent has no max-age extra: 86,400,000 ms is 24 hours.
     * createLoadIntent always sets the extra to 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * It is static, so a playlist loaded by one service instance is still there for expand or save
     * requests handled after that instance is destroyed, while the process lives. Each successful
     * load or expansion replaces it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The expander and loader fields are volatile because onStartCommand and onDestroy read them
     * on the main thread while onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A cancel request sets this and nothing in the class clears it, so every later load or expand
     * handled by the same instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    /**
     * This holds the last status written by setStatus, and broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;

    public Audio481523_PlaylistManager() {
        super("Audio481523_PlaylistManager");
    }

    /**
     * Creates an Intent that asks this service to load the given playlist file, with no maximum age.
     * @param context The Application context
     * @param filename The filename used for the load
     * @return The created {@link Intent} 
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio481523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads a playlist
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The loader goes in the field, not a local, so a cancel on the main thread can mark it
        // CANCELLED while load is running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when loading started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING, for
                // onHandleIntent to turn into CANCELLED_LOADING; only a failure is recorded here.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long lastLoadTime = loader.timestamp;
                // With maxAge 86400000, a file stamped 90,000,000 ms before the start gives an age
                // of 90000000. That is over the limit, so the load ends STALE. A timestamp later
                // than now gives a negative age and is also treated as stale.
                long age = currentTimeMillis - lastLoadTime;
                // only check if max file age is > 0
                if (maxAge > 0 &&
                    // if the file is too old, it's "stale" and null is returned
                    (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE); 
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the new playlist here, before onHandleIntent stores it in
                // loadedPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            // if the file doesn't exist, returns null ("not_found")
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            // in case of a file reader error, returns null ("error_loading")
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Method for retrieving the current status
     * @param contextWrapper The {@link ContextWrapper}
     * @return The {@link PlaylistStatus} status code from SharedPreferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the value setStatus saved, so callers outside the service instance see the
        // latest step. With nothing stored, the result is UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains(PREF_STATUS)) {
                String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
                
            }
        return status;
    }

    /**
     * @return the ACTION_PREFIX
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @param loadedPlaylist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio481523_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    // Saves the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected at once with ERROR_SAVING.
        // This also covers a save request that arrives before any playlist was loaded.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is kept in the field so a cancel from onStartCommand can reach it; onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            // LocalBroadcastManager matches categories the way an IntentFilter does, so a receiver
            // needs a filter that includes CATEGORY_DEFAULT to get these broadcasts.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * The field is updated and the name saved with commit, which writes synchronously, so the
     * static status queries see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status as its reason, so setStatus must be called
     * first. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Getter method for the currently loaded playlist
     * @return The {@link Playlist}
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Method to determine if expansion is occurring
     * @param contextWrapper The {@link ContextWrapper}
     * @return Whether or not the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Method to check if the current playlist is being loaded or is being expanded
     * @param contextWrapper The {@link ContextWrapper}
     * @return True or false indicating playlist loading status
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Method to check if the current playlist is being saved or is being expanded
     * @param contextWrapper The {@link ContextWrapper}
     * @return True or false indicating playlist saving status
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancels the playlist loader while it is loading or saving, unless the status is SAVING
        if (status != PlaylistStatus.SAVING && null != loader &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // aborts the playlist expander if it's running or pending
        if (null != expander) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    // Handles a received Intent
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load a playlist if the 'load' flag is set
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as the worker takes up this request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default, but createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves NOT_FOUND, STALE, ERROR_LOADING or FRESH, or leaves LOADING
                // if cancelled. The cancel check that follows overrides whichever status the load
                // left.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // If the load was cancelled, broadcasts an error
                if (cancelled || (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means the file was not found, stale or unreadable. The broadcast
                // carries the status name so receivers can tell these cases apart.
                if (null == playlist) {
                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                } else {
                    if (null != playlist) {
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver that at once
                        // sends an expand or save request finds it.
                        loadedPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
                return;
            }
            // Expand a playlist if the 'expand' flag is set
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier successful load or expansion. If
                // none is stored, it fails at once with ERROR_EXPANDING.
                final Playlist tempPlaylist = loadedPlaylist;
                String playlistId;
                if (tempPlaylist != null)
                    playlistId = tempPlaylist.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four array resource ids must be supplied, because the default 0 names no
                // resource and getStringArray throws for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag set and a filename that is not empty. A
                // null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean savePlaylistAfterExpansion = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.id);
                    return;
                } else if (null != tempPlaylist) {
                    Resources res = getResources();
                    if (null != res) {
                        // The new expander is stored in the field before expand runs, so a cancel
                        // from onStartCommand or onDestroy can stop it partway through.
                        expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.folder);
                        if (null != expander) {
                            final String[] filesArray = res.getStringArray(filesResId);
                            final String[] titlesArray = res.getStringArray(titlesResId);
                            final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander currentExpander = expander;
                            // The expander takes the loaded playlist's owner, source and modes; its
                            // tracks come from the resource arrays.
                            currentExpander.ownerClassName = tempPlaylist.ownerClassName;
                            currentExpander.source = tempPlaylist.source;
                            currentExpander.shuffleMode = tempPlaylist.shuffleMode;
                            currentExpander.repeatMode = tempPlaylist.repeatMode;
                            playlist = currentExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // A cancel during expand is reported as CANCELLED_EXPANDING even if expand still
                // returned a playlist, and loadedPlaylist is left unchanged.
                if ((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist replaces loadedPlaylist just below.
                    AudioService.onPlaylistExpanded(playlist);
                    // Receivers get only the id and can read the playlist itself back through
                    // getLoadedPlaylist.
                    if (null != playlist) {
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    // The save runs in the same worker call, so its SAVING, SAVED or ERROR_SAVING
                    // status overwrites EXPANDED and sends its own broadcast.
                    if (savePlaylistAfterExpansion)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // Save a playlist if the 'save' flag is set
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its checks pass. It sets ERROR_SAVING
                // instead when no playlist is loaded or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // onStartCommand runs on the main thread before the Intent is queued for the worker,
            // so a cancel takes effect while an earlier request is still running instead of
            // waiting its turn.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // This stops the service, which leads to onDestroy. The cancel Intent is still
                // handed to super below, and onHandleIntent ignores it if it gets there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
