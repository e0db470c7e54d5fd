/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every status change goes both to a
 * volatile field and to private shared preferences, so the static helpers can read it from other
 * components even after the service has stopped. The current playlist lives in a static field that
 * a successful load or expand replaces, and that EXPAND and SAVE act on, so one of those or
 * setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread and set flags that the worker checks after loading and around expansion.
 */
package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio479588_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread; only ever set to
   * true here, so it stays set for the rest of this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader fileTask;
  /**
   * Mirrors the last value written by setStatus, and is what the error and not-loaded broadcasts
   * carry.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio479588_PlaylistManager()
  {
    super("Audio479588_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist; a LOAD intent without this extra
   * defaults to one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.LOAD", null, context, Audio479588_PlaylistManager.class);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, failure, staleness or a missing file. Each case except cancel
   * sets its own status, which the not-loaded broadcast then carries.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.fileTask = new Playlist.PlaylistLoader();
    if (this.fileTask != null)
    {
      try
      {
        // Taken before the load starts, so the age is measured from the request rather than from
        // when reading finished.
        long startTime = System.currentTimeMillis();
        this.fileTask.load(this, fileName);
        if ((this.fileTask.isCancelled()) || (this.fileTask.isFailed()))
        {
          if (this.fileTask.isFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // A cached playlist older than the allowed age is not used
        long age = startTime - this.fileTask.timestamp;
        // With a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before startTime gives
        // STALE. A negative age, meaning a timestamp in the future, is also stale. A limit of 0 or
        // less skips the check entirely.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist playlist = this.fileTask.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before the caller sees the result; currentPlaylist itself is only
        // replaced later in onHandleIntent, and only if the load was not cancelled.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
    }
    else{
      return null;
    }
     
  }
  
  /**
   * A missing key gives UNKNOWN. A stored string that is not an enum name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The file and key must match the ones setStatus writes.
    SharedPreferences prefs = context.getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Every action and broadcast name used here begins with this prefix, for example the LOAD
   * action.
   */
  public static String getActionPrefix()
  {
    return "com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast, with
   * no SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.fileTask = new Playlist.PlaylistLoader(playlist);
    if (this.fileTask == null) {
      return;
    }
    try
    {
      // On success the status becomes SAVED and PLAYLIST_SAVED is sent with the file name. An
      // IOException instead leaves ERROR_SAVING and sends an error broadcast.
      this.fileTask.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * The field is set first, and commit writes synchronously, so a getStatus call made right after
   * this returns the new value. Broadcasts read the field, so callers set the status before
   * broadcasting.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the status name as it stands, so callers must call setStatus beforehand. The file name
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * This and the two checks below read the stored preference rather than the field, so they
   * reflect the last status written by any instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    if (getStatus(context) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast goes through it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not marked cancelled, so the file write can finish. A pending or
    // running load is marked cancelled.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.fileTask != null) && ((this.fileTask.isPending()) || (this.fileTask.isRunning()))) {
        this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.expander != null)
    {
      if ((this.expander.isPending()) || (this.expander.isRunning())) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }
    // Runs on the worker thread, one queued intent at a time.
    String action = intent.getAction();
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
      // Falls back to one day when the extra is absent; createLoadIntent passes 0 instead.
      long maxAgeMillis = intent.getLongExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after loading and overrides whatever status loadPlaylist set. A
      // cancelled load is therefore reported as CANCELLED_LOADING through the error broadcast, not
      // through the not-loaded one.
      if ((this.cancelled) || ((this.fileTask != null) && (this.fileTask.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist == null)
      {
        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(loadedIntent);
      }
      return;
    }
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on the last loaded or expanded playlist. When there is none, the intent falls
      // through to ERROR_EXPANDING with neither a file name nor an id.
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        int filesResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
        int saveAfterExpanding = 0;
        // A null file name also passes this test, because "".equals(null) is false; savePlaylist
        // then reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = 1;
        }
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Kept in a field so that onStartCommand and onDestroy can cancel it while it runs.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The expanded playlist keeps the owner, source, shuffle mode and repeat mode of the
              // playlist it was built from.
              this.expander.ownerClassName =playlist.ownerClassName;
                this.expander.source =playlist.source;
                this.expander.shuffleMode=playlist.shuffleMode;
                this.expander.repeatMode=playlist.repeatMode;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before the null result, so a cancelled expansion reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // The order is: status, AudioService, currentPlaylist, broadcast. The optional save that
        // follows moves the status on to SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding != 0)
        {
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist may replace this at once with ERROR_SAVING when there is no playlist or no
      // file name.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancel requests are handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while an
    // earlier intent is still being handled.
    if ((intent != null) && ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileTask != null) {
        this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
