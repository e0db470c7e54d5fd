/*
 * Shows one playlist of audio tracks in a RecyclerView. Playback runs through a bound AudioService
 * and per-track downloads through a bound AudioCacheService. Loading, expanding and saving the
 * playlist go through Audio482334_PlaylistManager, which is started as a service and reports back
 * through local broadcasts. onCreate either builds the playlist at once from resource arrays or
 * asks the manager for it; onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Shuffle and repeat modes persist in the PREF_NAME
 * preferences, while scroll row, player state and current index persist in the activity's own
 * preferences.
 */
package com.drasaren.Media.aghani.zaman;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the list's row click listener (onItemClick), as the builder of each row's context menu
 * (onCreateTrackMenu) and as the click listener for the control bar buttons (onClick); context
 * menu choices come back through onContextItemSelected.
 */
public class Audio482334 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.TrackMenuListener, View.OnClickListener {

  /**
   * Request codes for the storage permission prompt. handleStoragePermission passes them to
   * ActivityCompat.requestPermissions, and onRequestPermissionsResult maps each one back to a
   * RingtoneManager type for setRingtone.
   */
  private static final int REQUEST_STORAGE_RINGTONE = 1;
  private static final int REQUEST_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_STORAGE_ALARM = 3;
  /**
   * Passed to startActivityForResult when the system write-settings screen is opened;
   * onActivityResult matches it to resume the stored ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Name of the shared preferences file read by getPrefs, which holds the shuffle and repeat
   * modes; the list position keys below go to getPreferences, the activity's own file, instead.
   */
  private static final String PREF_NAME = "com.drasaren.Media.aghani.zaman.AudioActivity";
  /**
   * Keys written by savePlaylistState: the first fully visible row, the playlist's playerState
   * name and its current track index; refreshPlaylistAdapter reads the row back to restore the
   * scroll position.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_TRACK = "currentTrack";
  /**
   * Keys in the PREF_NAME file; the values are enum constant names, read back with valueOf.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Bundle keys for the track info dialog state, written in onSaveInstanceState and read in
   * onCreate.
   */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String STATUS_TEXT_KEY = "StatusText";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  /**
   * Bundle key for lastBadHtml, the uri of the last live stream whose metadata fetch came back
   * empty.
   */
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

  /**
   * Cache file the cache service is told to use once connected; entries from the older file name
   * are merged into it and that file is deleted.
   */
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  private static final String OLD_AUDIO_CACHE_FILENAME = "Audio482334_cache.dat";
  /**
   * File the playlist manager loads from and saves to; it also goes into the load intent nested in
   * the download-and-play PendingIntent.
   */
  private static final String PLAYLIST_FILENAME = "Audio482334_playlist.json";

  /**
   * Used as the id of each playlist this activity builds itself, both in onCreate and in
   * requestPlaylistExpand.
   */
  private static final String BACKUP_FILE_NAME = "Audio482334/playlist_909424_794654_482334";

  private static boolean enabled = true;
  /**
   * Consulted by isParentReachable to decide whether the parent activity can be reached.
   */
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it
   * survives recreation through the Bundle; several checks compare it with the no_track string to
   * tell a real title from the empty state.
   */
  private String statusText;

  /**
   * Toggles the current-time label on and off while playback is paused; it is started on the
   * Paused state and stopped by stopBlinking.
   */
  private BlinkTimer blinkTimer;

  //UI elements
  private SeekBar seekBar;
  /**
   * Views looked up lazily by the setters below; onStop clears trackTitleView and seekBar so they
   * are found again when the screen comes back.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * The list shown in the RecyclerView. It can be replaced by the service's own Playlist instance
   * on connection, or by the manager's current playlist after a load or expand broadcast, so other
   * code tests sameness with isSamePlaylist.
   */
  private Playlist playlist;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one showing instead
   * of queuing behind it.
   */
  private Toast toast = null;

  /**
   * Tint for active controls; applyThemeColor overwrites it from the toolbar theme or a palette
   * swatch.
   */
  private int primaryColor = 0xdfffffff;
  /**
   * Tint for the inactive shuffle and repeat indicators, derived from primaryColor in
   * applyThemeColor.
   */
  private int secondaryColor = 0xdfffffff;

  //playlist options menu
  private boolean ringtoneMenuEnabled = true;
  /**
   * Switches for the per-track context menu entries, checked both when the menu is built and when
   * an entry is handled; shareEnabled decides in onCreateOptionsMenu whether the toolbar share
   * action is shown.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean shareEnabled = true;

  /**
   * Blink phase: each BlinkTimer tick shows the time label when this is true and hides it when
   * false, then flips the flag.
   */
  private boolean titleToggle = false;

  /**
   * Created on the thread that constructs the activity; the metadata callbacks post their dialog
   * and field updates through it, so that UI work runs on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * At most one sync task is kept: startCacheSync cancels the previous one before starting
   * another, and onStop cancels it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Track whose info is being fetched for dialog 3. onPrepareDialog reads it to start the fetch,
   * and it is saved as a Parcelable so a recreated activity starts the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata task, kept so that cancelling the progress dialog, or onDestroy, can
   * cancel it.
   */
  MetadataTask pendingMetadataTask;
  private View trackInfoView;
  /**
   * True while dialog 2 shows track info. It is saved together with the trackInfo strings below so
   * the dialog is refilled after recreation; OK and cancel clear it.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
   * reapplied in onPrepareDialog, and each new info result resets it to 0.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Volatile because hasNewHtml reads it while a posted Runnable writes it; it stays null until a
   * stream fetch comes back empty.
   */
  volatile String lastBadHtml;

  //set while the activity is being recreated for a configuration change
  private boolean retainedForConfig;

  //display rotation at creation
  private int rotation = -1;

