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
 * Load, save, or expand playlists using a background thread.
 *
 */
public class Audio479579_PlaylistManager extends IntentService
{
  static final String PREFERENCE_FILE_KEY = "com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager";
  static final String ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_TITLES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_FILES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String SHARED_PREFENCES_KEY_STATUS = "STATUS";

  // default maximum age of a playlist to load: 24 hours
  static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private static Playlist loadedPlaylist;
  
  
  /**
   * Creates an IntentService.  Invoked by the Android operating system.
   */
  public Audio479579_PlaylistManager()
  {
    super("Audio479579_PlaylistManager");
 }

  
  /**
   * Creates an Intent for loading a playlist.
   * The Intent should be passed to startService().
   * 
   * @param context Context object for the Intent.
   * @param filename Name and path of the playlist file to load.
   * @return An Intent for calling startService().
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio479579_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A zero maximum age turns off the staleness check in load(), so a load started here accepts a
    // playlist file of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, Long.parseLong("0"));
    return intent;
  }
  
  
  /**
   * Loads a playlist from a disk file.
   * 
   * @param filename Name of the disk file to load.
   * @param maxAgeMillisecs If the disk file is older than this, the function will fail.
   * @return Playlist object.
   */
  private Playlist load(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // On a cancelled open, the status stays LOADING and null is returned, so the caller
        // reports it as cancelled; a failed open sets ERROR_LOADING and returns null.
        if (!loader.isCancelled() && !loader.isFailed())
        {
          long ageMillisecs = now - loader.timestamp;
          // A timestamp in the future (negative age) also counts as stale. Example: with a 24 hour
          // limit, a file written 25 hours ago (90000000 ms) is rejected.
          if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
          {
            newStatus = PlaylistStatus.STALE;
            setStatus(newStatus);
          }
          else
          {
            playlist = loader.getPlaylist(this);
            newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (!loader.isCancelled())
        {
          newStatus = PlaylistStatus.ERROR_LOADING;
          setStatus(newStatus);
        }
      }
      catch (FileNotFoundException ex)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
        setStatus(newStatus);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(newStatus);
      }
    }
    return playlist;
  }
  
  
  /**
   * Get the playlist manager status from the shared preferences.
   * 
   * @param context Android Context object.
   * @return The playlist manager status.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_KEY, 
            ContextWrapper.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(SHARED_PREFENCES_KEY_STATUS))
    {
      String statusStr = prefs.getString(SHARED_PREFENCES_KEY_STATUS, 
        PlaylistStatus.UNKNOWN.name());
      // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
      result = PlaylistStatus.valueOf(statusStr);
    }
    return result;
  }
  
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  
  /**
   * Saves a playlist to a file.
   * 
   * @param playlist Playlist to be saved.
   * @param filename Name of file to save into.
   */
  private void save(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
       
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent toReply = new Intent();
        toReply.setAction(BROADCAST_PLAYLIST_SAVED);
        toReply.addCategory(Intent.CATEGORY_DEFAULT);
        toReply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(toReply);

        return;
      }
      catch (IOException ex) { ex.printStackTrace(); }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  
  /**
   * Set the playlist manager status, saving it to shared preferences.
   * 
   * @param status The playlist manager status.
   */
  private void setStatus(PlaylistStatus status)
  {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    // save/update in local variable and shared perferences
    this.status = status;
    prefs = Audio479579_PlaylistManager.this.getSharedPreferences(
        PREFERENCE_FILE_KEY, ContextWrapper.MODE_PRIVATE);
    if (prefs != null)
    {
      editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(SHARED_PREFENCES_KEY_STATUS, status.name());
        // commit() writes synchronously so that readStatus() called from other components sees the
        // new value at once.
        editor.commit();
      }
    }
  }
  
  
  private void broadcastError(String filename, String id)
  {
    Intent toReply = new Intent();
    toReply.setAction(BROADCAST_PLAYLIST_ERROR);
    toReply.addCategory(Intent.CATEGORY_DEFAULT);
    toReply.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      toReply.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      toReply.putExtra(EXTRA_PLAYLIST_ID, id);
    broadcastManager.sendBroadcast(toReply);
  }
  
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  
  /**
   * Is the playlist being expanded?
   * 
   * @param context Android context object.
   * @return Is the playlist being expanded?
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  
  /**
   * Is the playlist being loaded or expanded?
   * 
   * @param context Android context object.
   * @return Is the playlist being loaded or expanded?
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus s = readStatus(context);
    return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * Is the playlist being saved or expanded?
   * 
   * @param context Android context object.
   * @return Is the playlist being saved or expanded?
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus s = readStatus(context);
    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * Android OS method called when the service is created.
   */
  @Override
  public void onCreate() 
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  
  /**
   * Android OS method called when the service is destroyed.
   */
  @Override
  public void onDestroy()
  {
    // A save in progress is never cancelled, so the playlist file is not left partly written.
    if (status != PlaylistStatus.SAVING)
      if ((loader != null) && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  

  /**
   * Android OS method called to handle actions.
   * 
   * @param intent The action to take.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
       
		// Intents built by createLoadIntent() always carry zero; the 24 hour default applies only
		// when the extra is absent.
		long loadMaxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        
        if ((filename == null) || "".equals(filename))
        {
         setStatus(PlaylistStatus.ERROR_LOADING);
         broadcastError(filename, null);
         return;
        }
        Playlist playlist = load(filename, loadMaxAge);
        // Cancellation can arrive through onStartCommand() at any point during load(), so all
        // three flags are checked after it returns.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
       
        if (playlist != null)
        {
          Intent toReply = new Intent();
          toReply.setAction(BROADCAST_PLAYLIST_LOADED);
          toReply.addCategory(Intent.CATEGORY_DEFAULT);
          // The static field keeps the playlist after this service stops, so later EXPAND and SAVE
          // intents and getLoadedPlaylist() can use it.
          loadedPlaylist = playlist;
          toReply.putExtra(EXTRA_FILENAME, filename);
          toReply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(toReply);
        }
        else
        {
          Intent toReply = new Intent();
          toReply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          toReply.addCategory(Intent.CATEGORY_DEFAULT);
          toReply.putExtra(EXTRA_STATUS, status.name());
          toReply.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(toReply);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null, preexpandedPlaylist;
        preexpandedPlaylist = loadedPlaylist;
        if (preexpandedPlaylist != null)
        {
          String preexpandedID = preexpandedPlaylist.id;
          // A missing extra gives resource ID 0, and getStringArray(0) throws
          // Resources.NotFoundException.
          int fileUrlsResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so save() must still reject null itself.
          boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled)
          {
            // user cancelled before we got started
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, preexpandedPlaylist.id);
            return;
          }
          
          Resources res;
          if ((preexpandedPlaylist != null) 
            && ((res = getResources()) != null)
            && ((expander = new Playlist.PlaylistExpander(preexpandedPlaylist.id, preexpandedPlaylist.folder)) != null))
          {
        	String[] fileUrls = res.getStringArray(fileUrlsResID);
           String[] titles = res.getStringArray(titlesResID);
           String[] descriptions = res.getStringArray(descriptionsResID);
           String[] trackTypes = res.getStringArray(trackTypesResID);
           expander.ownerClassName = preexpandedPlaylist.ownerClassName;
           expander.source = preexpandedPlaylist.source;
           expander.shuffleMode = preexpandedPlaylist.shuffleMode;
           expander.repeatMode = preexpandedPlaylist.repeatMode;
           expandedPlaylist = expander.expand(fileUrls, titles, descriptions, 
                        trackTypes).build();
          }

          if ((expander != null) && expander.isCancelled())
          {
            // user cancelled during the expansion
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, preexpandedID);
            return;
          }
          

          if (expandedPlaylist != null) // success
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            Intent toReply = new Intent();
            toReply.setAction(BROADCAST_PLAYLIST_EXPANDED);
            toReply.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            toReply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(toReply);

            // Saving happens only after the EXPANDED broadcast, so listeners hear about the
            // expansion even if the save then fails.
            if (save)
              save(expandedPlaylist, saveFilename);
          }
          else
          {
            // expansion failed
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, preexpandedID);
          }
          return;
        }

        // nothing to expand
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);

      }

      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        save(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // handled in onStartCommand()
      }
    }
  }

  
  /**
   * Android OS method called to start the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here rather than in onHandleIntent(), because the worker thread runs one
    // intent at a time and would queue the cancel behind the job it should stop.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // stopSelf() leads to onDestroy(), which cancels any loader or expander still pending or
      // running.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
