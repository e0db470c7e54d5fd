/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome as a local broadcast. Every
 * stage writes a PlaylistStatus both to a volatile field and to shared preferences, so the static
 * getStatus, isLoading, isExpanding and isBusy can read progress from other components. The static
 * currentPlaylist links the actions: load and expand replace it, and save and expand read it.
 * Cancel is handled in onStartCommand on the main thread, which flags the service and cancels the
 * active loader or expander while a queued job may still be running.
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

public class Audio482329_PlaylistManager extends IntentService
{

	private static final String ACTION_PREFIX = "com.drasaren.Media.aghani.zaman.Audio482329.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.";
	/**
	 * Shared by every instance and every action: load and expand replace it, save writes it out,
	 * and other classes read or set it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread assigns a new loader or expander for each job, while
	 * onStartCommand and onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio482329_PlaylistManager()
	{
		super(Audio482329_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates a load intent with a filename property.
	 *
	 * @param aContext the context to use.
	 * @param aPlaylistFilename the name of the file to load the playlist from.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context aContext, String aPlaylistFilename)
	{
		Intent theIntent = new Intent(Audio482329_PlaylistManager.ACTION_LOAD, null, aContext, Audio482329_PlaylistManager.class);
		theIntent.putExtra(Audio482329_PlaylistManager.EXTRA_FILENAME, aPlaylistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// accept a file of any age; without this extra, onHandleIntent would apply its one-day
		// default.
		theIntent.putExtra(Audio482329_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}

	/**
	 * Load the playlist from a file.
	 *
	 * @param aPlaylistFilename the name of the file to load the playlist from.
	 * @param aMaxAgeMillisecs the maximum age of the file, or 0 for any age.
	 * @return the playlist if successful, null otherwise.
	 */
	private Playlist loadPlaylist(String aPlaylistFilename, long aMaxAgeMillisecs)
	{
		Playlist thePlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistFile.load(this, aPlaylistFilename);

				// A cancelled load is not recorded as an error here; onHandleIntent sees the
				// loader's cancelled state and reports CANCELLED_LOADING instead.
				if (playlistFile.isFailed() && !playlistFile.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return thePlaylist;

				// Age is measured from the time taken before loading began. Example: with a max of
				// 5000, a timestamp of 4000 and now at 10000 give an age of 6000, so the file is
				// STALE; a timestamp later than now gives a negative age, which is also STALE.
				long ageMillisecs = now - playlistFile.timestamp;

				if (aMaxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > aMaxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return thePlaylist;
				}

				thePlaylist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The AudioService is told about the new playlist before onHandleIntent sets
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(thePlaylist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return thePlaylist;
	}

	/**
	 * Retrieves the current status.
	 *
	 * @param anAppContext the application context to use.
	 * @return the status.
	 */
	static PlaylistStatus getStatus(ContextWrapper anAppContext)
	{
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX without its trailing dot, the same
		// name setStatus writes to. A stored name that matches no PlaylistStatus constant makes
		// valueOf throw.
		SharedPreferences thePreferences = anAppContext.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (thePreferences != null && thePreferences.contains(PREF_KEY_STATUS))
			theStatus = PlaylistStatus.valueOf(thePreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return theStatus;
	}

	/**
	 * @return the action prefix for this class.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist. Loading and expanding actions set this automatically.
	 *
	 * @param playlist the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio482329_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file.
	 *
	 * @param aPlaylist the playlist to save.
	 * @param aPlaylistFilename the filename to use.
	 */
	private void savePlaylist(Playlist aPlaylist, String aPlaylistFilename)
	{
		// A null playlist, a null filename or an empty filename skips the write and is reported as
		// ERROR_SAVING, with whatever filename was given.
		if (aPlaylist != null && aPlaylistFilename != null && !"".equals(aPlaylistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(aPlaylist);

			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, aPlaylistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent theIntent = new Intent();
				theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				theIntent.addCategory(Intent.CATEGORY_DEFAULT);
				theIntent.putExtra(EXTRA_FILENAME, aPlaylistFilename);
				broadcastManager.sendBroadcast(theIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(aPlaylistFilename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aPlaylistFilename, null);
		}
	}

	/**
	 * Sets the status and saves it in shared preferences.
	 *
	 * @param aStatus the new status.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		// commit() writes synchronously, so the stored status matches the volatile field before
		// the next step runs.
		SharedPreferences thePreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (thePreferences != null)
		{
			SharedPreferences.Editor theEditor = thePreferences.edit();

			if (theEditor != null)
			{
				theEditor.putString(PREF_KEY_STATUS, aStatus.name());
				theEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message.
	 *
	 * @param aPlaylistFilename the playlist filename, or null if not needed.
	 * @param aPlaylistId the playlist ID, or null if not needed.
	 */
	private void broadcastError(String aPlaylistFilename, String aPlaylistId)
	{
		Intent theIntent = new Intent();
		theIntent.setAction(BROADCAST_ERROR);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_STATUS, status.name());

		if (aPlaylistFilename != null)
			theIntent.putExtra(EXTRA_FILENAME, aPlaylistFilename);

		if (aPlaylistId != null)
			theIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);

		broadcastManager.sendBroadcast(theIntent);
	}

	/**
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param anAppContext the application context to use.
	 * @return true if currently expanding.
	 */
	static boolean isExpanding(ContextWrapper anAppContext)
	{
		return getStatus(anAppContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param anAppContext the application context to use.
	 * @return true if currently loading or expanding.
	 */
	static boolean isLoading(ContextWrapper anAppContext)
	{
		PlaylistStatus status = getStatus(anAppContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param anAppContext the application context to use.
	 * @return true if currently saving or expanding.
	 */
	static boolean isBusy(ContextWrapper anAppContext)
	{
		PlaylistStatus status = getStatus(anAppContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish so the file write is not cut off; a pending or running
		// load or expansion is cancelled when the service is torn down.
		if (this.status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent anIntent)
	{
		if (anIntent != null)
		{
			String action = anIntent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String theFilename = anIntent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long theMaxAgeMillisecs = anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (theFilename == null || "".equals(theFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(theFilename, null);
				}
				else
				{
					Playlist thePlaylist = loadPlaylist(theFilename, theMaxAgeMillisecs);

					// A cancel from the service flag, the loader or the expander overrides
					// whatever loadPlaylist returned.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(theFilename, null);
					}
					else
					{
						if (thePlaylist != null)
						{
							if (thePlaylist != null)
							{
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = thePlaylist;
								theIntent.putExtra(EXTRA_FILENAME, theFilename);
								theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
								broadcastManager.sendBroadcast(theIntent);
							}
						}
						else
						{
							Intent theIntent = new Intent();
							theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							theIntent.putExtra(EXTRA_STATUS, status.name());
							theIntent.putExtra(EXTRA_FILENAME, theFilename);
							broadcastManager.sendBroadcast(theIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String aPlaylistId;
				String theFilename;
				Playlist thePlaylist;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist set by an earlier load, expansion or
				// setCurrentPlaylist; if there is none, it fails with ERROR_EXPANDING.
				Playlist aPlaylist = currentPlaylist;

				if (aPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					aPlaylistId = aPlaylist.id;
					// All four array resource ids must be supplied; each defaults to 0 when its
					// extra is missing, and 0 names no resource.
					int theFilesArrayId = anIntent.getIntExtra(Audio482329_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int theTitlesArrayId = anIntent.getIntExtra(Audio482329_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int theDescriptionsArrayId = anIntent.getIntExtra(Audio482329_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int theTypesArrayId = anIntent.getIntExtra(Audio482329_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					theFilename = anIntent.getStringExtra(Audio482329_PlaylistManager.EXTRA_FILENAME);
					// A missing filename gives null, and !"".equals(null) is true, so a save can
					// still be requested; savePlaylist then reports ERROR_SAVING.
					boolean theSaveIfExpandedSuccessfully = !"".equals(theFilename) &&
						anIntent.getBooleanExtra(Audio482329_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					thePlaylist = null;

					// expanding was cancelled before it started
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylist.id);
						return;
					}
					else if (aPlaylist != null)
					{
						Resources r = getResources();

						if (r != null)
						{
							expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.folder);

							if (expander != null)
							{
								String[] theFilenames = r.getStringArray(theFilesArrayId);
								String[] theTitles = r.getStringArray(theTitlesArrayId);
								String[] theDescriptions = r.getStringArray(theDescriptionsArrayId);
								String[] theTypes = r.getStringArray(theTypesArrayId);
								// The expander is built only from the id and folder, so these four
								// settings are copied across to keep them in the expanded
								// playlist.
								expander.ownerClassName = aPlaylist.ownerClassName;
								expander.source = aPlaylist.source;
								expander.shuffleMode = aPlaylist.shuffleMode;
								expander.repeatMode = aPlaylist.repeatMode;
								thePlaylist = expander.expand(theFilenames, theTitles, theDescriptions, theTypes).build();
							}
						}
					}

					// A cancel that arrives during expand() is caught here afterwards: whatever
					// expand() returned is discarded and CANCELLED_EXPANDING is reported.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylistId);
					}
					else
					{
						if (thePlaylist != null)
						{
							// Order matters for receivers: the status becomes EXPANDED and the
							// AudioService and currentPlaylist are updated before the broadcast,
							// and any save comes after it, moving the status on to SAVING and then
							// to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(thePlaylist);

							if (thePlaylist != null)
							{
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = thePlaylist;
								theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
								broadcastManager.sendBroadcast(theIntent);
							}

							if (theSaveIfExpandedSuccessfully)
								savePlaylist(thePlaylist, theFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, aPlaylistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; it saves currentPlaylist, so if nothing
				// has been loaded or expanded it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String theFilename = anIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, theFilename);
			}
			else if (ACTION_CANCEL.equals(action)) // cancelling is handled in onStartCommand()
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent anIntent, int flags, int startId)
	{
		if (anIntent != null)
		{
			String action = anIntent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread as soon as the cancel intent arrives, not after the
				// job in progress, so a load or expansion already under way can see the
				// cancellation.
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(anIntent, flags, startId);
	}

}