  /**
   * -1 means not yet resolved; onCreate replaces it with AppTheme's default color, which is later
   * used to get the app name for share text.
   */
  int themeColor = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  // Service stuff
  private AudioService audioService;
  /**
   * Connection to AudioService. On connect it reconciles the activity's playlist with the
   * service's, runs any pending autoplay and redraws the controls.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // cast the IBinder and get the AudioService instance
      ServiceBinder b = (ServiceBinder) binder;
      // serviceReference.get() may yield null, so the later steps test audioService before using
      // it.
      audioService = (AudioService) b.serviceReference.get();
      serviceBound = true;

      // Redraws before reconciling. If the service is already paused on this list, the time label
      // starts blinking, as it would after a Paused broadcast.
      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        AudioService.PlaybackState pst = audioService.getState();
        if (pst == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service has no tracks, so it is given ours; errorCount is reset and auto-resume
        // turned off, as on the other hand-overs below.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
          if (pla != null) pla.setPlaylist(servicePlaylist);
        }
        // An autoplay index from the launching intent wins over autoPlayPending. Both are cleared
        // so that a later reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The indicators come from the saved preferences, not from the service, so the user sees the
      // saved modes.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // serviceBindRequested stays true, so onStart does not bind again until onStop clears both
      // flags.
      serviceBound = false;
    }
  };
  /**
   * serviceBindRequested is set before bindService is called; together with serviceBound it keeps
   * onStart from binding twice while a connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * The receivers exist only between onStart and onStop; a null field means not registered, which
   * onStart checks to avoid registering twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // Cache service stuff
  private AudioCacheService audioCacheService;
  /**
   * Set from bindService's return value in onStart, so it is true as soon as the bind was
   * accepted, before the connection arrives.
   */
  private boolean cacheBound;
  private AudioCacheManager cacheLoader;
  /**
   * Connection to AudioCacheService. It selects the cache file, folds in the old one, then starts
   * a cache sync, since the playlist may already be built.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // cast the IBinder and get the AudioCacheService instance
      ServiceBinder b = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) b.serviceReference.get();
      cacheBound = true;
      audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
      audioCacheService.mergeAndDelete(OLD_AUDIO_CACHE_FILENAME);
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  //playlist manager stuff
  private boolean progressStarted;
  /**
   * progressStarted, above, records a refresh spinner asked for before the menu existed, so
   * onCreateOptionsMenu can show it later. autoPlayPending asks for track 0 once a playlist and
   * the service are both present; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * needsRefreshAction keeps the refresh item in the menu. It follows playlistExpandable, which
   * tells whether the playlist is expanded by the manager or built from resources in place.
   */
  private boolean needsRefreshAction;
  private boolean playlistExpandable;
  /**
   * Refresh item found in onCreateOptionsMenu; it is null before the menu exists or when refresh
   * is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Permission request code and track index held across the settings screen or the permission
   * prompt; -1 in both means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionCode = -1;

  //scroll position save/restore
  protected RecyclerView recyclerView;
  /**
   * Its first fully visible row is saved in onPause and scrolled back to in
   * refreshPlaylistAdapter.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, where -1 means none; it is
   * consumed once, by onServiceConnected or by refreshPlaylistAdapter.
   */
  private int autoPlayTrack = -1;

