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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, on the main thread, so it can reach a loader or expander that is still
 * running.
 */
public class Audio482390_PlaylistManager extends IntentService
{
   // actions
   public static final String ACTION_LOAD =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.action.LOAD";
   public static final String ACTION_SAVE =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.action.SAVE";
   public static final String ACTION_EXPAND =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.action.EXPAND";
   public static final String ACTION_CANCEL =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.action.CANCEL";
   // broadcasts
   public static final String BROADCAST_PLAYLIST_LOADED =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_LOADED";
   /**
    * Private, so receivers outside this class cannot match this action by constant.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.PLAYLIST_SAVED";
   /**
    * Private like the not-loaded action. Every error broadcast carries EXTRA_STATUS with the
    * status set just before it.
    */
   private static final String BROADCAST_PLAYLIST_ERROR =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.broadcast.ERROR";
   // intent extras
   public static final String EXTRA_FILENAME =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS";
   // prefs file
   private static final String PREFS_FILENAME =
      "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager";
   // key for status in preferences
   private static final String PREF_STATUS = "STATUS";
   // store the current playlist
   private static Playlist currentPlaylist;
   // status
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   // local broadcast manager
   private LocalBroadcastManager broadcastManager;
   // playlist loader
   private volatile Playlist.PlaylistLoader loader;
   // playlist expander
   private volatile Playlist.PlaylistExpander expander;
   // cancelled
   private volatile boolean cancelled;


   public Audio482390_PlaylistManager() {
	  super("Audio482390_PlaylistManager");
   }
   
   /**
    * Creates an intent that makes this PlaylistManager load the given playlist.
    * 
    * @param context Context
    * @param filename Playlist name
    */
   static Intent createLoadIntent(Context context, String filename) {
      // Explicit component plus action, so onHandleIntent dispatches on ACTION_LOAD.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio482390_PlaylistManager.class);
      // A null or empty filename here makes the LOAD end in ERROR_LOADING with an error broadcast.
      intent.putExtra(EXTRA_FILENAME, filename);
      // default age: 0
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * 
    * @param playlistFilename Playlist filename
    * @param maxAge The maximum age of the playlist file, given in milliseconds
    * @return Loaded playlist
    */
   private Playlist loadPlaylist(String playlistFilename, long maxAge) {
	  // Returns null when loading is cancelled, failed, stale, missing or unreadable. Callers tell
	  // these apart only through the stored status.
	  Playlist playlist = null;
	  long now;
	  long age;
     // create new playlist loader
      loader = new Playlist.PlaylistLoader();
      if (loader == null)
         return null;
	   try {
	      // The time is taken before load() runs, so a slow load does not add to the measured age.
	      now = System.currentTimeMillis();
	      loader.load(this, playlistFilename);
	      // A failed load returns with status ERROR_LOADING. A cancelled load returns without
	      // changing the status, and the caller sets CANCELLED_LOADING.
	      if (loader.isCancelled() || loader.isFailed()) {
	         if (!loader.isCancelled())
	            setStatus(PlaylistStatus.ERROR_LOADING);
	         return playlist;
	      }
	      // Example: timestamp 1000, now 5000 gives age 4000. With maxAge 3000 the playlist is
	      // STALE. A negative age means a timestamp in the future and also counts as stale.
	      age = now - loader.timestamp;
	      if (maxAge > 0 && (age < 0 || age > maxAge)) {
	         setStatus(PlaylistStatus.STALE);
	         return null;
	      }
          // Only reached for a fresh file. The service is told before the caller broadcasts
          // LOADED.
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
	      // playlist is not stale, replace old playlist
      	   AudioService.onPlaylistLoaded(playlist);
	   } catch (FileNotFoundException fnfe) {
	      // A missing file is reported as NOT_FOUND, separate from other I/O errors.
	      setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
    	  ioe.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_LOADING);
	   }
	   return playlist;
   }
   
   static PlaylistStatus getStoredStatus(ContextWrapper context) {
	  PlaylistStatus retval = PlaylistStatus.UNKNOWN;
	  SharedPreferences prefs;
      prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
      if (prefs != null) {
    	  if (prefs.contains(PREF_STATUS)) {
    		  // valueOf throws if the stored text names no PlaylistStatus constant.
    		  retval = PlaylistStatus.valueOf(
    				       prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
    				   );
    	  }
      }
	  return retval;
   }
   
