/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry a status name, a filename or a
 * playlist id. The loaded or expanded playlist lives in the static currentPlaylist, so an expand
 * or save intent acts on whatever the last load, expand or setCurrentPlaylist left there. Every
 * status change is also written to private shared preferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A cancel intent is
 * caught in onStartCommand on the main thread and flags the running loader or expander, and
 * onHandleIntent checks those flags after the work returns.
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

public class Audio479525_PlaylistManager extends IntentService
{
	/**
	 * Name of the private preferences file that holds the status; getPrefsPrefix returns it with a
	 * trailing dot.
	 */
	private static final String PREFS_NAME =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Used as the load age limit only when an ACTION_LOAD intent lacks the extra; createLoadIntent
	 * always puts 0, which turns the age check off.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_LOAD =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
	  "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
	  "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
	  "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
	  "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
	  "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.PLAYLIST_ID";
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

	/**
	 * Static so it outlives each service instance: IntentService stops itself when its queue
	 * empties, and the next intent starts a fresh instance that still sees this playlist.
	 */
	private static Playlist          currentPlaylist;
	/**
	 * The volatile fields are read on the main thread in onStartCommand and onDestroy while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast goes through it, so the messages stay inside this app
	 * process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced on every load and save, so it refers to whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader   playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never reset within this instance, so every later load or
	 * expand that this instance handles also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio479525_PlaylistManager()
	{
		super("Audio479525_PlaylistManager");
	}

	/**
	 * Builds a load request with max age 0, so loadPlaylist accepts the file whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent i = 
		  new Intent(Audio479525_PlaylistManager.ACTION_LOAD, 
		             null, context, Audio479525_PlaylistManager.class);
		i.putExtra(Audio479525_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio479525_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio479525_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works with no service
	 * running; an absent key gives UNKNOWN, and valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper
		  .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null)
		{
			String valueOf = sp.contains(KEY_STATUS) ? 
			                 sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
			                           : null;
			if(valueOf != null)
				status = PlaylistStatus.valueOf(valueOf);
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can finish with
	 * a save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public static String getPrefsPrefix()
	{
		return PREFS_NAME + ".";
	}

	/**
	 * Installs the playlist that the next expand or save intent will work on.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During a save the loader is left running, because playlistLoader is then the object writing
	 * the file; otherwise a pending or running loader is marked CANCELLED. A pending or running
	 * expander is cancelled in every state.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; the action string selects
	 * load, expand or save.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio479525_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before any check, so even an empty filename passes through
				// LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio479525_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist p = null;
				if (filename != null && !"".equals(filename))
				{
					// loadPlaylist sets the detailed status (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) itself and returns null for every outcome except FRESH.
					p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, and a cancel overrides even
					// a successful result, which is discarded and reported as CANCELLED_LOADING.
					if (cancelled || 
							  (playlistLoader != null && playlistLoader.isCancelled())
							||(playlistExpander != null && playlistExpander.isCancelled())) 
					{
						p = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p == null)
					{
						// A null result without cancellation is sent as NOT_LOADED rather than
						// ERROR, carrying the status that loadPlaylist left (for example STALE or
						// NOT_FOUND), so receivers can tell why.
						Intent i = new Intent();
						i.setAction(Audio479525_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Audio479525_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Audio479525_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					p = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				if (p != null)
				{
					if (p != null)
					{
						Intent i = new Intent();
						i.setAction(Audio479525_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success; a failed or cancelled load
						// leaves the previous playlist in place.
						currentPlaylist = p;
						i.putExtra(Audio479525_PlaylistManager.EXTRA_FILENAME, filename);
						i.putExtra(Audio479525_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(i);
					}
				}
			}
			else if (Audio479525_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expand and fails with
				// ERROR_EXPANDING if there is none.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				Playlist expandedPlaylist = null;
				// Callers must supply all four array resource ids; a missing one defaults to 0,
				// and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.
				                 getIntExtra(Audio479525_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.
				                  getIntExtra(Audio479525_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int trackTypesResId = intent.
				                      getIntExtra(Audio479525_PlaylistManager.
				                                  EXTRA_TRACK_TYPES_RES_ID, 0);
				int descriptionsResId = intent.
				                        getIntExtra(Audio479525_PlaylistManager.
				                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
				String filename = intent.getStringExtra(Audio479525_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns off the follow-up save; a null filename does not, but
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = "".equals(filename) ? false :
		                        intent.getBooleanExtra(Audio479525_PlaylistManager.
		                                               EXTRA_SAVE_AFTER_EXPANDING, false);
				// Only the cancelled flag is checked before building; a cancel that arrives during
				// expansion is seen through playlistExpander.isCancelled() further down.
				if (cancelled) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else if (unexpandedPlaylist == null)
					expandedPlaylist = null;
				else
				{
					Resources r = getResources();
					if (r == null)
						expandedPlaylist = null;
					else if ((playlistExpander = 
					          new Playlist.PlaylistExpander
		                    (unexpandedPlaylist.id, unexpandedPlaylist.folder)) == null)
						expandedPlaylist = null;
					else
					{
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = playlistExpander;
						// Carry the owner, source and modes over to the expanded playlist.
						expander.ownerClassName = unexpandedPlaylist.ownerClassName;
						expander.source = unexpandedPlaylist.source;
						expander.shuffleMode = unexpandedPlaylist.shuffleMode;
						expander.repeatMode = unexpandedPlaylist.repeatMode;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
						                           .build();
					}
				}
				// A cancel that arrives while expanding wins over a built result: expandedPlaylist
				// is dropped and currentPlaylist keeps the unexpanded playlist.
				if (playlistExpander != null  && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else 
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before currentPlaylist is
						// switched to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(Audio479525_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers of the EXPANDED broadcast can fetch the new playlist
							// through getCurrentPlaylist, which already returns it by the time the
							// broadcast is sent.
							currentPlaylist = expandedPlaylist;
							i.putExtra(Audio479525_PlaylistManager.EXTRA_PLAYLIST_ID, 
							            expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						// The save replaces playlistLoader and moves the status on from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (Audio479525_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio479525_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (Audio479525_PlaylistManager.ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Loads through a new PlaylistLoader kept in the field, so onStartCommand and onDestroy can
	 * cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					p = null;
					if (playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// a non-positive maximum age disables the age check
				else if (maxAgeMillis > 0
				         && ((loadStartTime - playlistLoader.timestamp) < 0
				             || (loadStartTime - playlistLoader.timestamp) > maxAgeMillis))
				{
					// Example: with maxAge 86400000 and a file stamped 90000000 ms before
					// loadStartTime, the age is 90000000, which is greater than maxAge, so the
					// status is STALE; a timestamp later than loadStartTime gives a negative age
					// and is also STALE.
					p = null;
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Status becomes FRESH only after getPlaylist returns. An IOException thrown
					// there is reported as ERROR_LOADING.
					p = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch (FileNotFoundException e)
			{
				// This handler is reached before the IOException one because FileNotFoundException
				// is its subclass, so a missing file is reported as NOT_FOUND rather than
				// ERROR_LOADING.
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				p = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Writes p through a PlaylistLoader that wraps it and is also kept in playlistLoader; a null
	 * playlist or a null or empty filename skips the write and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(Audio479525_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio479525_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the status name with commit(), which writes before returning,
	 * on the worker thread.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences playlistManagerSharedPrefs = getSharedPreferences(
		                                           PREFS_NAME,
		                                           Context.MODE_PRIVATE);
		if (playlistManagerSharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEdit = playlistManagerSharedPrefs.edit();
			if (sharedPrefsEdit != null)
			{
				sharedPrefsEdit.putString(KEY_STATUS, s.name());
				sharedPrefsEdit.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name, which tells receivers which step
	 * failed; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent i = new Intent();
		i.setAction(Audio479525_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio479525_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(Audio479525_PlaylistManager.EXTRA_FILENAME, filename);
		if (id != null)
			i.putExtra(Audio479525_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(i);
	}

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while onHandleIntent is still busy. stopSelf() asks the system to stop the service,
     * which leads to onDestroy. The cancel intent is still handed to super, which queues it for
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio479525_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
}