  /**
   * Sets up the control bar and the list, restores dialog and menu state from the Bundle, and
   * obtains a playlist: from the manager when the playlist is expandable, otherwise built at once
   * from the resource arrays. The service bindings happen later, in onStart, so autoplay and cache
   * sync wait for those connections.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio482334_activity_title);

    // Inflates the music controls into their stub; setInflatedId(View.NO_ID) keeps the inflated
    // layout's own id instead of giving it the stub's id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // These fields are looked up only while still null; updatePlayPauseButtons repeats the same
    // lazy lookup.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) btn.setOnClickListener(this);

    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) btn.setOnClickListener(this);

    // Each tick flips the time label between visible and invisible while playback is paused.
    blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          int vis = titleToggle ? View.VISIBLE : View.INVISIBLE;
          currentTimeView.setVisibility(vis);
          titleToggle = !titleToggle;
        }
      }
    });

    // The layout must contain R.id.recycler, because the lookup result is used without a check.
    // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppTheme.getDefaultColor(this);
    }

    // trackInfoPending marks a restore in which the info dialog was open or a fetch was running;
    // it shortens the playlist load age below.
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingTrackItem != null) trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // Puts the last shown title back into the control bar before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // The menu and playlist flags come back as well, since the manager may still be working on a
      // request from the previous instance.
      progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // AutoPlayTrack defaults to -1, which means no autoplay.
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // If the manager is already loading, no new request is sent and the playlist arrives by
    // broadcast. Otherwise an expandable playlist is requested from the manager, and a fixed one
    // is built here from the track file, title, description and type arrays and shown at once.
    if (!Audio482334_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio482334_track_types,
          R.array.Audio482334_track_files);
      if (playlistExpandable) {
        needsRefreshAction = true;
        // Load age limit: 86400000 ms (24 hours) normally, and 0 when info dialog state is being
        // restored.
        long maxAgeMillisecs = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0;
        requestPlaylistLoad(maxAgeMillisecs);
      } else {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = BACKUP_FILE_NAME;
        pe = pe.fromResources(this, R.array.Audio482334_track_files,
            R.array.Audio482334_track_titles, R.array.Audio482334_track_descriptions,
            R.array.Audio482334_track_types);
        // The built playlist takes the saved shuffle and repeat modes and records this class's
        // name as its owner.
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        playlist = pe.build();
        refreshPlaylistAdapter();
      }
    } else {
      // Without a Bundle the expandable flag was not restored, so it is worked out again; with a
      // Bundle, the saved flags stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio482334_track_types,
            R.array.Audio482334_track_files);
        needsRefreshAction = playlistExpandable;
      }
      // refreshMenuItem is still null here, so updateRefreshMenuItem only sets progressStarted,
      // and the spinner appears once onCreateOptionsMenu runs.
      if (Audio482334_PlaylistManager.isExpanding(this)) {
        updateRefreshMenuItem();
      }
    }

    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    // Records the rotation at creation; it stays -1 when no display is returned.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) rotation = display.getRotation();

    // -1 asks for the default foreground color of the toolbar theme; a palette swatch may replace
    // it later in onToolbarSwatchReady.
    applyThemeColor(-1);
  }

  /**
   * Binds AudioService and AudioCacheService unless already bound or requested, registers the
   * three local receivers for playback, ringtone and playlist manager events, then redraws the
   * controls from whatever state is known.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType(this);

    // BIND_AUTO_CREATE creates the service if it is not running; the intent carries player type 0.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound takes bindService's result, so a refused bind leaves it false and the next
    // onStart tries again.
    if (!cacheBound) {
      cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Playback events: state, now-playing text, seek position, track change and error, all
    // delivered through LocalBroadcastManager within this process.
    if (audioReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // Results from SetRingtoneService: ringtone set, or error.
    if (ringtoneReceiver == null) {
      final IntentFilter setRingtoneFilter = new IntentFilter(
          "com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
      }
    }

    // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
          "com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    //request update of view
    refreshPlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Persists the scroll row, player state and current index on every pause, and clears
   * retainedForConfig.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainedForConfig = false;
  }

  /**
   * Undoes onStart in turn: saves an expandable playlist, cancels the cache sync, unbinds both
   * services, unregisters the receivers, drops view references, and stops the blinking and the
   * refresh spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Skipping while a save is running avoids sending two SAVE requests for the same file.
    if (playlistExpandable) {
      // Save playlist unless a save is already in progress
      if (!Audio482334_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Also unbinds when a bind was only requested, since bindService was called in that case too;
    // both flags are reset so onStart binds afresh.
    if (serviceBound || serviceBindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling these makes the next refresh look them up again; progressUpdater also stops
    // rescheduling, because it returns when seekBar is null.
    trackTitleView = null;
    seekBar = null;

    stopBlinking();

    stopRefreshAnimation();
  }

  /**
   * Back from the write-settings screen: if writing is now allowed, the stored ringtone request
   * moves on to the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
          handleStoragePermission(pendingPermissionRequest, pendingPermissionCode);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Unbinding already happened in onStop; here only the running metadata fetch is cancelled and
   * the references are dropped.
   */
  @Override
  protected void onDestroy() {
    if (pendingMetadataTask != null) {
      pendingMetadataTask.cancel(true);
      pendingMetadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Reloads the content ad into the same layout when the base class signals a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Below API 23 writing system settings needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private int toolbarColor;

  /**
   * -1 means there is no body swatch, and the control bar background is recolored only when one
   * exists; the title swatch, possibly -1, goes to applyThemeColor.
   */
  @Override
  protected void onToolbarSwatchReady(int bodyTextSwatch, int titleTextSwatch) {
    if (bodyTextSwatch != -1) {
      toolbarColor = bodyTextSwatch;
      LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
    }
    applyThemeColor(titleTextSwatch);
  }

  /**
   * primaryColor comes from the swatch, or, for -1, from the toolbar theme's foreground color,
   * staying unchanged if that theme attribute is missing. secondaryColor is the inactive variant
   * of primaryColor, or equal to it when no toolbar theme resolves. Control icons and text use
   * primaryColor, and the shuffle and repeat indicators use secondaryColor until their update
   * methods retint them.
   */
  private void applyThemeColor(int swatch) {
    if (swatch == -1) {
      // Apply default theme color
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        Context themed = ThemeUtils.getThemedContext(this, themeResId);
        int c = ThemeUtils.getForegroundColor(themed);
        primaryColor = c;
      }
    } else {
      primaryColor = swatch;
    }

    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      Context swatch2 = ThemeUtils.getThemedContext(this, themeResId);
      secondaryColor = ThemeUtils.getInactiveColor(swatch2, primaryColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(primaryColor);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(primaryColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) tv.setTextColor(primaryColor);
  }

  /**
   * Toolbar actions. handled=false passes the item on to the base class after the local work; the
   * shuffle items always do so, and the repeat items do so when no playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // Saves the scroll row, then asks the manager to rebuild the list from resources; the result
      // comes back as PLAYLIST_EXPANDED.
      case R.id.refresh:
        savePlaylistState();
        requestPlaylistExpand();
        getEventAction();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        // With a track loaded, the text is listening_to with the now-playing text, unless that is
        // empty or no_track, then the uri of a remote item after a space. Without a loaded track,
        // the playlist's current item is described. Empty text falls back to listening_to with the
        // app name.
        String shareText = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String fs = audioService.getNowPlayingText();
          if (fs != null && fs.length() > 0 &&
              !fs.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, fs);
          }
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.isRemote()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += trackItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeItem(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              com.drasaren.Media.aghani.zaman.AppTheme.getAppName(this, themeColor));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
        break;
      case R.id.shuffle_mode_off:
        setPlaybackShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaybackShuffle(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
        else handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else handled = false;
        break;
      // Asks the service to stop through an intent carrying the service's own stop action.
      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;
      // Only shows the no_current_track message; the list is not scrolled.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * When enabled, share is pinned as an always-shown action. Refresh stays only for expandable
   * playlists, and a spinner requested earlier is applied now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needsRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStarted) updateRefreshMenuItem();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes, each time the menu
   * is about to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        int id_shuffle = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleSubMenu.findItem(id_shuffle);
        if (item != null) item.setChecked(true);
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        final Playlist.RepeatMode rm = getSavedRepeatMode();
        int id_repeat = R.id.repeat_mode_off;
        switch (rm) {
          // default shares the OFF branch, so any other mode checks the off entry.
          default:
          case OFF:
            //noinspection UnusedAssignment
            id_repeat = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id_repeat = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id_repeat = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = repeatSubMenu.findItem(id_repeat);
        if (item != null) item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Context menu items carry the action in their group id and the track index in their item id, as
   * added by onCreateTrackMenu. Most branches return true themselves; only play and a started
   * download-and-play break out to the usage calls after the switch.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) return super.onContextItemSelected(item);

    //noinspection UnusedAssignment
    Intent i = null;

    int grId = item.getGroupId();
    switch (grId) {
      // Ringtone, notification and alarm share one path: the write-settings permission first
      // (through the settings screen if missing), then the storage permission, then setRingtone
      // for the track.
      case 1: //ringtone
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(REQUEST_STORAGE_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, index);
          }
        }
        return true;
      case 2: //notification
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(REQUEST_STORAGE_NOTIFICATION, index);
          } else {
            requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, index);
          }
        }
        return true;
      case 3: //alarm
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(REQUEST_STORAGE_ALARM, index);
          } else {
            requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, index);
          }
        }
        return true;
      // Sends a plain-text share built by describeItem; a missing item or playlist is reported
      // with a toast instead.
      case 4: //share
        if (contextShareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String shareText = describeItem(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppTheme.getAppName(this, themeColor));
              }

              // Create and start share intent
              i = new Intent(android.content.Intent.ACTION_SEND);
              i.setType("text/plain");
              i.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (i != null) {
            startActivity(i);
            return true;
          }
        }
        return true;
      // Remembers the track and shows the progress dialog; onPrepareDialog for dialog 3 then
      // starts the metadata fetch.
      case 6: //track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            boolean isStreaming = audioItem.type.isLiveStream();
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      // Download and play applies only to cacheable, non-live items. It prepares a PendingIntent
      // that makes AudioService play this index of this playlist once the download completes, and
      // hands it to the cache service, or sends a DOWNLOAD intent with AUTOPLAY.
      case 11: //download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Fresh request codes from IdGenerator keep these PendingIntents apart, since
            // PendingIntents that differ only in their extras are matched as the same one.
            final int playRequestCode = IdGenerator.next();
            final Playlist playlistCopy = playlist;
            final String audioTitle = audioItem.title;
            // Create PendingIntent that will start the audio service to play
            // when the download is complete
            Intent launchServiceIntent = new Intent(
                "com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, this,
                AudioService.class);
            launchServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", index);
            launchServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
            if (playlistCopy != null) {
              launchServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID",
                  playlistCopy.id);
            }
            launchServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX",
                Audio482334_PlaylistManager.getActionPrefix());
            if (audioTitle != null && !audioTitle.isEmpty()) {
              launchServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", audioTitle);
            }

            // The load intent for PLAYLIST_FILENAME travels inside the play intent as its own
            // PendingIntent, with a separate request code.
            Intent playlistLoadIntent = Audio482334_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILENAME);
            final int startRequestCode = IdGenerator.next();
            launchServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, startRequestCode, playlistLoadIntent, 0));

            PendingIntent pendingPlayIntent = PendingIntent.getService(
                this, playRequestCode, launchServiceIntent, 0);

            // A bound cache service takes the request directly; otherwise a DOWNLOAD intent with
            // the same PendingIntent starts the cache service.
            if (pendingPlayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
              } else {
                Intent downloadIntent = new Intent(
                    "com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(
                    "com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT",
                    pendingPlayIntent);
                startService(downloadIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // Leaving the switch here, rather than returning, lets the usage calls below run for a
            // started download-and-play.
            break;
          }
        }
        return true;
      // Plain download, under the same item rules, with AUTOPLAY false on the intent path.
      case 12: //download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null,
                  this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: //cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            audioCacheService.cancelDownload(item2.uri);
            return true;
          }
        }
        return true;
      // Both play groups start playback at the index; group 14 is the one onCreateTrackMenu adds.
      case 14: //play
      case 15: //play
        playTrackAt(index);
        break;
      // Pause and stop act only when the service is playing this list and the index is its current
      // track; otherwise the choice has no effect.
      case 16: //pause
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(servicePlaylist)) {
            if (playlist.isCurrentIndex(index)) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              Intent i2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(i2);
              return true;
            }
          }
        }
        return true;
      case 17: //stop
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(servicePlaylist)) {
            if (playlist.isCurrentIndex(index)) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              Intent i2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(i2);
              return true;
            }
          }
        }
        return true;
      // On the current track of the service's list, playback seeks to 0 and the cached progress is
      // zeroed; on any other track only the cached progress is zeroed. The list is redrawn when
      // either happened.
      case 18: //reset position
        if (audioService != null && playlist != null) {
          boolean requestListUpdate = false;
          boolean isTracking = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isTracking && playlist.isCurrentIndex(index)) {
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              String uri = playlist.getUri(index);
              audioCacheService.setProgress2(uri, 0);
            }
            requestListUpdate = true;
          } else if (audioCacheService != null) {
            String uri = playlist.getUri(index);
            audioCacheService.setProgress2(uri, 0);
            requestListUpdate = true;
          }
          if (requestListUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      // Removes the track's downloaded file through the bound cache service, or through a DELETE
      // intent.
      case 19: //delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(audioItem.uri);
              return true;
            } else {
              Intent intent = new Intent(
                  "com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null,
                  this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }

    //inform of usage
    getEventAction();
    getActivityTitleForAnalytics();

    return true;
  }

  /**
   * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it,
   * and OK or cancel clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate
   * progress dialog whose cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface di, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog p = new ProgressDialog(this);
        p.setMessage(getString(R.string.getting_track_info));
        p.setIndeterminate(true);
        p.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only while a fetch is still running: cancel it, forget the item and remove the
            // dialog so it is rebuilt next time.
            if (pendingMetadataTask != null) {
              pendingMetadataTask.cancel(true);
              pendingMetadataTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return p;
      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  /**
   * True when the uri is non-null and differs from the last stream uri that gave no metadata. With
   * lastBadHtml set to uri U, asking for U again skips the fetch and shows empty info, while
   * another uri V is fetched.
   */
  private boolean hasNewHtml(String newHtml) {
    return (newHtml != null && !newHtml.equals(lastBadHtml));
  }

  /**
   * For dialog 2, fills the view from the trackInfo fields; for dialog 3, starts the fetch that
   * later shows dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: //Info
        // Each optional section (artist, album, year, stream info and description) shows its
        // heading, divider and text only when its string is non-empty; a missing title shows
        // track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting defers the scroll until the dialog has laid out the new text, so that
                // the saved offset can be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      // Runs every time dialog 3 is prepared, including after recreation, because pendingTrackItem
      // is restored from the Bundle.
      case 3: //Loading
        if (pendingTrackItem != null) {
          final AudioItem trackItem = pendingTrackItem;
          boolean isStreaming = trackItem.type.isLiveStream();
          // Live streams use MetadataFetchTask with the uri, unless hasNewHtml reports that this
          // uri already failed, in which case empty metadata is reported at once.
          if (isStreaming) {
            if (hasNewHtml(trackItem.uri)) {
              pendingTrackItem = trackItem;
              MetadataCallback listener = new MetadataCallback() {
                @Override
                public void onResult(StreamMetadata metadata) {
                  onTrackInfoReady(trackItem, metadata);
                }
              };
              MetadataFetchTask task = new MetadataFetchTask(listener);
              pendingMetadataTask = task;
              task.execute(new String[]{trackItem.uri});
            } else {
              onTrackInfoReady(trackItem, StreamMetadata.empty());
            }
          } else {
            // Files go through a TrackInfoListener: assets are opened as an AssetFileDescriptor
            // for AssetMetadataTask, and other uris go to LocalMetadataTask.
            pendingTrackItem = trackItem;
            TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo metadata) {
                onFileTrackInfoReady(trackItem, metadata);
              }
            };

            if (trackItem.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(listener);
              pendingMetadataTask = task;
              try {
                String assetFile = trackItem.uri;
                // Assets sit under the playlist folder when one is set: folder music with uri
                // a.mp3 opens music/a.mp3.
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                  assetFile = playlist.folder + "/" + assetFile;
                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                // Opening the asset failed: the pending state is cleared, and once onPrepareDialog
                // has returned, dialog 3 is removed and a toast is shown.
                e.printStackTrace();
                pendingMetadataTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      showToast(getString(R.string.unable_to_get_track_info));
                    }
                  });
                }
              }
            } else {
              LocalMetadataTask task = new LocalMetadataTask(listener);
              pendingMetadataTask = task;
              task.execute(new String[]{trackItem.uri});
            }
          }
        } else {
          // With no item to fetch, the posted runnable closes the dialog and reports that no info
          // could be obtained.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                showToast(getString(R.string.unable_to_get_track_info));
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * For the three storage codes, a grant sets the stored track (pendingPermissionCode) as
   * ringtone, notification or alarm sound, and a denial does nothing. The pending state is cleared
   * after any result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STORAGE_RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_STORAGE_ALARM:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionCode = -1;
  }

  /**
   * Saves the info dialog, the pending fetch, the menu flags and the title text for onCreate to
   * read back. The scroll offset is read from the live dialog view only while info is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needsRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Back from stopped with an expandable playlist: refreshes the ads and asks the manager again,
   * expanding when its status is EXPANDED and loading when it is SAVED; any other status starts
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refreshAds();
      PlaylistStatus pstat = Audio482334_PlaylistManager.getStatus(this);
      if (pstat == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
      } else if (pstat == PlaylistStatus.SAVED) {
        // The same 24-hour age limit onCreate uses when no info dialog is being restored.
        long maxAgeMillisecs = 86400000L;
        requestPlaylistLoad(maxAgeMillisecs);
      }
    }
  }

  /**
   * Marks that the activity is being kept across a configuration change; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Starts the manager's LOAD for PLAYLIST_FILENAME with the age limit. The answer is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to requestPlaylistExpand.
   */
  private void requestPlaylistLoad(long maxAgeMillisecs) {
    Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.action.LOAD", null,
        this, Audio482334_PlaylistManager.class);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards. A
   * playlist with this id, the saved modes and this owner is set as the manager's current playlist
   * before the service starts, while the array resource ids travel in the intent. The refresh
   * spinner then starts, or is noted if the menu is not built yet.
   */
  private void requestPlaylistExpand() {
    Intent intent = new Intent(
        "com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio482334_PlaylistManager.class);

    Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
    pb.id = BACKUP_FILE_NAME;
    pb.source = Playlist.PlaylistSource.AUTOMATIC;
    pb.shuffleMode = getSavedShuffleMode();
    pb.repeatMode = getSavedRepeatMode();
    pb.ownerClassName = this.getClass().getName();
    Audio482334_PlaylistManager.setCurrentPlaylist(pb.build());

    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio482334_track_files);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio482334_track_titles);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio482334_track_descriptions);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio482334_track_types);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    //update refresh button
    updateRefreshMenuItem();
  }

  //Audio item menu listener
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int index) {
    // Builds the per-track menu with the action as group id and the track index as item id, which
    // onContextItemSelected decodes. The ringtone entry needs telephony, and nothing is added for
    // an invalid index or a missing playlist.
    if (playlist == null || !playlist.isValidIndex(index)) return;

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (contextShareEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
    // The cache entries, by what the cache holds for the track
    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
      // Without a bound cache service, the choice is made on CacheItem.empty().
      CacheItem cacheItem = audioCacheService != null ?
          audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
      if (cacheItem.downloaded) {
        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
      } else if (cacheItem.state == CacheItem.CacheState.QUEUED ||
          cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
      } else {
        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, index, 0, R.string.audio_context_menu_download);
      }
    }
    // The playback entries, each where its handler acts: pause and stop on this list's current
    // track only, reset also on a track the cache holds
    boolean isCurrentTrack = audioService != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
    // Play needs the service, and it is left out only when this index is the service's current,
    // playing track.
    if (audioService != null && !(isCurrentTrack && audioService.isPlaying())) {
      menu.add(14, index, 0, R.string.audio_context_menu_play);
    }
    if (isCurrentTrack && audioService.isPlaying()) {
      menu.add(16, index, 0, R.string.audio_context_menu_pause);
    }
    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
      menu.add(17, index, 0, R.string.audio_context_menu_stop);
    }
    if (isCurrentTrack || (audioService != null && audioCacheService != null &&
        audioCacheService.containsItem(playlist.getUri(index)))) {
      menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
    }
  }

  /**
   * Plays the tapped row; negative indexes are ignored.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0) return;
    playTrackAt(index);
    getEventAction();
    getActivityTitleForAnalytics();
  }

  /**
   * Makes the index current in the playlist. Then, if the adapter has an item there and the
   * service exists, hands over the playlist and starts a PLAY intent with the index. If the
   * connection is down, the same intent is used to bind and onServiceConnected redraws; otherwise
   * the controls are redrawn here. trackTitleView is cleared so that the title is looked up
   * afresh.
   */
  private void playTrackAt(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem selectedTrack = pla != null ? (AudioItem) pla.getItem(index) : null;
    if (selectedTrack != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoResume(false);
      Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", index);
      startService(i);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshPlaybackUi();
    }
  }

  /**
   * Builds the event name from a fixed label: Audio lowercased, plus _event, gives audio_event.
   */
  private static String getEventAction() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Control bar buttons. prev and next go to the service when it is on this list; otherwise they
   * only move the playlist's index and redraw the list, without playing.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    final int vid = view.getId();
    // Play hands the playlist to the service and plays its current index, or index 0 when there is
    // no playlist.
    if (vid == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        Intent i = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        int trackIndex = 0;
        if (playlist != null) {
          trackIndex = playlist.getCurrentIndex();
        }
        i.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
        startService(i);
        getEventAction();
        getActivityTitleForAnalytics();
      }
    } else if (vid == R.id.pause) {
      if (audioService != null) {
        Intent i = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(i);
      }
    } else if (vid == R.id.stop) {
      if (audioService != null) {
        Intent i = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(i);
      }
    } else if (vid == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        Intent i = new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
        startService(i);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (vid == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent i = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(i);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (vid == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast.
      Playlist.ShuffleMode sm = getSavedShuffleMode();
      if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaybackShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaybackShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (vid == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
      Playlist.RepeatMode rm = getSavedRepeatMode();
      switch (rm) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * statusText is updated even when the view is absent, so saved state and the no_track
   * comparisons stay current.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(text);
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  /**
   * True whenever the service's playlist is the same list as ours, whether it is playing, paused
   * or stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * findFirstCompletelyVisibleItemPosition gives -1 when no row fits fully, which is stored as 0;
   * commit writes the values at once on this thread.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor e = sp.edit();
        if (e != null) {
          e.putInt(PREF_LIST_INDEX, listIndex);
          if (playlist != null) {
            e.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            int track = playlist.getCurrentIndex();
            e.putInt(PREF_TRACK, track);
          }
          e.commit();
        }
      }
    }
  }

  /**
   * Attaches a new adapter on first use or swaps in the current playlist, starts a cache sync,
   * scrolls to the saved row, and serves a pending autoplay when the service is idle.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio482334);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
      if (pla != null) pla.setPlaylist(playlist);
    }
    startCacheSync();
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null) {
      int listIndex = sp.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null) {
      // Autoplay runs only when the service is stopped, or paused on another list, so a playing
      // track is not interrupted, and the request is cleared either way. For example,
      // autoPlayTrack 3 with the service paused on a different list plays track 3.
      if (autoPlayTrack >= 0) {
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored name from PREF_NAME, with OFF when absent. valueOf throws on a name that is
   * not a RepeatMode constant and never returns null, so the fallbacks below run only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode rm = null;
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      rm = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE,
          Playlist.RepeatMode.OFF.name()));
    }
    if (rm == null) {
      if (playlist != null) {
        rm = playlist.repeatMode;
      } else if (audioService != null) {
        rm = audioService.getRepeatMode();
      } else {
        rm = Playlist.RepeatMode.OFF;
      }
    }
    return rm;
  }

  /**
   * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode sm = null;
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      sm = Playlist.ShuffleMode.valueOf(sp.getString(PREF_PLAYLIST_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (sm == null) {
      if (playlist != null) {
        sm = playlist.shuffleMode;
      } else if (audioService != null) {
        sm = audioService.getShuffleMode();
      } else {
        sm = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return sm;
  }

  /**
   * Sets the mode on our list and reshuffles it on SHUFFLE, then does the same for the service's
   * list, skipping that reshuffle when it matches ours. The indicator is updated and the mode
   * stored in PREF_NAME before the optional toast.
   */
  private void setPlaybackShuffle(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist v = null;
    if (audioService != null) v = audioService.getPlaylist();
    if (v != null) {
      v.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean sample = playlist != null ? (v.matches(playlist)) : false;
        if (!sample) {
          v.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor e = sp.edit();
      if (e != null) {
        e.putString(PREF_PLAYLIST_MODE, mode.name());
        e.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the mode to the service and to our playlist, updates the indicator, stores the mode in
   * PREF_NAME and shows the optional message.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences sp = getPrefs();
    if (sp != null) {
      SharedPreferences.Editor e = sp.edit();
      if (e != null) {
        e.putString(PREF_REPEAT_MODE, mode.name());
        e.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * A null or empty message shows nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one click listener, which callers tell apart by its which argument.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
    builder.create().show();
  }

  /**
   * Exactly one of play and pause is visible: pause shows only when playing is true and the
   * service is on this list.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlayingCurrent = playing && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isPlayingCurrent) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlayingCurrent) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Needs mounted external storage and a valid item. Live streams are refused, and so is a phone
   * ringtone on a device without telephony; otherwise SetRingtoneService receives the item, the
   * playlist folder and the type.
   */
  private void setRingtone(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            ringtoneIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getRingtoneTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Label for the type used in messages; any type other than the three listed throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Only PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager is treated as
   * having it.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Stores the request, then asks the user. OK opens the system write-settings page for this
   * package with startActivityForResult so that onActivityResult can continue; cancel or dismiss
   * clears the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, final int index) {
    pendingPermissionRequest = requestCode;
    pendingPermissionCode = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings
                    .ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
          }
        }
    );
  }

  /**
   * Stores the request. With storage permission already granted, it sets the ringtone at once and
   * clears the state; without it, it either explains first in a confirm dialog or asks directly.
   * The answer lands in onRequestPermissionsResult, which reads the track from
   * pendingPermissionCode.
   */
  private void handleStoragePermission(int requestCode, final int index) {
    pendingPermissionRequest = requestCode;
    pendingPermissionCode = index;
    if (PackageManager.PERMISSION_GRANTED !=
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio482334.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case REQUEST_STORAGE_RINGTONE:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_STORAGE_NOTIFICATION:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_STORAGE_ALARM:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionCode = -1;
    }
  }

  /**
   * Redraws the control bar from the service. When the service is on this list, it sets the seek
   * range, position, times and title and, if playing, schedules progressUpdater; otherwise it
   * resets everything to the empty state and redraws the list. Returns early when the layout has
   * no seek bar.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) return;
    boolean isPlayingCurrent = false;
    if (audioService != null && isPlayingCurrentPlaylist()) {
      isPlayingCurrent = true;
    }
    if (isPlayingCurrent) {
      seekBar.setEnabled(true);
      if (audioService.isTrackLoaded()) {
        final int dur = audioService.getDuration();
        seekBar.setMax(dur);
        // The service's text replaces the title only when none has been shown yet or the title
        // reads no_track, so an error or other text already shown stays.
        if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        // -1 means no known position, shown as 0:00.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        final int len = audioService.getDuration();
        if (len != -1) {
          setTotalTime(TimeFormatter.format(len));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Starts the once-a-second progress loop; progressUpdater keeps rescheduling itself
          // while the service plays.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      // The listener is installed on each redraw. A user drag seeks only while the service is
      // still on this list, but the time label follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
      });
      //update view according to current status
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      //stop blinking
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Updates the seek bar and time every 1000 ms while the service plays. It stops rescheduling
   * when playback stops, when the service reference is gone, or when onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar == null) return;
      int pos = audioService.getPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTime(TimeFormatter.format(pos));
      } else {
        seekBar.setProgress(pos);
        setCurrentTime("0:00");
      }
      //repeat
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  private void resetSeekBar() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * True only with a bound cache service, a non-empty name and a file existing at the path the
   * service gives for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  // Hands the freshly loaded playlist to the service, keeping the current track when
  // the service is already playing the same list
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Both callers set the playlist field to the new list first. If the service's list does not
    // match it and is a different playlist, nothing is handed over. For the same playlist the
    // index carries over: the service's own index when its item is the service's current item,
    // else that item's position in the new list, matched by item, then by uri. For example, index
    // -1 with current uri U at position 2 gives 2.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem curTrackItem = audioService.getCurrentItem();
            if (curTrackItem != null) {
              index = newPlaylist.indexOf(curTrackItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(curTrackItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's current playback state before the hand-over.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
   * reapply the saved modes over it, hand it to the service and refresh the list and indicators;
   * NOT_LOADED falls back to expanding from resources, and an expanding error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, because it compares the service's list
        // with the old one: true when the service has no list or holds that same list.
        boolean isPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                (audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode rm = getSavedRepeatMode();
        Playlist.ShuffleMode sm = getSavedShuffleMode();
        Playlist pl = Audio482334_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          // The saved preferences override whatever modes the loaded file held.
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;

          syncServicePlaylist(playlist);

          //refresh view after load
          refreshPlaylistAdapter();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // The playlist is saved again only after a load; the expand request already asked the
          // manager to save.
          savePlaylist();

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          refreshPlaybackUi();

          // If the service is paused on this list, the time label starts blinking, matching a
          // Paused broadcast.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState pst = audioService.getState();
            if (pst == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) blinkTimer.start();
            }
          }
        }
      } else if ("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing usable was loaded, so the playlist is rebuilt from resources instead.
        requestPlaylistExpand();
      } else if ("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
            (audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode rm = getSavedRepeatMode();
        Playlist.ShuffleMode sm = getSavedShuffleMode();
        Playlist pl = Audio482334_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;

          syncServicePlaylist(playlist);

          //refresh view after update
          refreshPlaylistAdapter();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        stopRefreshAnimation();
      } else if ("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS carries a PlaylistStatus name, and valueOf throws on an unknown one; only
        // ERROR_EXPANDING has an effect.
        final String status = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus pstat = PlaylistStatus.valueOf(status);
          switch (pstat) {
            default:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Playback events update the control bar only while the service's list is this list; events for
   * other lists, or with no service bound, are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
        intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
        // Preparing shows the title and the pause button and resets the position. Stopped clears
        // the seek bar, and the title unless it reads no_track. Playing does a full refresh, and
        // Paused shows play and blinks the time. The list is then redrawn so the rows show the new
        // state.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) blinkTimer.start();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
        // SEEK_POSITION defaults to 0 when absent.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      } else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes no_track. Non-empty text arriving while stopped is blanked unless the
        // title already reads no_track, keeping the bar as the Stopped case leaves it.
        String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
        // The error message takes the title's place.
        String error = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in primaryColor; OFF
   * falls through to default, which shows the repeat icon in secondaryColor. The final SRC_IN
   * filter with the chosen tint is what remains on the button.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode rm) {
    ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatBtn != null) {
      int tint = secondaryColor;
      switch (rm) {
        case ONE_TRACK:
          tint = primaryColor;
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_one_black_24dp));
          break;
        case ALL_TRACKS:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          tint = primaryColor;
          break;
        case OFF:
          tint = secondaryColor;
        default:
          repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_black_24dp));
          break;
      }
      repeatBtn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * With the menu item present, the spinner is shown and the flag cleared; before the menu exists,
   * progressStarted records the request so onCreateOptionsMenu can apply it.
   */
  private void updateRefreshMenuItem() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressStarted = false;
    } else {
      progressStarted = true;
    }
  }

  /**
   * Removes the spinner and forgets any pending request for one.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressStarted = false;
  }

  /**
   * Called by the stream metadata callback; pending state is cleared at once and the dialog work
   * is posted to handler. With metadata, the song title follows the item title after a blank line
   * (Radio and Tune give Radio, blank line, Tune), and the stream field lists status, listeners,
   * peak, max and bitrate. Without it, only the title shows and the uri goes into lastBadHtml so
   * it is not fetched again.
   */
  private void onTrackInfoReady(final AudioItem audioItem,
                                final StreamMetadata metadata) {
    pendingMetadataTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3); // loading-info dialog
          String info = "";
          String s = "";
          String lineSep = System.getProperty("line.separator");
          boolean gotInfo = (metadata != null &&
              metadata != StreamMetadata.empty());
          if (gotInfo) {
            if (metadata.getSongTitle().length() > 0) {
              s = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
              s = audioItem.title;
            }
            info = getString(metadata.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            info += lineSep + getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners);
            info += lineSep +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            info += lineSep + getString(R.string.metadata_max_listeners,
                metadata.maxListeners);
            info += lineSep + getString(R.string.metadata_bitrate,
                metadata.bitrate);
          } else {
            s = audioItem.title;
          }
          trackInfoTitle = s;
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoShoutcast = info;
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          if (!gotInfo) lastBadHtml = audioItem.uri;
        }
      });
    }
  }

  /**
   * Called by the file metadata callback, with the dialog work posted to handler. A non-empty tag
   * title wins over the item's title. Album, artist and year come from the tags and may be null or
   * empty, which onPrepareDialog hides; the description comes from the playlist item.
   */
  private void onFileTrackInfoReady(final AudioItem audioItem,
                                    final TrackInfo fileMetaData) {
    pendingMetadataTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3); // loading-info dialog
          boolean gotInfo = (fileMetaData != null);
          String title = "";
          String album = "";
          String artist = "";
          String year = "";
          if (gotInfo) {
            title = fileMetaData.title;
            album = fileMetaData.album;
            artist = fileMetaData.artist;
            year = fileMetaData.year;
          }
          if (title != null && title.length() > 0) {
            trackInfoTitle = title;
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoAlbum = album;
          trackInfoArtist = artist;
          trackInfoYear = year;
          trackInfoShoutcast = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Builds the title plus the album, artist and year in parentheses, comma separated and skipping
   * empty parts, with the uri after it for remote items. Title T with artist A and year Y gives T
   * (A, Y). Without a title the uri alone is used; the whole text is wrapped in listening_to.
   */
  private String describeItem(AudioItem audioItem) {
    String shareText = "";
    if (audioItem != null && audioItem.title != null &&
        audioItem.title.length() > 0) {
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.year;
      boolean hasAlbum = (album == null || album.length() == 0) ? false : true;
      boolean hasArtist = (artist == null || artist.length() == 0) ? false : true;
      boolean hasYear = (year == null || year.length() == 0) ? false : true;
      shareText = audioItem.title;
      if (hasAlbum || hasArtist || hasYear) {
        shareText += " (";
        if (hasAlbum) {
          shareText += album;
          if (hasArtist) {
            shareText += ", " + artist;
          }
          if (hasYear) {
            shareText += ", " + year;
          }
        } else if (hasArtist) {
          shareText += artist;
          if (hasYear) {
            shareText += ", " + year;
          }
        } else if (hasYear) {
          shareText += year;
        }
        shareText += ")";
      }
      if (audioItem.isRemote()) {
        if (shareText.length() > 0) shareText += " ";
        shareText += audioItem.uri;
      }
    } else if (audioItem != null && audioItem.uri != null &&
        audioItem.uri.length() > 0) {
      shareText = audioItem.uri;
    }
    return getString(R.string.listening_to, shareText);
  }

  /**
   * Shuffle on tints the button in primaryColor; off resets the shuffle icon and uses
   * secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
    ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleBtn != null) {
      int tint = secondaryColor;
      if (sm == Playlist.ShuffleMode.SHUFFLE) {
        tint = primaryColor;
      } else {
        shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      }
      shuffleBtn.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The playlist is published as the manager's current playlist before the SAVE intent is sent,
   * since the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.drasaren.Media.aghani.zaman.Audio482334.PlaylistManager.action.SAVE", null,
        this, Audio482334_PlaylistManager.class);
    intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio482334_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Acts only when both exist; the time label is made visible so a blink does not leave it hidden.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Runs a fresh CacheSyncTask once both the playlist and the cache service are there
  private void startCacheSync() {
    // Called from the cache connection and from refreshPlaylistAdapter; whichever of the two comes
    // second finds both present and runs the sync.
    if (playlist != null && audioCacheService != null) {
      if (cacheTask != null) cacheTask.cancel(true);
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  /**
   * Brings the cache service's record for each track in line with the files on disk and, when the
   * audio service is bound, with playback. It runs in the background, reading the activity's
   * fields directly, and onPostExecute redraws the list if any record changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    Audio482334 activity = null;

    @Override
    protected Object doInBackground(Object... data) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        // When storage is not available, each downloaded record is treated as missing its file.
        boolean freePlaylistFiles = NetworkPolicy.isStorageAvailable();
        boolean autoDownloadFiles = NetworkPolicy.canDownload();
        if (activity.audioService != null) {
          boolean isPlayingCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Tracks are compared with the service's current item only when the service plays this
          // list; otherwise AudioItem.empty() is compared.
          AudioItem curTrackItem = isPlayingCurrent ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = playlist.size();
          for (int i = 0; i < n; i++) {
            if (isCancelled()) break;
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurTrackItem = audioItem.isSameAs(curTrackItem);
              boolean isCached = activity.audioCacheService.containsItem(uri);
              if (isCached) {
                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                if (item.downloaded) {
                  // Marked downloaded, but the file is gone or storage is unavailable: the flag is
                  // cleared.
                  if (!(freePlaylistFiles && activity.cachedFileExists(item.fileName))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // The state says DOWNLOADED but the flag is off: the flag is set if the file is
                  // there, otherwise the state is reset to NONE.
                  if (freePlaylistFiles && activity.cachedFileExists(item.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState itemStatus = item.state;
                // Queued items start downloading when the network policy allows it.
                if (autoDownloadFiles && itemStatus == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                    itemStatus == CacheItem.CacheState.STREAMING) &&
                    (!isPlayingCurrent || !isCurTrackItem)) {
                  // A PLAYING or STREAMING record that is not the service's current track of this
                  // list is set to STOPPED.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; any other state leaves the record as it is and skips
              // the change mark.
              if (isPlayingCurrent && isCurTrackItem) {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  newStatus = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                activity.audioCacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, only the downloaded flags are reconciled, by the same
          // rules.
          int n = playlist.size();
          for (int i = 0; i < n; i++) {
            if (isCancelled()) break;
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                if (item.downloaded) {
                  if (freePlaylistFiles && activity.cachedFileExists(item.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (freePlaylistFiles && activity.cachedFileExists(item.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean changed = (Boolean) result;
      // A cancelled task leaves the list alone, and an unchanged result skips the redraw.
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Screen title reported for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio482334_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Type label reported for analytics.
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The audio_main layout supplies the stub, the list and the ad layout that onCreate looks up.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from the activity_000_classes array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent is decided by the shared ParentChecker with the material key.
    return themeChecker.isReachable(this, "material");
  }
}
