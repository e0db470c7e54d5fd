/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each request moves a
 * status through setStatus, which stores it in a field and in SharedPreferences so readStatus and
 * its predicates can report it to other components, and each outcome is announced with a local
 * broadcast. The static currentPlaylist is the shared state: a successful load or expansion
 * replaces it, and EXPAND and SAVE read it, so EXPAND and SAVE have a playlist to work on only
 * after a load or setCurrentPlaylist has supplied one.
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

/**
 * An [IntentService] subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local
 * broadcasts. The current status is also stored in SharedPreferences.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 * @see PlaylistStatus
 * @see IntentService
 * @see android.app.Service
 */
public class Audio482343_PlaylistManager
        extends IntentService {

    /**
     * Static, so it outlives any single service instance; only a non-cancelled LOAD, a successful
     * EXPAND or setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value written by setStatus; broadcastError copies it into the ERROR
     * broadcast and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark this loader
     * cancelled while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so once set, later LOAD and
     * EXPAND requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Constructor for this intent service.
     */
    public Audio482343_PlaylistManager() {
        super("Audio482343_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference is not written until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent to load a playlist from the specified file
     * without a maximum age limit.
     *
     * @param context  the application context (typically an activity)
     * @param filename the filename from which the playlist is loaded
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Create the intent that will load the playlist file
        Intent intent = new Intent(
                "com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.LOAD",
                null, context, Audio482343_PlaylistManager.class);

        // Set the parameters for loading the playlist file
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the age check off in loadPlaylist; without this extra,
        // onHandleIntent would fall back to 86400000 ms. The action and extra keys must match the
        // strings onHandleIntent reads exactly.
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // Return the load intent to the caller
        return intent;
    }

    /**
     * Loads the specified playlist file and returns the playlist
     * it contains.
     *
     * @param filename   the filename of the playlist file to be loaded
     * @param maxAgeInMs the maximum age of the stored playlist
     *                   (zero or less disables the age check)
     * @return the loaded playlist, or null if it could not be loaded,
     * was cancelled or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        // The loader is kept in the field rather than a local so a CANCEL arriving during load can
        // reach it.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistStore != null) {
            PlaylistStatus failureStatus;
            try {
                // The time is taken before the load, so the age is measured against when the load
                // started, not when it ended.
                long nowInMs = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns null without changing the status, which stays LOADING
                // as set by onHandleIntent; a failed load sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageInMs = nowInMs - playlistStore.timestamp;
                    // Example: with maxAgeInMs 1000 and a timestamp 5000 ms before nowInMs, the
                    // age of 5000 exceeds 1000 and the result is STALE with null. A timestamp
                    // later than nowInMs gives a negative age and is also STALE.
                    if ((maxAgeInMs > 0L) && ((ageInMs < 0L) || (ageInMs > maxAgeInMs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = playlistStore.getPlaylist(this);
                    // AudioService is told about the playlist here, even though onHandleIntent may
                    // still reject it as cancelled and not make it current.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
                if (playlistStore.isFailed() && !playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; the order is what separates NOT_FOUND from ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        // Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
        // "action.CANCEL", and broadcasts are this prefix plus "broadcast." and a name.
        return "com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.";
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so any component can see the
     * worker's progress. A missing key gives UNKNOWN; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                currentStatus = PlaylistStatus.valueOf(
                        sharedPreferences.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These predicates all read the stored status, not the status field, so they work without
        // a reference to the running service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename or a null playlist fails at once; a null filename is then
        // left out of the error broadcast.
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the loader is created because onDestroy checks for SAVING and
        // then leaves this loader alone instead of marking it cancelled mid-save.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                // SAVED is stored before the broadcast goes out, so a receiver calling readStatus
                // already sees the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(
                        "com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is assigned first because broadcastError reads it, which is why callers always
        // call setStatus before broadcastError. commit writes synchronously, so the stored value
        // is current when this returns.
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers which failure or cancellation occurred, since all of
        // them share the single ERROR action.
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled; IntentService calls onCreate
        // before delivering intents to onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled so its result is not used after the
        // service goes away; a save in progress is deliberately left to finish.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistStore != null) &&
                ((playlistStore.isPending() ||
                        (playlistStore.isRunning())))) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.isPending() ||
                        playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an invalid filename
                // overwrites it with ERROR_LOADING straight away.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if the CANCEL flag is set, the loader was marked
                    // cancelled, or an expander left by an earlier EXPAND was cancelled. In that
                    // case a loaded playlist is discarded and CANCELLED_LOADING is reported.
                    if (!cancelled &&
                            ((playlistStore == null) ||
                                    (!playlistStore.isCancelled())) &&
                            ((playlistExpander == null) ||
                                    (!playlistExpander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only after the cancellation check,
                                // so a cancelled load leaves the previous playlist in place.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(
                                        "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra(
                                        "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra carries whatever loadPlaylist stored, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the current playlist; if nothing has been loaded or set, it
                // fails with ERROR_EXPANDING and an error broadcast without ids.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    // Each missing resource-id extra leaves 0, which is not a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                                    "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Takes a snapshot of the flag so a cancellation that was already present is
                    // reported here once, and the later else-if does not report it a second time.
                    boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so CANCEL or onDestroy can call cancel on it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.folder);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expanded playlist keeps the base playlist's owner, source
                                // and modes; only the items come from the resource arrays.
                                expander.ownerClassName = basePlaylist.ownerClassName;
                                expander.source = basePlaylist.source;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expandedPlaylist = expander
                                        .expand(filesArray,
                                                titlesArray,
                                                descriptionsArray,
                                                trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // After expansion, only the expander's own cancelled state is checked; a
                    // CANCEL sets it through playlistExpander.cancel as well as setting the flag.
                    if (!cancelledBeforeExpanding &&
                            ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it becomes current
                            // and before the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(
                                        "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast and overwrites the
                                // stored status with SAVED or ERROR_SAVING, so the status that
                                // remains stored is the save result.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                        }
                    } else if (!cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared current playlist; if none exists, savePlaylist replaces SAVING
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as an intent arrives, so CANCEL takes effect while
        // a queued request is still working instead of waiting its turn.
        if (intent != null) {
            if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, but onHandleIntent matches no
        // branch for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
