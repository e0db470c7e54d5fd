/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the working playlist in the static currentPlaylist for other components to read. A
 * load reads a saved file through a PlaylistLoader and may reject it as stale. An expand rebuilds
 * currentPlaylist from four string-array resources through a PlaylistExpander and may then save
 * the result, while a save writes currentPlaylist to a file. Each step records its PlaylistStatus
 * in SharedPreferences so static helpers can poll it, and sends its outcome as a local broadcast.
 * Cancel requests skip the queue in onStartCommand and flag the active loader and expander.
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

public class Audio479172_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from the main thread by onStartCommand and onDestroy
     * to cancel it, hence volatile; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel in onStartCommand and read by the load and expand paths; nothing in this
     * class clears it, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so getCurrentPlaylist and setCurrentPlaylist reach it without a service instance; a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Actions and broadcasts share the prefix from getActionPrefix, so senders and receivers must
     * build the same strings, e.g. ACTION_LOAD ends in "action.LOAD".
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_EXTRA_STATUS = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Extras a caller puts on requests: the four resource ids and the save flag drive an expand,
     * the filename a load or save, the max age a load.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public Audio479172_PlaylistManager() {
        super("Audio479172_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist so
     * a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio479172_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null and sets the status to say why: ERROR_LOADING on a
     * failed loader or IOException, NOT_FOUND on a missing file, STALE on an old or future-dated
     * file. A cancelled loader returns null and leaves the status as it was. On success it sets
     * FRESH and notifies AudioService before the caller stores the result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before load runs, so the age is measured from the request and the time spent
            // reading does not count.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            
            long dataAge = (now - loader.timestamp);
            
            // The age check runs only when maxAgeMillis is positive. E.g. timestamp 1000, now 5000
            // and max 3000 give an age of 4000 > 3000, so STALE; a timestamp later than now gives
            // a negative age and is stale too.
            if ((maxAgeMillis > 0) && ((dataAge < 0) || (dataAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    
    /**
     * Reads the status last committed by setStatus, so callers without a service instance can poll
     * it; UNKNOWN when nothing was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio479172.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // setStatus stores enum names, so valueOf can parse them; any other stored text would
            // make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.drasaren.Media.aghani.zaman.Audio479172.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED
     * with the filename, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING here also keeps onDestroy from cancelling this loader while the write runs.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and commits the name synchronously, so getStatus in another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio479172.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers set the error status first; the filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * IntentService runs this on its worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default of 86400000 ms (24 hours) applies;
            // createLoadIntent passes 0 to turn the check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist result = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel turns any outcome into
                // CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                                 ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    Intent loadErrorintent = new Intent();
                    loadErrorintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadErrorintent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadErrorintent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    loadErrorintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadErrorintent);
                } else if (result != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = result;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist held in currentPlaylist; with none, the request ends in
            // ERROR_EXPANDING.
            Playlist p = currentPlaylist;
            if (p != null) {
                final String playlistID = p.id;
                Playlist result = null;
                // Callers must pass all four array ids; an absent one reads as 0, which is not a
                // valid resource id.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one does not, and savePlaylist later
                // rejects it with ERROR_SAVING.
                final boolean saveIt = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel received before expansion starts ends the request without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(p.id, p.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // The expanded playlist keeps the owner, source, shuffle and repeat
                            // settings of the one it replaces.
                            expander.ownerClassName = p.ownerClassName;
                            expander.source = p.source;
                            expander.shuffleMode = p.shuffleMode;
                            expander.repeatMode = p.repeatMode;
                            result = (expander.expand(files, titles, descriptions, trackTypes)).build();
                        }
                    }
                }
                // Checked first so a cancel during expand wins over a null or partial result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (result == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist changes and before the EXPANDED
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    // The save runs after the broadcast, so receivers hear EXPANDED first and then
                    // SAVED or an error.
                    if (saveIt) {
                        savePlaylist(result, filename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist as it stands; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
     * or expand is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued, and onHandleIntent does
            // nothing for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
