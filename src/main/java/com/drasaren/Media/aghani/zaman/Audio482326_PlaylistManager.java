/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). CANCEL
 * is intercepted in onStartCommand on the main thread, so it can flag the running loader or
 * expander while the worker is still busy. Every state change goes through setStatus, which keeps
 * the volatile field and a SharedPreferences copy in step, so the static getStatus helpers can
 * read progress from any Context. The current playlist lives in a static field: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out.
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

public class Audio482326_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile for cross-thread visibility.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the job in
     * progress and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * broadcastError reads this field for its STATUS extra, so setStatus must run before any error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Both the incoming actions (LOAD, EXPAND, SAVE, CANCEL) and the outgoing broadcast actions
     * are built from this prefix, so receivers must filter on the same string.
     */
    public static String getActionPrefix() {
        return "com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager.";
    }

    public Audio482326_PlaylistManager() {
        super("Audio482326_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio482326_PlaylistManager.getActionPrefix()+"action.LOAD", null, context, Audio482326_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // runs when maxAgeMillisecs > 0.
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = this.getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit writes synchronously, so the new status is already stored when another
                // component calls getStatus right afterwards.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so destroying the service does not flag a save
        // that is in progress; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents in order, so a CANCEL handled only in onHandleIntent
        // would wait until the current job finished; checking it here lets it act at once.
        if (intent != null && (Audio482326_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, which is why onHandleIntent has
        // an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((Audio482326_PlaylistManager.getActionPrefix()+"action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
            // Without the extra, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day,
            // which fits in an int before widening.
            long maxAgeMillisecs = intent.getLongExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The cancel check comes before the null check because a cancelled load also
                // returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio482326_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is stored before the broadcast goes out, so a receiver
                    // that calls getLoadedPlaylist sees the new one.
                    setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio482326_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which lets receivers tell why nothing was loaded.
                    broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((Audio482326_PlaylistManager.getActionPrefix()+"action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = getLoadedPlaylist();
            if (playlistToExpand != null) {
                final String expandPlaylistId = playlistToExpand.id;
                // Each of the four ids must name a string array resource; the arrays are handed to
                // expand in this order.
                int filesResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAsFilename = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // A null filename passes this test, so save can still be true; savePlaylist then
                // sets ERROR_SAVING and broadcasts an error.
                if (!"".equals(saveAsFilename)) {
                    save = intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion began skips building the expander
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, expandPlaylistId);
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                        if (expander != null) {
                            final String[] arrFiles = res.getStringArray(filesResId);
                            final String[] arrTitles = res.getStringArray(titlesResId);
                            final String[] arrDescriptions = res.getStringArray(descriptionsResId);
                            final String[] arrTrackTypes = res.getStringArray(trackTypesResId);
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            expander.source = playlistToExpand.source;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;
                            expandedPlaylist = expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins over any result it produced.
                if (expander != null && expander.isCancelled()) { //Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, expandPlaylistId);
                } else if (expandedPlaylist != null) {  //Success
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast and
                    // before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio482326_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving after the broadcast moves the stored status from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, saveAsFilename);
                    }
                } else if (!cancelled) {    //Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, expandPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
            }
        } else if ((Audio482326_PlaylistManager.getActionPrefix()+"action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is held statically; savePlaylist reports ERROR_SAVING if
            // that is null or the filename is null or empty.
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME"));
        } else if ((Audio482326_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns null on cancel, failure, staleness, missing file or I/O error, and leaves the reason
     * in status; a plain cancel leaves status at LOADING so the caller can report
     * CANCELLED_LOADING. A negative age, meaning a timestamp later than start, also counts as
     * stale. For example, with the one-day default of 86,400,000 ms, a playlist stamped 90,000,000
     * ms before start is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(Audio482326_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = start - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(Audio482326_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about a fresh playlist only; stale or failed loads are
                // never passed on.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a later CANCEL or onDestroy acts on the saving
        // loader; onDestroy skips it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Audio482326_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio482326_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers must allow for
     * either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio482326_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Being static, this is shared by every instance of the service in the process and outlives
     * any single instance.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted value, so it works while the service is not running; it returns UNKNOWN
     * if nothing was ever stored, and Enum.valueOf throws if the stored string is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio482326.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING are grouped because expansion can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