   public static String getPrefsFilename() {
	  // This ends with a '.', unlike PREFS_FILENAME, so it names a different preferences file from
	  // the one the status is written to.
	  return "com.drasaren.Media.aghani.zaman.Audio482390.PlaylistManager.";
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
	  Audio482390_PlaylistManager.currentPlaylist = playlist;
   }
   /**
    * Saves the specified playlist.
    * 
    * @param playlist Playlist to save
    * @param filename Filename
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // if playlist is null, there is nothing to do
      // if filename is empty, the playlist is not saved
	  if (playlist == null
	      || filename == null
	      || "".equals(filename)) {
	     // just return error
	     setStatus(PlaylistStatus.ERROR_SAVING);
	     // The error is broadcast with EXTRA_FILENAME only when the filename is not null.
	     broadcastError(filename, null);
	     return;
	  }
	  // set status
	  setStatus(PlaylistStatus.SAVING);
      // create playlist loader using passed-in playlist
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
         return;
      try {
         // Saves through a loader built around the given playlist. onDestroy does not cancel the
         // loader while the status is SAVING.
         loader.save(this, filename);
      } catch (IOException ioe) {
    	  ioe.printStackTrace();
    	  setStatus(PlaylistStatus.ERROR_SAVING);
    	  broadcastError(filename, null);
    	  return;
      }
      // set status
      setStatus(PlaylistStatus.SAVED);
     // broadcast playlist saved
     Intent intent = new Intent();
     intent.setAction(BROADCAST_PLAYLIST_SAVED);
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra(EXTRA_FILENAME, filename);
     // Sent only after save() returns without an IOException.
     broadcastManager.sendBroadcast(intent);

   }
   // save status in preferences
   private void setStatus(PlaylistStatus status) {
	  // The field is set first so that broadcastError reads the new status. commit() writes
	  // synchronously, so the static is* queries called right after already see the new value.
	  this.status = status;
	  SharedPreferences prefs;
	  SharedPreferences.Editor editor;

	  prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }
   // broadcast status
   private void broadcastError(String filename, String playlistId) {
      Intent intent;
      intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Reads the field, so setStatus must be called before this method.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Gets the current playlist.
    * 
    * @return Current playlist
    */
   static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
   }
   /**
    * Indicates whether the current playlist is in the process of expanding.
    * 
    * @param context Context
    * @return <code>true</code> if the current playlist is in the process
    *         of expanding, <code>false</code> otherwise
    */
   static boolean isExpanding(ContextWrapper context) {
      // Reads the persisted status, not the in-memory field, so this works without a service
      // instance.
      return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
   }
   /**
    * Indicates whether a playlist is in the process of loading or expanding.
    * 
    * @param context Context
    * @return <code>true</code> if a playlist is loading or expanding, <code>false</code> otherwise
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = getStoredStatus(context);
	  return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   /**
    * Indicates whether a playlist is in the process of saving or expanding.
    * 
    * @param context Context
    * @return <code>true</code> if a playlist is saving or expanding, <code>false</code> otherwise
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = getStoredStatus(context);
	  return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // get handle on broadcast manager for sending local broadcasts
      broadcastManager = LocalBroadcastManager.getInstance(
    		                                    this
   		                                     );
   }

   @Override
   public void onDestroy() {
      // cancel playlist load if in progress
      if (status != PlaylistStatus.SAVING
    		  && loader != null
    	      && (loader.isPending() || loader.isRunning())) {
    	  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // cancel playlist expansion if in progress
      if (expander != null
    	  && (expander.isPending() || expander.isRunning()))
    	  expander.cancel();
      // call super method
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename;
	  long maxAge;
	  Playlist playlist = null;
      int filesResId;
      int titlesResId;
      int descriptionsResId;
      int trackTypesResId;
      boolean save;
	  Resources resources;
      String playlistId;
      // check for null intent
	  if (intent == null)
	     return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         // set status
    	  setStatus(PlaylistStatus.LOADING);
    	  // get filename
         filename = intent.getStringExtra(EXTRA_FILENAME);
         // get max playlist file age
         maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
         // load playlist from file
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        	broadcastError(filename, null);
        	return;
         }
         playlist = loadPlaylist(filename, maxAge);
         // if cancelled, broadcast error
         if (cancelled
        	 || (loader != null && loader.isCancelled())
             || (expander != null && expander.isCancelled())
             ) {
        	setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        	return;
         }
         if (playlist != null) {
            // playlist successfully loaded from file, broadcast to clients
        	if (playlist != null) {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The static playlist is replaced only on a successful load, before clients are
               // notified.
               currentPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      		  broadcastManager.sendBroadcast(broadcastIntent);
        	}
        	return;
         } else {
  	        // playlist was not loaded from file, broadcast failure message
  	        Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Carries the status set by loadPlaylist, for example STALE or NOT_FOUND. A failed
		    // load without an exception carries ERROR_LOADING.
		    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
         }
      } else if (ACTION_EXPAND.equals(action)) {
    	  // set status
    	  setStatus(PlaylistStatus.EXPANDING);
    	  // get current playlist
    	  Playlist currentPlaylist = Audio482390_PlaylistManager.currentPlaylist;
          if (currentPlaylist == null) {
        	  setStatus(PlaylistStatus.ERROR_EXPANDING);
        	  // broadcast error
        	  broadcastError(null, null);
        	  return;
          }
    	  // get playlist id of original playlist
    	  playlistId = currentPlaylist.id;
          // get params
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns the save off. A null filename passes this check and then fails
          // in savePlaylist with ERROR_SAVING.
          save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // if cancelled, broadcast error and expand nothing
          if (cancelled) {
        	 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, currentPlaylist.id);
             return;
          } else {
             // get resources, expand nothing if null
      	     resources = getResources();
      	     if (resources != null) {
                // create expander
                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
  				                                                           currentPlaylist.folder);
                if (expander != null) {
                   String[] files = resources.getStringArray(filesResId);
                   String[] titles = resources.getStringArray(titlesResId);
                   String[] descriptions = resources.getStringArray(descriptionsResId);
                   String[] trackTypes = resources.getStringArray(trackTypesResId);
                   // carry over playlist details
                   expander.ownerClassName = currentPlaylist.ownerClassName;
                   expander.source = currentPlaylist.source;
                   expander.shuffleMode = currentPlaylist.shuffleMode;
                   expander.repeatMode = currentPlaylist.repeatMode;
        	       // The owner, source and modes are set before expand() so that
        	       // the resulting playlist carries them.
        	       playlist = expander.expand(files, titles, descriptions, trackTypes)
        	                            .build();
                }
      	     }
          }
          // if cancelled, broadcast error
          if (expander != null && expander.isCancelled()) {
        	 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             broadcastError(null, playlistId);
             return;
          }
          if (playlist != null) {
             // set status
             setStatus(PlaylistStatus.EXPANDED);
        	 // inform audio service of the expanded playlist
        	 AudioService.onPlaylistExpanded(playlist);
             if (playlist != null) {
               // playlist expanded, broadcast to clients
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // replace current playlist
               Audio482390_PlaylistManager.currentPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      		   broadcastManager.sendBroadcast(broadcastIntent);
              }
              // save playlist if indicated
              if (save) {
            	  // Saving overwrites the EXPANDED status with SAVING and then SAVED or
            	  // ERROR_SAVING.
            	  savePlaylist(playlist, filename);
            	  return;
              }
          } else {
        	 // broadcast error
          	 setStatus(PlaylistStatus.ERROR_EXPANDING);
             broadcastError(null, playlistId);
          }
      } else if (ACTION_SAVE.equals(action)) {
    	  // set status
    	  setStatus(PlaylistStatus.SAVING);
      	  // get filename
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // save playlist
          savePlaylist(Audio482390_PlaylistManager.currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
          // cancellation is handled in onStartCommand
      }
   }
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handled here, before queuing, because onHandleIntent runs requests one by one. A queued
      // CANCEL would only run after the work it is meant to stop.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		 // cancel all operations
		 cancelled = true;
		 // cancel playlist load in progress, if any
		 if (loader != null)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		 // cancel expand in progress, if any
		 if (expander != null)
		    expander.cancel();
		 // self-stop
		 stopSelf();
      }
      // CANCEL is still queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
