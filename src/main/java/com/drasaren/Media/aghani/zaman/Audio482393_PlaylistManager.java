/*
 * Runs playlist load, expand and save requests on a background worker, keeps a process-wide
 * current playlist, and reports each outcome through local broadcasts. Every step writes a
 * PlaylistStatus both to a field and to shared preferences, so the static status queries can read
 * progress from any context without binding to the service. A load replaces the current playlist
 * with one read from a file. An expand builds a new playlist from the current one plus
 * string-array resources, and can go on to save it. A cancel intent is caught in onStartCommand
 * before it is queued, and it flags the running loader or expander.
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

public class Audio482393_PlaylistManager extends IntentService {
  /**
   * Action, extra, preference and broadcast names are all built from the package name, so senders
   * and receivers must use these constants. The extra prefix leaves out the "Audio482393" segment
   * that the action names carry.
   */
  private static final String PACKAGE_NAME =
      Audio482393_PlaylistManager.class.getPackage().getName(),
      // Actions accepted:
      ACTION_PREFIX = PACKAGE_NAME + ".Audio482393.PlaylistManager.",
      ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
      ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
      ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
      ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
      // Extras accepted:
      EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.",
      EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
      EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
      EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
      EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
      // Shared prefs files & keys:
      PREF_FILENAME = PACKAGE_NAME + ".Audio482393.PlaylistManager",
      PREF_STATUS = "STATUS",
      // Broadcasts issued:
      ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
      ACTION_BROADCAST_PLAYLIST_LOADED =
          ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED",
      ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
          ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
      ACTION_BROADCAST_PLAYLIST_EXPANDED =
          ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
      ACTION_BROADCAST_PLAYLIST_SAVED =
          ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED",
      ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR",
      // Extras included in broadcasts:
      EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
      EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Mirrors the last value passed to setStatus. The volatile fields below are written on the
   * worker thread, and they are read or changed from onStartCommand and onDestroy on the main
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent and not cleared here, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives service instances. Expand and save requests read it, and successful
   * loads and expands replace it.
   */
  private static Playlist currentPlaylist;


  public Audio482393_PlaylistManager() {
    super(Audio482393_PlaylistManager.class.getSimpleName());
  }


  /**
   * A zero max age turns off the staleness check in loadPlaylist, so a file of any age loads. An
   * intent without this extra gets the one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, context,
        Audio482393_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }


  /**
   * Returns the playlist only when the load finished without cancel or failure and was fresh
   * enough. Otherwise it returns null and the status becomes STALE, NOT_FOUND or ERROR_LOADING, or
   * stays as it was for a cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus newStatus = null;

    store = new Playlist.PlaylistLoader();

    if (store != null) {
      try {
        long startTime = System.currentTimeMillis();
        store.load(this, filename);
        // A cancelled load returns null without setting a status; the caller reports it through
        // its own cancel check. A failed load is marked ERROR_LOADING and reported through a
        // NOT_LOADED broadcast.
        if (!(store.isCancelled() || store.isFailed())) {
          // Example: the load starts at 10,000 and store.timestamp is 4,000, so the age is 6,000;
          // with a max age of 5,000 the result is STALE. A negative age, where the timestamp is
          // later than the start, is also treated as stale.
          long actualAge = startTime - store.timestamp;
          if (maxAgeMillis > 0 && (actualAge < 0 || actualAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the new playlist before the caller sends the LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else if (store.isFailed()) {
          newStatus = PlaylistStatus.ERROR_LOADING;
        }
      } catch (FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
    }
    // One write after the try, so the catch blocks and the failed branch share the same status
    // update.
    if (newStatus != null) setStatus(newStatus);
    return playlist;
  }


  /**
   * Reads the persisted value, not the field, so any component can call it; it returns UNKNOWN
   * when nothing is stored yet. valueOf needs the stored string to match a constant name exactly.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status =
          PlaylistStatus.valueOf(
              prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }


  static void setCurrentPlaylist(Playlist track) {
    currentPlaylist = track;
  }


  /**
   * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
   * broadcast. That broadcast includes the filename only when it is not null.
   */
  private void savePlaylist(Playlist playlist, String saveFilename) {
    if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveFilename, null);
      return;
    }

    // SAVING is set before the write so that onDestroy leaves this loader running and the static
    // queries report a save in progress.
    setStatus(PlaylistStatus.SAVING);

    store = new Playlist.PlaylistLoader(playlist);
    if (store == null) {
      return;
    }


    boolean saved = false;
    try {
      store.save(this, saveFilename);
      // Reached only if save returns without an IOException.
      saved = true;
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (saved) {
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, saveFilename);
      broadcastManager.sendBroadcast(intent);
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveFilename, null);
    }
  }


  /**
   * commit writes synchronously, so the new status can be seen through readStatus as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREF_FILENAME,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }


  /**
   * The broadcast carries the current status field, so callers set the failure status first. The
   * filename and playlist id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // A save in progress is left to finish. A load or expand that is running or pending is
    // cancelled.
    if (status != PlaylistStatus.SAVING && store != null && (store
        .isRunning() || store
        .isPending())) {
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander
        .isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService hands intents to this method one at a time on its worker thread, so load,
    // expand and save requests do not overlap within the service.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms, which is one day.
        final long maxAgeMillis =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist loaded = loadPlaylist(filename, maxAgeMillis);

        // Checked after loadPlaylist returns, so a cancel that arrives mid-load wins over any
        // loaded result. The cancelled flag also covers a cancel received earlier in this
        // instance.
        if (cancelled || (store != null && store.isCancelled()) ||
            (expander != null && expander.isCancelled())) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);

        } else if (loaded != null) {

          Intent resultsIntent = new Intent();
          resultsIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
          resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before broadcasting, so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = loaded;
          resultsIntent.putExtra(EXTRA_FILENAME, filename);
          resultsIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
          broadcastManager.sendBroadcast(resultsIntent);

        } else {

          Intent resultsIntent = new Intent();
          resultsIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, as left by
          // loadPlaylist.
          resultsIntent.putExtra(EXTRA_STATUS, status.name());
          resultsIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(resultsIntent);

        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanded = null;
        // Takes a snapshot of the static field, so a later setCurrentPlaylist does not change this
        // expansion.
        Playlist base = currentPlaylist;
        boolean saveAfter = false;
        String saveFilename = null;
        String playlistId = null;

        if (base == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = base.id;
        final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descrResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename turns saving off. A missing filename (null) still reads the flag,
        // and savePlaylist then reports ERROR_SAVING.
        if (!"".equals(saveFilename)) {
          saveAfter =
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        } else {
          saveAfter = false;
        }


        // Checked before anything is built. A cancel that lands during the build is caught by the
        // expander check below.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, base.id);
          expanded = null;
          return;
        } else if (base != null) {
          Resources r = getResources();
          if (r != null) {
            expander =
                new Playlist.PlaylistExpander(base.id, base.folder);
            if (expander != null) {
              String[] files = r.getStringArray(filesResId);
              String[] titles = r.getStringArray(titlesResId);
              String[] descriptions = r.getStringArray(descrResId);
              String[] trackTypes = r.getStringArray(trackTypesResId);
              // The owner, source and modes are copied from the base, so the expanded
              // playlist carries them on.
              expander.ownerClassName = base.ownerClassName;
              expander.source = base.source;
              expander.shuffleMode = base.shuffleMode;
              expander.repeatMode = base.repeatMode;
              expanded = expander.expand(files, titles, descriptions,
                  trackTypes).build();
            }
          }
        }

        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);

        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // currentPlaylist is only replaced with the expanded result further down.
          AudioService.onPlaylistExpanded(expanded);

          if (expanded != null) {
            Intent resultsIntent = new Intent();
            resultsIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(resultsIntent);
          }

          // The save starts only after the broadcast and the replacement of currentPlaylist. The
          // status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
          if (saveAfter) {
            savePlaylist(expanded, saveFilename);

          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);

        }


      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever the shared current playlist is at this moment; if it is null, the save
        // fails with ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, saveFilename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches work
    // that is already running instead of waiting behind it.
    if (intent != null && ACTION_CANCEL.equals
        (intent.getAction())) {
      cancelled = true;
      if (store != null) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }
      // stopSelf asks the service to stop, which leads to onDestroy. The cancel intent is still
      // passed to super and queued, and onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
