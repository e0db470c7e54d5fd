/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A cancel request is handled in onStartCommand
 * before it is queued. It flags the running loader or expander so that onHandleIntent reports a
 * cancelled status once the current work returns. Each setStatus call writes the status to private
 * shared preferences, so getStatus, isWriting, isExpanding and isBusy can read it from any
 * ContextWrapper. The loaded or expanded playlist is kept in a static field that callers reach
 * through getCurrentPlaylist and setCurrentPlaylist.
 */
package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.drasaren.Media.aghani.zaman.Playlist.PlaylistExpander;
import com.drasaren.Media.aghani.zaman.Playlist.PlaylistLoader;
import com.drasaren.Media.aghani.zaman.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling Playlist tasks
 * in a background thread.
 */
public class Audio479165_PlaylistManager extends IntentService {
   /**
    * Action and broadcast names share this prefix, which getActionPrefix exposes so receivers can
    * match on it; extra names use a different prefix without the Audio479165 segment.
    */
   private static final String ACTION_PREFIX =
         "com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.";
   private static final String ACTION_LOAD_PLAYLIST =
         "" + ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND_PLAYLIST =
         "" + ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE_PLAYLIST =
         "" + ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL_OPERATION =
         "" + ACTION_PREFIX + "action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED =
         "" + ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
         "" + ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED =
         "" + ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "" + ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_ERROR =
         "" + ACTION_PREFIX + "broadcast.ERROR";

   private static final String EXTRA_FILENAME =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS =
         "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS";

   /**
    * setStatus stores the enum name under this key, and getStatus turns it back into an enum with
    * valueOf.
    */
   private static final String KEY_STATUS = "STATUS";
   
   private static final String PREFS_PLAYLIST_MANAGER =
         "com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager";
   
   public static String getActionPrefix() { return ACTION_PREFIX; }
   
