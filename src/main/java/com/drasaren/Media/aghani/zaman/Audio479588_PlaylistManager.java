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
 * Runs load, expand and save requests one at a time on a worker thread and reports each outcome as
 * a local broadcast; the last status is also kept in shared preferences so other components can
 * query it.
 */
public class Audio479588_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio479588_PlaylistManager()
  {
    super("Audio479588_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.LOAD", null, paramContext, Audio479588_PlaylistManager.class);
    localIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
    // used. Without this extra, onHandleIntent falls back to one day.
    localIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on cancel, failure, staleness or a missing file. Each case except cancel
   * sets its own status, which the not-loaded broadcast then carries.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.fileTask = new Playlist.PlaylistLoader();
    if (this.fileTask != null)
    {
      try
      {
        // The time is taken before reading, so the age is measured against the start of the load.
        long l = System.currentTimeMillis();
        this.fileTask.load(this, paramString);
        if ((this.fileTask.isCancelled()) || (this.fileTask.isFailed()))
        {
          if (this.fileTask.isFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // A cached playlist older than the allowed age is not used
        long l1 = l - this.fileTask.timestamp;
        // A negative age means the file's timestamp is in the future, and that is also treated as
        // stale. Example: with a limit of 86400000 ms, a file saved 90000000 ms ago is rejected.
        if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist localPlaylist1 = this.fileTask.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist1);
        return localPlaylist1;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
    }
    else{
      return null;
    }
     
  }
  
  /**
   * Reads status without a service instance. valueOf throws if the stored string is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * A null playlist or an empty file name is reported as a save error, not silently skipped.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.fileTask = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.fileTask == null) {
      return;
    }
    try
    {
      this.fileTask.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", paramString);
      this.broadcaster.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }
  
  /**
   * commit() writes synchronously, so the status is on disk before any broadcast sent after this
   * call.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The current status name always goes into the error broadcast; the file name and playlist id
   * are added only when they are non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    if (localPlaylistStatus == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A write in progress is left alone so that destroying the service does not cut a save short.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    // The system can deliver a null intent, for example on redelivery, so it is ignored.
    if (paramIntent == null)
    {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String str1 = paramIntent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str1 == null) || ("".equals(str1)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str1, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str1, l);
      // Cancellation from onStartCommand can arrive during the load, so it is checked after
      // loading and takes precedence over the result.
      if ((this.cancelled) || ((this.fileTask != null) && (this.fileTask.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str1, null);
        return;
      }
      if (localPlaylist == null)
      {
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        localIntent3.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS", this.status.name());
        localIntent3.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", str1);
        this.broadcaster.sendBroadcast(localIntent3);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is replaced only after a successful load, before listeners are told.
        currentPlaylist = localPlaylist;
        localIntent2.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", str1);
        localIntent2.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcaster.sendBroadcast(localIntent2);
      }
      return;
    }
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 != null)
      {
        String str2 = localPlaylist1.id;
        // 0 is not a valid resource id, so getStringArray throws if an id extra is missing.
        int i = paramIntent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME");
        int n = 0;
        // Saving after expansion needs both the flag and a non-empty file name. A null name still
        // passes this check, and savePlaylist then reports the error.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          n = 1;
        }
        Playlist localPlaylist3 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.folder);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.expander.ownerClassName =localPlaylist1.ownerClassName;
                this.expander.source =localPlaylist1.source;
                this.expander.shuffleMode=localPlaylist1.shuffleMode;
                this.expander.repeatMode=localPlaylist1.repeatMode;
              localPlaylist3 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        if (localPlaylist3 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist3);
        if (localPlaylist3 != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist3;
          localIntent1.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcaster.sendBroadcast(localIntent1);
        }
        if (n != 0)
        {
          savePlaylist(localPlaylist3, str3);
          return;
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.CANCEL".equals(str))
    {
      // Cancel requests are handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel is handled here on the main thread, because the worker thread may still be busy with
    // the request being cancelled.
    if ((paramIntent != null) && ("com.drasaren.Media.aghani.zaman.Audio479588.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.fileTask != null) {
        this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The super call still queues the cancel intent, and onHandleIntent ignores it.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