   /**
    * A max age of 0 makes loadPlaylist accept a saved playlist whatever its timestamp. Without
    * this extra, onHandleIntent would fall back to a one-day limit.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
            Audio479165_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Static so the playlist outlives each service instance, since an IntentService stops itself
    * once its queue is drained.
    */
   private static Playlist currentPlaylist = null;
   static Playlist getCurrentPlaylist() { return currentPlaylist; }
   static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
   
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * assigns and uses these fields on the worker thread.
    */
   private volatile PlaylistLoader loader;
   private volatile PlaylistExpander expander;
   private volatile boolean cancelled;

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * commit writes synchronously, so a receiver that calls getStatus after a following broadcast
    * reads the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences sp = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor spe = sp.edit();
         if (spe != null) {
            spe.putString(KEY_STATUS, newStatus.name());
            spe.commit();
         }
      }
   }

   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus s = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
      if (sp != null && sp.contains(KEY_STATUS))
         s = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      return s;
   }
   
   /**
    * SAVING and EXPANDING count as writing. isBusy instead counts LOADING and EXPANDING, so a save
    * alone is writing but not busy.
    */
   static boolean isWriting(ContextWrapper context) {
      PlaylistStatus s = getStatus(context);
      if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING)
         return true;
      
      return false;
   }

   static boolean isExpanding(ContextWrapper context) {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isBusy(ContextWrapper context) {
      PlaylistStatus s = getStatus(context);

      return (s == PlaylistStatus.LOADING ||
              s == PlaylistStatus.EXPANDING);
   }
   
   private LocalBroadcastManager broadcastManager;
   
   public Audio479165_PlaylistManager() {
      super("Audio479165_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();

      broadcastManager = LocalBroadcastManager
            .getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A loader that is saving is left running, and only a load is cancelled, by setting its
      // state directly. An expander is cancelled whatever the status is.
      if (status != PlaylistStatus.SAVING && loader != null) {
         if (loader.isPending() || loader.isRunning())
            loader.state = LoaderState.CANCELLED;
      }
      
      if (expander != null) {
         if (expander.isPending() || expander.isRunning())
            expander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000 ms.
            // The casts keep the product in long arithmetic.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  (long) 24 * (long) 60 * 60 * 1000);
            Playlist p = null;
            // A null or empty filename ends the request with ERROR_LOADING. When the filename is
            // null, the error broadcast carries no filename extra.
            if (filename != null && !"".equals(filename)) {
               p = loadPlaylist(filename, maxAgeMs);
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
               
            // Cancellation from any source takes precedence even if a playlist was returned, and
            // the error broadcast carries CANCELLED_LOADING as its status.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                   (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else if (p != null) {
               if (p != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = p;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
            } else {
               // Reached when loadPlaylist returns null without cancellation, so the status extra
               // is NOT_FOUND, STALE or ERROR_LOADING and tells receivers which.
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcast);
            }
         } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
      
            // Expansion builds on the playlist from the last load or expansion; with none, there
            // is nothing to expand.
            Playlist pLast = currentPlaylist;
            String playlistId;

            if (pLast == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            playlistId = pLast.id;

            // Callers must supply all four string-array resource ids, because each id is passed
            // straight to getStringArray.
            int files_res_id = intent.getIntExtra(
                  EXTRA_FILES_RES_ID, 0);
            int titles_res_id = intent.getIntExtra(
                  EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename suppresses saving. A null filename still lets the flag through,
            // and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename)) ? false : intent
                  .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist pNew = null;
            
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, pLast.id);
               return;
            } else if (pLast != null) {
               Resources res = getResources();
               if (res != null) {
                  // The expander starts from the old playlist's id and folder and copies its
                  // owner, source, shuffle mode and repeat mode, so the built playlist keeps those
                  // settings while taking its tracks from the four parallel arrays.
                  expander = new PlaylistExpander(pLast.id, pLast.folder);
                  if (expander != null) {
                     String[] files = res.getStringArray(files_res_id);
                     String[] titles = res.getStringArray(titles_res_id);
                     String[] descriptions = res.getStringArray(descriptions_res_id);
                     String[] track_types = res.getStringArray(track_types_res_id);
      
                     expander.ownerClassName = pLast.ownerClassName;
                     expander.source = pLast.source;
                     expander.shuffleMode = pLast.shuffleMode;
                     expander.repeatMode = pLast.repeatMode;
      
                     pNew = expander.expand(files, titles,
                           descriptions, track_types).build();
                  }
               }
            }

            // A cancel that arrives during expand is seen here after expand returns, and it wins
            // over any playlist that was built.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else {
               if (pNew != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The service is told about the expanded playlist before currentPlaylist is
                  // replaced with it.
                  AudioService.onPlaylistExpanded(pNew);
                  if (pNew != null) {
                     Intent broadcast = new Intent();
                     broadcast 
                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast
                        .addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced before the broadcast is sent, so receivers that
                     // call getCurrentPlaylist get the new playlist.
                     currentPlaylist = pNew;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, pNew.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  // The save runs after the EXPANDED broadcast, so receivers get that broadcast
                  // before the SAVED or error broadcast.
                  if (saveAfterExpanding) {
                     savePlaylist(pNew, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Saves whatever playlist is current; a null playlist or filename ends in
            // ERROR_SAVING.
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
         } else if (ACTION_CANCEL_OPERATION.equals(action)) {
            // nothing to do - operation is cancelled in
            // onStartCommand
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL_OPERATION.equals(action)) {
            // This runs on the main thread before the intent is queued, so it can reach work
            // already running in onHandleIntent. Nothing resets the flag, so later load and expand
            // requests handled by this instance also report cancelled. The cancel intent still
            // goes to super and is queued, and onHandleIntent ignores it.
            cancelled = true;
            if (loader != null) {
               loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Status goes to SAVING, then SAVED or ERROR_SAVING. Each outcome sends either
    * BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR with the filename.
    */
   private void savePlaylist(Playlist p, String filename) {
      if (p == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces any earlier one. Because status is SAVING, onDestroy leaves this
      // write running.
      loader = new PlaylistLoader(p);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
           } catch (IOException ex) {
              ex.printStackTrace();
              setStatus(PlaylistStatus.ERROR_SAVING);
              broadcastError(filename, null);
           }
      }
   }

   /**
    * The status extra is taken from the field, so callers set the status before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastError = new Intent();
      broadcastError.setAction(BROADCAST_ERROR);
      broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastError.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastError.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastError);
   }   
   
   /**
    * Returns null unless the file loads without failure or cancellation and is fresh enough; the
    * reason is left in the status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
      Playlist p = null;
      loader = new PlaylistLoader();
      if (loader != null) {
           long loadTimestamp = System.currentTimeMillis();
           
           try {
              loader.load(this, filename);
              // A cancelled load that did not fail keeps the LOADING status, and onHandleIntent
              // then detects the cancellation itself.
              if (loader.isCancelled() || loader.isFailed()) {
                 if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
              } else {
                 // Age is measured from the start of this load back to the saved timestamp. For
                 // example, with a max age of 86,400,000 and a file saved 90,000,000 ms earlier,
                 // the status is STALE and null is returned. A negative age, meaning a timestamp
                 // after the load began, is also stale unless the max age is 0 or less.
                 long ageInMilliseconds = loadTimestamp - loader.timestamp;
                 if (maxAgeMilliSeconds <= 0L || (ageInMilliseconds >= 0L &&
                         ageInMilliseconds <= maxAgeMilliSeconds)) {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(p);
                 } else {
                    setStatus(PlaylistStatus.STALE);
                 }
              }
           } catch (FileNotFoundException ex) {
              setStatus(PlaylistStatus.NOT_FOUND);
           } catch (IOException ex) {
              ex.printStackTrace();
              setStatus(PlaylistStatus.ERROR_LOADING);
           }
      }
      
      return p;
   }
}
