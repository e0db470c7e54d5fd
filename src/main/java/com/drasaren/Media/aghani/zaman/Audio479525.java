/*
 * Plays the tracks of one fixed playlist and keeps an on-screen list, a seek bar and playback
 * controls in step with a bound audio service. The activity gets its Playlist in one of two ways:
 * it builds it directly from four resource arrays, or it asks a playlist manager service to load
 * or expand it and then takes the result from the manager's local broadcasts. Once both exist, the
 * playlist is handed to the audio service, or replaced by the service's own copy. Service
 * broadcasts then drive the title, the time text, the blinking paused time and the play/pause
 * buttons. A second bound cache service tracks downloads, and a background task keeps each track's
 * cache state in line with the files on disk. Shuffle and repeat modes live in shared preferences
 * and are pushed to both playlists. onCreate must run before onStart, which binds services and
 * registers receivers that onStop removes again.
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

import com.drasaren.Media.aghani.zaman.AudioService.PlaybackState;
import com.drasaren.Media.aghani.zaman.CacheItem.CacheState;
import com.drasaren.Media.aghani.zaman.Playlist.RepeatMode;
import com.drasaren.Media.aghani.zaman.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons and two callbacks from PlaylistAdapter: a row tap,
 * which plays that row, and a per-row context menu. The menu is encoded so that the group id is
 * the action and the item id is the track position.
 */
public class Audio479525 extends AndromoActivity implements
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
   // static objects
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Reported as the activity type for analytics, and lowercased by getEventKey into the key
    * "audio_event".
    */
   private static final String ACTIVITY_TYPE = "Audio";

   /**
    * The same id is set on the playlist built from resources in onCreate and on the stub built in
    * expandPlaylist, so both ways of getting the playlist describe the same list.
    */
   private static final String PLAYLIST_ID = "Audio479525/playlist_909424_794654_479525";
   /**
    * Once the cache service connects it selects a shared cache file and then merges this
    * per-activity file into it through mergeAndDelete.
    */
   private static final String CACHE_FILENAME = "Audio479525_cache.dat";
   /**
    * Package-private, because the name is used for every load, save and expand request to the
    * playlist manager and for the reload intent packed into download-and-play requests.
    */
   static final String PLAYLIST_FILENAME = "Audio479525_playlist.json";

   /**
    * Named preferences that hold only PLAYLIST_MODE and REPEAT_MODE. They are separate from
    * getPreferences(MODE_PRIVATE), which stores the list scroll position and the player state.
    */
   private static final String PREFS_NAME = "com.drasaren.Media.aghani.zaman.AudioActivity";
   /**
    * Set as the data of the manage-write-settings intent so the settings screen opens on this
    * app's own entry.
    */
   private static final String PACKAGE_URI = "package:com.drasaren.Media.aghani.zaman";

   /**
    * Carries the playlist position that the audio service should play; play intents built here put
    * either the current index or the tapped position.
    */
   private static final String EXTRA_TRACK_INDEX = "com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX";
   /**
    * Every intent built in this class puts 0 under this key; the value received in STATE_CHANGED
    * broadcasts is read and then discarded.
    */
   private static final String EXTRA_PLAYER_TYPE = "com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE";
   /**
    * Used only on intents sent to the cache service when it is not bound, as a fallback to calling
    * it directly.
    */
   private static final String EXTRA_FROM_URI = "com.drasaren.Media.aghani.zaman.extra.FROM_URI";
   private static final String EXTRA_AUTOPLAY = "com.drasaren.Media.aghani.zaman.extra.AUTOPLAY";

   /**
    * Manager actions are this prefix plus LOAD, EXPAND or SAVE. Replies arrive as local broadcasts
    * under the broadcast prefix below, with a suffix naming the result.
    */
   private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
      "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.action.";
   private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
      "com.drasaren.Media.aghani.zaman.Audio479525.PlaylistManager.broadcast.";
   /**
    * Prefix for every extra exchanged with the playlist manager, such as FILENAME,
    * MAX_AGE_MILLISECS, the resource array ids and STATUS.
    */
   private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
      "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.";

   /**
    * Audio service broadcasts are this prefix plus STATE_CHANGED, POSITION_CHANGED,
    * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED or ERROR. onStart registers all five.
    */
   private static final String AUDIO_BROADCAST_PREFIX = "com.drasaren.Media.aghani.zaman.broadcast.";

   /**
    * Both ringtone result actions are registered in onStart for SetRingtoneReceiver.
    */
   private static final String RINGTONE_SET = "com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET";
   private static final String RINGTONE_ERROR = "com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR";

   /**
    * onCreate reads this launch extra into autoPlayTrack, with -1 when it is absent.
    */
   private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
   private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

   // one day
   private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

   // activity request codes
   private static final int REQUEST_WRITE_SETTINGS = 50;

   // dialogs
   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * DIALOG_GETTING_TRACK_INFO shows a progress dialog, and preparing it starts the metadata
    * fetch; DIALOG_TRACK_INFO shows the result that the fetch callbacks filled in.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   // state variables
   private String statusText;
   /**
    * Set from onToolbarSwatchReady and used as the background colour of the music controls.
    */
   private int swatchColor;
   /**
    * This field and the five after it hold the contents of the track info dialog. They are written
    * into the saved-instance bundle and read back in onCreate, so the dialog can be redrawn after
    * the activity is recreated.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * True while the track info dialog is up; its OK button and its cancel listener clear it. When
    * the dialog was showing before recreation, onCreate loads the playlist with a max age of 0.
    */
   boolean showingTrackInfo;
   /**
    * The track whose info is being fetched. It is parcelled into the bundle, and being non-null at
    * restore counts as a dialog in progress. The fetch callbacks and cancellation set it back to
    * null.
    */
   AudioItem pendingItem;
   /**
    * The running metadata fetch, so that cancelling the progress dialog or destroying the activity
    * can cancel it with interruption.
    */
   MetadataTask metadataTask;
   /**
    * URI of the last stream whose metadata fetch reported an error. isNewHtml refuses to fetch
    * that same URI again. The field is volatile because the error callback writes it and the UI
    * thread reads it.
    */
   volatile String lastBadHtml;
   /**
    * Vertical scroll offset of the description in the info dialog. It is saved only while the
    * dialog is showing and reapplied after layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * True when Playlist.isExpandable says the resource arrays must be expanded by the manager. In
    * that case the playlist is loaded or expanded asynchronously, saved on stop and reloaded on
    * restart, instead of being built in place.
    */
   private boolean playlistExpandable;
   private boolean retaining;
   /**
    * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu then
    * shows the spinner once the item has been found.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
    */
   private boolean needRefreshAction;

   /**
    * The activity's playlist. It can be replaced by the service's own object on connect or by the
    * manager's result in PlaylistManagerReceiver. CacheSyncTask reads it once from its background
    * thread.
    */
   private Playlist playlist;
   private PlayerType playerType = PlayerType.STREAM;

   // for tracking colors
   private int activeColor = 0xDFFFFFFF;
   /**
    * Both colours start as the same value; applyToolbarColors recomputes them from the toolbar
    * theme or the swatch, and the indicator methods pick between them.
    */
   private int inactiveColor = 0xDFFFFFFF;

   // toolbar
   int appThemeColor = -1;

   // user interface
   protected RecyclerView recyclerView;
   /**
    * Its first completely visible position is stored as "listIndex" in savePlaybackState, and
    * refreshPlaylistAdapter scrolls back to it.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Looked up lazily by setTrackTitle. onStop and playTrackAt set it to null, and
    * updatePlaybackUi treats a null titleView as permission to overwrite the title with the
    * service's text.
    */
   private TextView titleView;
   /**
    * Looked up again on every updatePlaybackUi and set to null in onStop, which also makes
    * progressUpdater stop rescheduling itself.
    */
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * Found in onCreateOptionsMenu only when needRefreshAction is true; otherwise it stays null and
    * the spinner calls only record the flag.
    */
   private MenuItem refreshMenuItem;
   /**
    * Inflated in onCreateDialog for DIALOG_TRACK_INFO and searched for its child views in
    * onPrepareDialog and onSaveInstanceState.
    */
   private View trackInfoView;

   // feature switches
   private boolean ringtoneEnabled = true;
   /**
    * These switches all start true. Each gates both the context menu entry it names and that
    * entry's handler in onContextItemSelected; shareActionEnabled controls the share item in the
    * options menu.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Toggled on each blink tick, so the current time text alternates between visible and
    * invisible.
    */
   private boolean timeVisible = false;
   /**
    * Created with the activity, so it runs posted work on the main thread; metadata callbacks use
    * it to reach the dialogs.
    */
   private final Handler uiHandler = new Handler();

   // for keeping track of pending requests for ringtone/alarm permission
   private int pendingRequestType = -1;
   /**
    * Together with pendingRequestType, this remembers which ringtone kind and which track a
    * permission round-trip belongs to. Both are -1 when nothing is pending, and every end of the
    * chain (grant, denial, cancel, settings refusal) resets them.
    */
   private int pendingTrackIndex = -1;

   /**
    * These values double as the request codes for requestPermissions and as pendingRequestType, so
    * onRequestPermissionsResult can map the returned code straight back to a RingtoneManager type.
    */
   private static final int REQUEST_PERMISSION_RINGTONE = 1;
   private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
   private static final int REQUEST_PERMISSION_ALARM = 3;

   // The following variable holds the index of the track that we want to start
   // playing when we get the playlist.
   private int autoPlayTrack = -1;
   /**
    * When set, the first track is played once both the service and the playlist are ready;
    * onServiceConnected and refreshPlaylistAdapter consume it.
    */
   private boolean playFirstPending;

   private int displayRotation = -1;

   /**
    * Obtained at the start of onCreate; onStart and onStop dereference it without a null check, so
    * it must exist before they run.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one sync runs at a time: startCacheSync cancels the previous task before it creates a
    * new one, and onStop cancels it and drops it.
    */
   private CacheSyncTask cacheTask;

   // audio service connection
   private boolean audioBound = false;
   /**
    * Set before bindService and cleared in onStop, so that onStart and playTrackAt do not bind
    * twice while a connection is still pending.
    */
   private boolean bindRequested = false;
   /**
    * Comes from the binder's serviceReference. It stays null until the first connection and is set
    * to null in onDestroy; almost every method checks it before use.
    */
   private AudioService audioService;
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder localBinder) {
         // The cast assumes the service's onBind returns a ServiceBinder whose serviceReference
         // holds the service instance.
         ServiceBinder binder = (ServiceBinder) localBinder;
         audioService = (AudioService) binder.serviceReference.get();
         audioBound = true;

         // Runs before the playlists are reconciled, so the seek bar and title reflect the service
         // as soon as it is reachable.
         updatePlaybackUi();

         // start time blinking
         if (audioService != null)
         {
            // A paused state found at connect time starts the blinker in the same way a Paused
            // broadcast does.
            if (isPlayingCurrentPlaylist())
            {
               if (audioService.getState() == PlaybackState.Paused)
               {
                  if (timeBlinker != null)
                  {
                     timeBlinker.start();
                  }
               }
            }
         }
         // Both objects are needed here. If the activity has no playlist yet, the later playlist
         // broadcast handles the handover instead.
         if (playlist != null && audioService != null)
         {
            // if the service already has this playlist, use the service's copy;
            // otherwise give the service our playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service playlist of size 0 counts as none, so in that case the activity's playlist
            // is given to the service instead.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // Adopting the service's own object means the list, the current index and the
                  // shuffle order shown in the rows are exactly what the service plays.
                  playlist = servicePlaylist;

                  // Every handover to or from the service resets errorCount and turns auto-resume
                  // off; the same pair appears wherever the playlist changes hands.
                  audioService.errorCount = 0;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);

               audioService.errorCount = 0;
               audioService.setAutoResume(false);
            }

            // check if we should begin playing
            if (autoPlayTrack >= 0)
            {
               // A launch extra of, for example, AutoPlayTrack=3 plays index 3 here. The value is
               // then set back to -1 so a later reconnect does not start it again.
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstPending = false;
            }
            else if (playFirstPending)
            {
               playTrackAt(0);
               playFirstPending = false;
            }
         }
         // Indicators are drawn from the values in preferences, which win over the playlist's
         // fields in getShuffleMode and getRepeatMode.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         // Only the bound flag is cleared; the audioService field keeps its last value.
         audioBound = false;
      }
   };

   // local broadcast receivers
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Every broadcast is ignored unless the service is playing this activity's playlist, so events
    * about another playlist never touch this screen.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist())
         {
            return;
         }

         // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
         // when the STATE extra is missing, so the service must always send a valid PlaybackState
         // name.
         if ((AUDIO_BROADCAST_PREFIX + "STATE_CHANGED").equals(action))
         {
            PlaybackState state = PlaybackState.valueOf(
               intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE"));
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

            switch (state)
            {
               // While preparing, the pause button shows because true is passed, the blink stops
               // and the time resets to 0:00 before any position arrives.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);

                  stopTimeBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               // onStop sets seekBar to null, so it is looked up again here before it is reset.
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);

                  stopTimeBlink();
                  // The "no track" text is kept; any other status, such as a title or an error
                  // message, is cleared when playback stops.
                  if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // updatePlaybackUi reloads duration, position and title and schedules
                  // progressUpdater; the buttons and blink are then set for the playing state.
                  updatePlaybackUi();

                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               // Only the Paused state starts the blinker; each other state stops it, which also
               // makes the time visible again.
               case Paused:
                  updatePlayPauseButtons(false);

                  if (timeBlinker != null)
                  {
                     timeBlinker.start();
                  }
                  break;

               default:
                  break;
            }

            // Rows are redrawn after each state change, so row indicators follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ((AUDIO_BROADCAST_PREFIX + "POSITION_CHANGED").equals(action))
         {
            if (seekBar != null)
            {
               // The position uses the same units as the seek bar maximum, which updatePlaybackUi
               // sets from getDuration; the same value is formatted for the time text.
               final int position = intent.getIntExtra(
                  "com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ((AUDIO_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action))
         {
            String nowPlayingText = intent.getStringExtra(
               "com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
            // A null or empty text becomes the "no track" string, so the title is never left blank
            // by this path.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null)
            {
               // if the service state is Stopped and we have a non-default status text,
               // set the now playing text to blank
               PlaybackState state = audioService.getState();
               // When the service is stopped and the title shows some custom status, the new text
               // is blanked rather than replacing that status with a stale title.
               if (state == PlaybackState.Stopped && statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ((AUDIO_BROADCAST_PREFIX + "TRACK_CHANGED").equals(action))
         {
         }
         else if ((AUDIO_BROADCAST_PREFIX + "ERROR").equals(action))
         {
            // A null message is ignored; otherwise the error is shown in place of the track title.
            String errMsg = intent.getStringExtra(
               "com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
            if (errMsg != null)
            {
               setTrackTitle(errMsg);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Registered in onStart for the two ringtone result actions; neither branch of its handler
    * changes anything in this activity.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (RINGTONE_SET.equals(action))
         {
         }
         else if (RINGTONE_ERROR.equals(action))
         {
         }
      }
   }

   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist, NOT_LOADED
    * falls back to expansion, and ERROR may hide the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // serviceWasCurrent is taken before the playlist is replaced, because afterwards the
         // comparison would use the new object. A service with no playlist counts as current.
         if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action))
         {
            // Check whether the service is playing our playlist
            boolean serviceWasCurrent = (audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist)));

            // Keep a copy of the repeat/shuffle modes
            RepeatMode repeatMode = getRepeatMode();
            // The modes are read before the replacement because the loaded playlist brings its own
            // values, which are then overwritten with the ones the user last chose.
            ShuffleMode shuffleMode = getShuffleMode();

            // Initialize our playlist
            Playlist newPlaylist = Audio479525_PlaylistManager.getCurrentPlaylist();
            // The manager hands its result over through a static current playlist; when that is
            // null nothing changes, including the service.
            if (newPlaylist != null)
            {
               playlist = newPlaylist;

               // Restore repeat/shuffle modes
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Carries the service's current track over into the new object and hands it to the
               // service when the two describe the same list.
               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();

               // Update repeat/shuffle modes
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The reloaded playlist, now with the restored modes, is written back through the
               // manager.
               savePlaylist();

               // Repeats the handover when the service was playing this list or had none, so it
               // now holds the same object the rows show.
               if (serviceWasCurrent)
               {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }

               updatePlaybackUi();

               // start time blinking
               if (audioService != null)
               {
                  if (isPlayingCurrentPlaylist())
                  {
                     if (audioService.getState() == PlaybackState.Paused)
                     {
                        if (timeBlinker != null)
                        {
                           timeBlinker.start();
                        }
                     }
                  }
               }
            }
         }
         else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action))
         {
            // A failed or stale load is answered by rebuilding the playlist from the resource
            // arrays through the manager.
            expandPlaylist();
         }
         else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action))
         {
            // Check whether the service is playing our playlist
            boolean serviceWasCurrent = (audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist)));

            // Keep a copy of the repeat/shuffle modes
            RepeatMode repeatMode = getRepeatMode();
            // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
            // expandPlaylist already asked the manager to save after expanding.
            ShuffleMode shuffleMode = getShuffleMode();

            // Initialize our playlist
            Playlist newPlaylist = Audio479525_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;

               // Restore repeat/shuffle modes
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();

               // Update repeat/shuffle modes
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (serviceWasCurrent)
               {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }
            }

            // The spinner is hidden even when the manager returned no playlist.
            hideRefreshAction();
         }
         else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action))
         {
         }
         else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action))
         {
            // valueOf throws for an unknown status name; of the statuses, only ERROR_EXPANDING has
            // a visible effect, which is hiding the spinner.
            String statusString = intent.getStringExtra(
               PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   // audio cache service
   private boolean cacheBound;
   /**
    * cacheBound is set from bindService's return value in onStart. A true value means the bind was
    * accepted, not that the connection has arrived; cacheService is the field that reports
    * arrival.
    */
   private AudioCacheManager cacheManager;
   private AudioCacheService cacheService;
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className,
            IBinder localBinder)
      {
         // On connection the shared cache is selected, this activity's cache file is merged into
         // it, and a sync runs if the playlist already exists.
         ServiceBinder binder = (ServiceBinder) localBinder;
         cacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;

         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeAndDelete(CACHE_FILENAME);
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         cacheManager = null;
      }
   };

   /**
    * Builds "audio_event" from ACTIVITY_TYPE.
    */
   private static String getEventKey()
   {
      return ACTIVITY_TYPE.toLowerCase() + "_event";
   }

   // Runs a fresh CacheSyncTask once both the playlist and the cache service are there
   private void startCacheSync()
   {
      // Both the playlist and the cache service are required, so whichever arrives second (cache
      // connection or refreshPlaylistAdapter) starts the actual run. Calling this again restarts
      // the sync from scratch.
      if (playlist != null && cacheService != null)
      {
         if (cacheTask != null)
         {
            cacheTask.cancel(true);
         }
         cacheTask = new CacheSyncTask();
         cacheTask.activity = this;
         cacheTask.execute();
      }
   }

   // Brings the cache state of each track in line with the files on disk and
   // the playback state of the service
   final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
   {
      /**
       * Set before execute; the task reads the activity's playlist and services through this
       * reference, from its background thread.
       */
      Audio479525 activity;

      /**
       * Returns true when at least one cache entry was changed, so onPostExecute redraws the list
       * only when needed.
       */
      @Override
      protected final Boolean doInBackground(Object... params) {
         // This runs off the UI thread; it reads the activity's playlist once and its services
         // directly. It does nothing when the playlist or cache service is null.
         Playlist playlist = activity.playlist;
         boolean updated = false;
         if (playlist != null && activity.cacheService != null)
         {
            // A downloaded state survives only when this flag is true and the cached file exists;
            // otherwise the entry is marked not downloaded.
            boolean isOnWifi = NetworkPolicy.isStorageAvailable();
            // Queued downloads are started again only when this policy allows downloading.
            boolean downloadAllowed = NetworkPolicy.canDownload();
            // With a bound service the task also reconciles play states; without one it only fixes
            // the downloaded flags.
            if (activity.audioService != null)
            {
               boolean serviceWasCurrent = playlist.isSamePlaylist(
                  activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() stands in for the
               // current item, so no track matches as current.
               AudioItem currentItem = (serviceWasCurrent) ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = playlist.size();
               // The loop checks isCancelled on every pass, so cancel(true) from onStop or from
               // startCacheSync ends the walk early.
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String fromUri = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (activity.cacheService.containsItem(fromUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        // Downloaded flag set but the file is gone or the flag above is false: the
                        // flag is cleared. For example, a deleted cache file turns a downloaded
                        // row back into a plain one.
                        if (cacheItem.downloaded)
                        {
                           if (!(isOnWifi && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              activity.cacheService.setDownloaded(fromUri, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheState.DOWNLOADED)
                        {
                           // State DOWNLOADED without the flag: if the file is present the flag is
                           // set, otherwise the state falls back to NONE.
                           if (isOnWifi && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setDownloaded(fromUri, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(fromUri, CacheState.NONE);
                           }
                           updated = true;
                        }

                        // The state is read from the cache item fetched above, and decides whether
                        // to resume a queued download or to stop a stale playing mark.
                        CacheState state = cacheItem.state;
                        if (downloadAllowed && state == CacheState.QUEUED)
                        {
                           // Live streams and non-cacheable items are never downloaded, even if
                           // they are queued.
                           if (item.isCacheable() && !item.type.isLiveStream())
                           {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((state == CacheState.PLAYING ||
                              state == CacheState.STREAMING) &&
                              (!serviceWasCurrent || !isCurrent))
                        {
                           // A PLAYING or STREAMING mark on any track other than the service's
                           // current one becomes STOPPED. For example, if track 2 still shows
                           // PLAYING after the service moved on to track 5, track 2 is set to
                           // STOPPED.
                           activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
                           updated = true;
                        }
                     }

                     // if this cache item is the currently playing item in
                     // the service, set its state accordingly
                     if (serviceWasCurrent && isCurrent)
                     {
                        // The current track mirrors the service: STREAMING while streaming,
                        // PLAYING while playing a local copy, and PAUSED when paused.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(fromUri, CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setStatus(fromUri, CacheState.PLAYING);
                           }
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                           {
                              // A stopped service leaves the current track's state as it is, and
                              // the continue also skips marking the pass as updated.
                              continue;
                           }
                           activity.cacheService.setStatus(fromUri, CacheState.PAUSED);
                        }
                        updated = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the downloaded flags are reconciled, using the same rules
               // as the first branch.
               int trackCount = playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String fromUri = item.uri;
                     if (activity.cacheService.containsItem(fromUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded)
                        {
                           // Flag and file agree, so nothing changes and the pass is not counted
                           // as an update.
                           if (isOnWifi && activity.cachedFileExists(cacheItem.fileName))
                           {
                              continue;
                           }
                           activity.cacheService.setDownloaded(fromUri, false);
                        }
                        else
                        {
                           // Neither downloaded nor in state DOWNLOADED, so there is nothing to
                           // reconcile for this entry.
                           if (cacheItem.state != CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           if (isOnWifi && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setDownloaded(fromUri, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(fromUri, CacheState.NONE);
                           }
                        }
                        updated = true;
                     }
                  }
               }
            }
         }
         return new Boolean(updated);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Boolean result)
      {
         // Runs on the UI thread; a cancelled or unchanged run leaves the adapter alone.
         if (!isCancelled() && result && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * False when the cache service is not bound or the name is null or empty; otherwise the file is
    * checked at the path the cache service resolves for that name.
    */
   private boolean cachedFileExists(String fileName)
   {
      return (cacheService != null && fileName != null && fileName.length() > 0 &&
         new File(cacheService.getFilePath(fileName)).exists());
   }

   /**
    * Maps a RingtoneManager type to its label for toasts. Any other type throws
    * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int resId = 0;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(resId);
   }

   /**
    * Checks, in order, external storage, the playlist, the index, a live stream and phone
    * capability; each failure ends in a toast. If all pass, SetRingtoneService receives the item,
    * the playlist folder and the type.
    */
   private void setAsRingtone(int position, int ringtoneType)
   {
      boolean externalMounted = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
      if (externalMounted)
      {
         if (playlist != null)
         {
            AudioItem item = null;
            // An out-of-range position leaves item null, which shows the "could not get selected
            // item" toast.
            if (playlist.isValidIndex(position))
            {
               item = playlist.getItem(position);
            }
            if (item != null)
            {
               // Live streams cannot be set because there is no file to copy; the toast names the
               // requested sound kind.
               if (item.type.isLiveStream())
               {
                  Toast.makeText((Context) Audio479525.this,
                     getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  // do not try to set ringtone on non-phone devices
                  Toast.makeText((Context) Audio479525.this,
                     R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Launch the background service to set ringtone
                  Intent serviceIntent = new Intent(Audio479525.this, SetRingtoneService.class);

                  // Putting the item as an extra requires AudioItem to be Parcelable, and it is
                  // also stored with putParcelable in onSaveInstanceState.
                  serviceIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", item);
                  serviceIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
                  serviceIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE",
                     ringtoneType);

                  startService(serviceIntent);
               }
            }
            else
            {
               Toast.makeText((Context) Audio479525.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText((Context) Audio479525.this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText((Context) Audio479525.this,
            getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Records the request first so it survives the rationale dialog or the system prompt. If
    * storage permission is already granted, the ringtone is set at once and the pending pair is
    * cleared.
    */
   private void requestRingtonePermission(
         final int requestType,
         final int position)
   {
      pendingRequestType = requestType;
      pendingTrackIndex = position;

      // check if we have permission to write data to the specified path
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
      {
         // The rationale is shown only when the platform reports that the user denied this
         // permission earlier.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user asynchronously; the permission
            // is requested again once the user confirms
            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialogInterface)
               {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
               }
            };
            DialogInterface.OnClickListener clickListener =
               new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // The request code is the stored pendingRequestType, which still holds
                        // requestType because only cancelling or the negative button clears it.
                        ActivityCompat.requestPermissions(
                           Audio479525.this,
                           new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestType);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        // Declining or dismissing the rationale ends the chain without a request.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            };

            // Display a dialog asynchronously
            showConfirmDialog(getString(R.string.file_save_permission_request),
               clickListener, cancelListener);
         }
         else
         {
            // We will get the result in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestType);
         }
         // The pending pair stays set until onRequestPermissionsResult uses it and clears it.
         return;
      }
      else
      {
         // REQUEST_PERMISSION_RINGTONE, NOTIFICATION and ALARM map one to one onto the three
         // RingtoneManager types; any other value does nothing.
         switch (requestType)
         {
            case REQUEST_PERMISSION_RINGTONE:
               setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case REQUEST_PERMISSION_NOTIFICATION:
               setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case REQUEST_PERMISSION_ALARM:
               setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingRequestType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * The request code tells which sound kind to set, and pendingTrackIndex says which track it is
    * for. An empty grantResults array means the user cancelled, which sets nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
         String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_PERMISSION_RINGTONE:
         {
            // If request is cancelled, result arrays are empty
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case REQUEST_PERMISSION_NOTIFICATION:
         {
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case REQUEST_PERMISSION_ALARM:
         {
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared after every result, including codes that were passed to super, so a stale track
      // index is never reused.
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Used when Settings.System.canWrite is false. On OK it opens this app's write-settings screen,
    * and onActivityResult continues with the storage-permission step.
    */
   private void requestWriteSettingsPermission(
         final int requestType,
         final int position)
   {
      pendingRequestType = requestType;
      pendingTrackIndex = position;

      // Show an explanation to the user asynchronously; the settings screen
      // is opened once the user confirms
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialogInterface)
         {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      };
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // Started for a result, so returning from the settings screen lands in
                  // onActivityResult with REQUEST_WRITE_SETTINGS.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse(PACKAGE_URI));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               }

               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      };

      // Display a dialog asynchronously
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         clickListener, cancelListener);
   }

   /**
    * From API 23 the app must be granted write-settings access explicitly; on older releases the
    * permission in the manifest is enough, so true is returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * The same click listener serves OK and Cancel and tells them apart by the which argument; a
    * back press or outside touch reaches the separate cancel listener instead.
    */
   private void showConfirmDialog(String message,
         DialogInterface.OnClickListener okAndCancelListener,
         DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, okAndCancelListener)
         .setNegativeButton(android.R.string.cancel, okAndCancelListener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   /**
    * Asks the manager to read the saved playlist file, passing maxAgeMillisecs as the age limit.
    * onCreate passes 0 instead of one day when the info dialog was up. The answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent serviceIntent = new Intent(
         PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD",
         null,
         Audio479525.this,
         Audio479525_PlaylistManager.class);
      serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME",
         PLAYLIST_FILENAME);
      serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
         maxAgeMillisecs);
      startService(serviceIntent);
   }

   /**
    * False for null and for the URI that last failed, so a failing stream is not fetched again
    * until another one fails.
    */
   private boolean isNewHtml(String html)
   {
      return (html != null && !html.equals(lastBadHtml));
   }

   /**
    * A missing TelephonyManager counts as phone-capable, so the ringtone entry is hidden only when
    * the device reports PHONE_TYPE_NONE.
    */
   private boolean isPhoneCapable()
   {
      TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onPause() {
      super.onPause();

      // State is saved on every pause so the list position and current track survive the process
      // being killed in the background.
      savePlaybackState();
      retaining = false;
   }

   // Save the current playback state:
   //
   // * Position in the playlist
   // * Current track
   private void savePlaybackState()
   {
      // Nothing is written when layoutManager is null. NO_POSITION, for example when the list is
      // empty, is stored as 0 so the later scrollToPosition gets a valid index.
      int position = 0;
      if (layoutManager != null)
      {
         position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION)
         {
            position = 0;
         }

         SharedPreferences pref = getPreferences(MODE_PRIVATE);
         if (pref != null)
         {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);
               if (playlist != null)
               {
                  // The player state and index are saved only when a playlist exists; listIndex is
                  // written in either case.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before the activity goes
               // further into the background.
               editor.commit();
            }
         }
      }
   }

   @Override
   public void onClick(View v)
   {
      if (v == null)
      {
         return;
      }

      switch (v.getId())
      {
         // Play first hands the activity's playlist to the service and then starts its play action
         // with the current index, or 0 when there is no playlist.
         case R.id.play:
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;

               Intent serviceIntent = new Intent(
               audioService.getPlayAction(), null, Audio479525.this, audioService.getClass());
               serviceIntent.putExtra(EXTRA_TRACK_INDEX,
                  playlist != null ? playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

               startService(serviceIntent);

               // Both results are discarded; each call only computes the event key and the title.
               getEventKey();
               getActivityTitleForAnalytics();
            }
            break;

         case R.id.pause:
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(), null, Audio479525.this,
                  audioService.getClass()));
            }
            break;

         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, Audio479525.this,
                  audioService.getClass()));
            }
            break;

         // When the service is playing this list, it moves to the previous track. Otherwise only
         // the local index moves and the rows are redrawn, with no playback started.
         case R.id.prev:
            if (isPlayingCurrentPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(), null, Audio479525.this,
                  audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(Audio479525.this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;

         case R.id.next:
            if (isPlayingCurrentPlaylist())
            {
               startService(new Intent(audioService.getNextAction(), null, Audio479525.this,
                  audioService.getClass()));
            }
            else
            {
               if (playlist != null)
               {
                  // MANUAL marks a user-requested step; the service is not involved because it is
                  // playing another list or none.
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(Audio479525.this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;

         case R.id.indicator_shuffle:
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
            break;

         case R.id.indicator_repeat:
            {
               // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
               // toast naming each step.
               RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode)
               {
                  case OFF:
                     setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                     break;

                  case ONE_TRACK:
                     setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                     break;

                  case ALL_TRACKS:
                     setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                     break;

                  default:
                     break;
               }
            }
            break;

         default:
            break;
      }
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0)
      {
         return;
      }
      playTrackAt(position);
      getEventKey();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position)
   {
      // Each entry uses the track position as its item id and a ContextMenuGroup value as its
      // group, which onContextItemSelected decodes. An invalid position or a missing playlist
      // leaves the menu empty.
      int titleResId = 0;
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            titleResId = R.string.audio_context_menu_track_info;
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroup.TRACK_INFO, position, 0, titleResId);
         }
         else
         {
            // A null item still gets the generic header and the sound and share entries, but no
            // track-info or cache entries.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also requires phone capability, matching the check in setAsRingtone.
         if (ringtoneEnabled && isPhoneCapable())
         {
            titleResId = R.string.audio_context_menu_ringtone;
            menu.add(ContextMenuGroup.RINGTONE, position, 0, titleResId);
         }

         if (notificationEnabled)
         {
            titleResId = R.string.audio_context_menu_notification_sound;
            menu.add(ContextMenuGroup.NOTIFICATION_SOUND, position, 0, titleResId);
         }

         if (alarmEnabled)
         {
            titleResId = R.string.audio_context_menu_alarm_sound;
            menu.add(ContextMenuGroup.ALARMSOUND, position, 0, titleResId);
         }

         if (shareMenuEnabled)
         {
            titleResId = R.string.audio_context_menu_share;
            menu.add(ContextMenuGroup.SHARE, position, 0, titleResId);
         }

         // The cache entries, by what the cache holds for the track
         if (item != null && item.isCacheable() && !item.type.isLiveStream())
         {
            // Without a bound cache service CacheItem.empty() is used, so the download entries
            // appear.
            CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // Downloaded tracks offer delete; queued or downloading tracks offer cancel; any other
            // track offers both download and download-and-play.
            if (cacheItem.downloaded)
            {
               menu.add(ContextMenuGroup.PODCAST_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING)
            {
               menu.add(ContextMenuGroup.PODCAST_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
               menu.add(ContextMenuGroup.PODCAST_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
               menu.add(ContextMenuGroup.PODCAST_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
         }

         // The playback entries, each where its handler acts: pause and stop on this list's
         // current track only, reset also on a track the cache holds
         boolean isCurrentTrack = audioService != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
         // Play is offered whenever the service is bound, unless this row is the current track and
         // is already playing.
         if (audioService != null && !(isCurrentTrack && audioService.isPlaying()))
         {
            menu.add(ContextMenuGroup.PLAY, position, 0, R.string.audio_context_menu_play);
         }
         // Pause needs this row to be the current track of the playlist the service is playing,
         // and that track to be playing.
         if (isCurrentTrack && audioService.isPlaying())
         {
            menu.add(ContextMenuGroup.PAUSE, position, 0, R.string.audio_context_menu_pause);
         }
         // Stop is offered for the current track while it is either playing or paused.
         if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
         {
            menu.add(ContextMenuGroup.STOP, position, 0, R.string.audio_context_menu_stop);
         }
         // Reset is offered for the current track, or for any track the cache service holds an
         // entry for.
         if (isCurrentTrack || (audioService != null && cacheService != null &&
               cacheService.containsItem(playlist.getUri(position))))
         {
            menu.add(ContextMenuGroup.RESET, position, 0, R.string.audio_context_menu_reset_position);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Items without an id of their own, -1, are passed to super; item ids from onCreateTrackMenu
      // are track positions.
      int itemId = item.getItemId();
      if (itemId == -1)
      {
         return super.onContextItemSelected(item);
      }

      // The item id is the track position and the group is the action, as encoded in
      // onCreateTrackMenu.
      int track = itemId;
      int group = item.getGroupId();
      switch (group)
      {
         // Track info only records the item and shows the progress dialog; onPrepareDialog starts
         // the fetch.
         case ContextMenuGroup.TRACK_INFO:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(track);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  pendingItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         case ContextMenuGroup.RINGTONE:
            if (ringtoneEnabled)
            {
               // if we can write settings, check if we can write files
               if (canWriteSettings())
               {
                  // Write-settings access is checked first and storage permission second; a
                  // missing write-settings grant sends the user to the settings screen before
                  // anything else.
                  requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, track);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, track);
               }
               return true;
            }
            break;

         case ContextMenuGroup.NOTIFICATION_SOUND:
            if (notificationEnabled)
            {
               // if we can write settings, check if we can write files
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, track);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, track);
               }
               return true;
            }
            break;

         case ContextMenuGroup.ALARMSOUND:
            if (alarmEnabled)
            {
               // if we can write settings, check if we can write files
               if (canWriteSettings())
               {
                  requestRingtonePermission(REQUEST_PERMISSION_ALARM, track);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, track);
               }
               return true;
            }
            break;

         // The shared text comes from getNowPlayingText, which adds the artist details and, for
         // remote items, the URI.
         case ContextMenuGroup.SHARE:
            if (shareMenuEnabled)
            {
               Intent sendIntent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(track);
                  if (audioItem != null)
                  {
                     String subject = getNowPlayingText(audioItem);
                     if (subject.length() == 0)
                     {
                        subject = getString(R.string.listening_to,
                           AppTheme.getAppName(this, appThemeColor));
                     }

                     // Build the intent
                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                  }
                  else
                  {
                     Toast.makeText(Audio479525.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(Audio479525.this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (sendIntent != null)
               {
                  startActivity(sendIntent);
                  return true;
               }
            }
            break;

         default:
         {
            // Groups from 11 upward are the cache and playback actions; a null playlist or item
            // makes most of them return true without doing anything.
            int action = group;
            switch (action)
            {
               case ContextMenuGroup.PODCAST_DOWNLOAD_AND_PLAY:
                  {
                     if (playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null &&
                              audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                           // Build up the autoplay intent
                           int requestCode = IdGenerator.next();
                           Playlist currentPlaylist = playlist;
                           String autoplayTitle = audioItem.title;

                           // The play intent targets AudioService directly and carries the track,
                           // the playlist id, the manager prefs prefix and the title, so it can be
                           // fired later without this activity.
                           Intent playIntent = new Intent(
                              "com.drasaren.Media.aghani.zaman.audio.action.PLAY", null,
                              Audio479525.this, AudioService.class);
                           playIntent.putExtra(EXTRA_TRACK_INDEX, track);
                           playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                           if (currentPlaylist != null)
                           {
                              playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID",
                                 currentPlaylist.id);
                           }
                           playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio479525_PlaylistManager.getPrefsPrefix());
                           if (autoplayTitle != null && !autoplayTitle.isEmpty())
                           {
                              playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", autoplayTitle);
                           }

                           // Include the intent for reloading the playlist
                           Intent loadPlaylistIntent = Audio479525_PlaylistManager.createLoadIntent(
                              Audio479525.this, PLAYLIST_FILENAME);
                           // A second PendingIntent, with its own code, lets whoever runs the
                           // autoplay reload the playlist file first.
                           playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(Audio479525.this,
                                 IdGenerator.next(),
                                 loadPlaylistIntent,
                                 0));

                           // Send the autoplay intent
                           PendingIntent intent = PendingIntent.getService(
                              Audio479525.this, requestCode, playIntent, 0);
                           // With a bound cache service the download starts by a direct call;
                           // otherwise the same request goes to the service as a DOWNLOAD intent
                           // with the autoplay intent attached.
                           if (intent != null)
                           {
                              if (cacheService != null)
                              {
                                 cacheService.download(audioItem.uri, false, true, intent);
                              }
                              else
                              {
                                 Intent downloadIntent = new Intent(
                                    "com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null,
                                    Audio479525.this.getApplicationContext(),
                                    AudioCacheService.class);
                                 downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                 downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                 downloadIntent.putExtra(
                                    "com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", intent);

                                 startService(downloadIntent);
                              }
                              // This break leaves the inner switch, so the analytics calls after
                              // it run.
                              break;
                           }
                           Toast.makeText(Audio479525.this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                           return true;
                        }
                     }
                  }
                  return true;

               case ContextMenuGroup.PODCAST_DOWNLOAD:
                  {
                     if (playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null &&
                              audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                           Intent intent;
                           if (cacheService != null)
                           {
                              // A plain download, with no autoplay intent.
                              cacheService.downloadFile(audioItem.uri);
                           }
                           else
                           {
                              intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                 null,
                                 Audio479525.this.getApplicationContext(),
                                 AudioCacheService.class);
                              intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                              intent.putExtra(EXTRA_AUTOPLAY, false);

                              startService(intent);
                           }
                           return true;
                        }
                     }
                  }
                  return true;

               case ContextMenuGroup.PODCAST_CANCEL_DOWNLOAD:
                  // Cancelling needs a bound cache service; without one the selection is consumed
                  // and nothing happens.
                  if (playlist != null && cacheService != null)
                  {
                     AudioItem audioItem = playlist.getItem(track);
                     if (audioItem != null)
                     {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                     }
                  }
                  return true;

               // Both play groups call playTrackAt, then fall through to the analytics calls.
               case ContextMenuGroup.PLAY:
               case ContextMenuGroup.PODCAST_PLAY:
                  playTrackAt(track);
                  break;

               case ContextMenuGroup.PAUSE:
                  // Checked again because the service may have changed track since the menu was
                  // built; pause applies only to the current track of this playlist.
                  if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track))
                  {
                     audioService.errorCount = 0;
                     audioService.setAutoResume(false);
                     Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Audio479525.this, audioService.getClass());
                     startService(serviceIntent);
                  }
                  return true;

               case ContextMenuGroup.STOP:
                  if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track))
                  {
                     audioService.errorCount = 0;
                     audioService.setAutoResume(false);
                     Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Audio479525.this, audioService.getClass());
                     startService(serviceIntent);
                  }
                  return true;

               case ContextMenuGroup.RESET:
                  // Reset rewinds a playing or paused current track with seekTo(0) and zeroes its
                  // stored progress. For any other track only the stored progress is set to 0,
                  // which needs the cache service.
                  if (audioService != null && playlist != null)
                  {
                     boolean updateAdapter = false;
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                           playlist.isCurrentIndex(track))
                     {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // rewind the current track
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                           cacheService.setProgress2(playlist.getUri(track), 0);
                        }
                        updateAdapter = true;
                     }
                     else if (cacheService != null)
                     {
                        cacheService.setProgress2(playlist.getUri(track), 0);
                        updateAdapter = true;
                     }

                     if (updateAdapter)
                     {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  return true;

               case ContextMenuGroup.PODCAST_DELETE_FILE:
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(track);
                     if (audioItem != null)
                     {
                        if (cacheService != null)
                        {
                           // Deletes by URI through the bound service, or through a DELETE intent
                           // when it is not bound.
                           cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                           Intent intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE",
                              null,
                              Audio479525.this.getApplicationContext(),
                              AudioCacheService.class);
                           intent.putExtra(EXTRA_FROM_URI, audioItem.uri);

                           startService(intent);
                        }
                        return true;
                     }
                  }
                  return true;

               // Groups not listed here go to super; the TRACK_INFO to SHARE groups that fall
               // through also end up returning true.
               default:
                  return super.onContextItemSelected(item);
            }
            // Reached only through the breaks for download-and-play and for play.
            getEventKey();
            getActivityTitleForAnalytics();
            break;
         }
      }
      return true;
   }

   private SharedPreferences getPrefs()
   {
      return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   }

   /**
    * Preferences win: their default is SEQUENTIAL, so the fallbacks below run only when getPrefs
    * returns null. An unknown stored name makes valueOf throw.
    */
   private ShuffleMode getShuffleMode()
   {
      ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private RepeatMode getRepeatMode()
   {
      // Same pattern as getShuffleMode with OFF as the default; the playlist and service fallbacks
      // apply only when preferences are unavailable.
      RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            RepeatMode.OFF.name()));
      }
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Switching to SHUFFLE reshuffles the activity's playlist at once. The service's copy is
    * reshuffled as well unless it matches ours, which avoids shuffling the same list twice.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      // The mode is written straight into the service's playlist object rather than through a
      // service method.
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE)
         {
            if (!(playlist != null && servicePlaylist.matches(playlist)))
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffleMode);

      // The mode is persisted in the named preferences, which getShuffleMode reads first from then
      // on.
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private void setRepeatMode(RepeatMode repeatMode, String message)
   {
      // Unlike shuffle, repeat goes through the service's own setter as well as the playlist
      // field.
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      boolean handled = true;
      ShuffleMode shuffleMode;
      RepeatMode repeatMode;

      switch (itemId)
      {
         // Shuffle menu items apply the mode but leave handled false, so super also receives the
         // item.
         case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

         case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

         case R.id.repeat_mode_off:
            // The repeat items act only when a playlist exists; otherwise super gets the item.
            if (playlist != null)
            {
               repeatMode = RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               repeatMode = RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               repeatMode = RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            }
            else
            {
               handled = false;
            }
            break;

         case R.id.goto_current_track:
            // This item only shows a toast.
            Toast.makeText(Audio479525.this,
               R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case R.id.refresh:
            // The scroll position is saved first so the list returns to it after the expanded
            // playlist arrives.
            savePlaybackState();

            // Launch the background service to expand the playlist
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();
            break;

         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, Audio479525.this,
                  audioService.getClass()));
            }
            break;

         case R.id.share:
            {
               String subject = "";
               // The service's now-playing text is used unless it is empty or equals "no track"; a
               // remote current item then adds its URI. For example, title "Song" with a remote
               // URI gives the listening_to text for "Song" followed by a space and the URI.
               if (audioService != null && audioService.isTrackLoaded())
               {
                  String trackTitle = audioService.getNowPlayingText();
                  if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                  {
                     subject = getString(R.string.listening_to, trackTitle);
                  }

                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null && currentItem.isRemote())
                  {
                     if (subject.length() > 0)
                     {
                        subject += " ";
                     }
                     subject += currentItem.uri;
                  }
               }
               else if (playlist != null && playlist.getCurrentIndex() != -1)
               {
                  // Without a loaded service track, the text is built from the playlist's current
                  // item when there is one.
                  subject = getNowPlayingText(playlist.getCurrentItem());
               }

               // If there's still nothing, set a generic message
               if (subject.length() == 0)
               {
                  // When no text was found, the generic message names the app instead.
                  subject = getString(R.string.listening_to,
                     AppTheme.getAppName(this, appThemeColor));
               }

               // Build the intent
               Intent sendIntent = new Intent(Intent.ACTION_SEND);
               sendIntent.setType("text/plain");
               sendIntent.putExtra(Intent.EXTRA_TEXT, subject);

               startActivity(sendIntent);
            }
            break;

         default:
         {
            handled = false;
            break;
         }
      }

      // Anything not handled here is offered to super, and its result is returned.
      if (!handled)
      {
         if (super.onOptionsItemSelected(item))
         {
            return true;
         }
         return false;
      }
      else
      {
         return true;
      }
   }

   /**
    * Checks the radio item that matches the stored mode each time the menu opens, so the submenus
    * follow changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Select shuffle mode
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null)
      {
         SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
         if (shuffleModeMenu != null)
         {
            ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the shuffle-on item.
            int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem checkItem = shuffleModeMenu.findItem(itemId);
            if (checkItem != null)
            {
               checkItem.setChecked(true);
            }
         }
      }
      // Select repeat mode
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null)
      {
         SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
         if (repeatModeMenu != null)
         {
            RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;

               case OFF:
               default:
                  break;
            }
            MenuItem checkItem = repeatModeMenu.findItem(itemId);
            if (checkItem != null)
            {
               checkItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);

      // The pending item is stored only when a fetch is in progress; onCreate treats its presence
      // as an open info dialog.
      if (pendingItem != null)
      {
         bundle.putParcelable("GettingTrackInfo", pendingItem);
      }

      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is captured only while the dialog is showing; otherwise the last known
      // trackInfoScrollY is not written.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackTitle);
      bundle.putString("TrackInfoAlbum", trackAlbum);
      bundle.putString("TrackInfoArtist", trackArtist);
      bundle.putString("TrackInfoYear", trackYear);
      bundle.putString("TrackInfoShoutcast", trackShoutcast);
      bundle.putString("TrackInfoDescription", trackDescription);
      // The spinner flags and playlistExpandable are saved so a recreated activity rebuilds the
      // refresh item in the same state.
      bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Only sets the flag; the base class supplies the retained object.
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Read from PodcastPreferences on each start; nothing in this class reads the value
      // afterwards.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to AudioService
      if (!audioBound && !bindRequested)
      {
         // The flag is set before bindService so a second onStart or playTrackAt does not bind
         // again while the connection is pending.
         bindRequested = true;
         Intent bindIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START",
            null, this, AudioService.class);
         bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
         // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
         // the service if it is not running.
         bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         // cacheBound takes the return value, so a refused bind leaves it false and the next
         // onStart tries again.
         cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Initialize the AudioService broadcast receiver
      if (audioServiceReceiver == null)
      {
         // Receivers are created and registered only when null, and onStop unregisters them and
         // sets them back to null, so each start registers exactly one of each.
         IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_PREFIX + "STATE_CHANGED");
         filter.addAction(AUDIO_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
         filter.addAction(AUDIO_BROADCAST_PREFIX + "POSITION_CHANGED");
         filter.addAction(AUDIO_BROADCAST_PREFIX + "TRACK_CHANGED");
         filter.addAction(AUDIO_BROADCAST_PREFIX + "ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Initialize the SetRingtoneService broadcast receiver
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(RINGTONE_SET);
         filter.addAction(RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Initialize the playlist manager broadcast receiver
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
         filter.addAction(PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Redraws the controls from the service state, which may have changed while the activity was
      // stopped.
      updatePlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Save the current playlist
      if (playlistExpandable)
      {
         // The playlist is saved only when it came through the manager, and not while a save is
         // already running.
         if (!Audio479525_PlaylistManager.isSaving(this))
         {
            savePlaylist();
         }
      }

      // Cancelling stops the background loop at its next isCancelled check; the result is then not
      // delivered.
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // A bind that is only requested is unbound too, so its connection callback does not arrive
      // later.
      if (audioBound || bindRequested)
      {
         unbindService(playerConnection);
         audioBound = false;
         // A bind still pending is unbound too, and bindRequested is reset so the next onStart
         // binds again.
         bindRequested = false;
      }
      // cacheBound is true once bindService accepted the request, so the unbind matches that call.
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      // Unregistered here so no broadcast reaches an activity that is no longer visible.
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Stops blinking and leaves the time text visible.
      stopTimeBlink();

      // These views are looked up again on next use, and a null seekBar also stops progressUpdater
      // from rescheduling.
      titleView = null;
      seekBar = null;

      // Clears the spinner and the pending-spinner flag.
      hideRefreshAction();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.refreshAds();
         // Only expandable playlists are refreshed. An EXPANDED status re-runs the expansion, and
         // SAVED reloads the file if it is less than one day old.
         PlaylistStatus status = Audio479525_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            // Returns so that a load does not also start after an expansion.
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
         }
      }
   }

   /**
    * Publishes a playlist stub, with id, modes and owner, as the manager's current playlist and
    * then asks the manager to fill it from the four resource arrays. The result comes back as
    * PLAYLIST_EXPANDED.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent(
         PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND",
         null,
         getApplicationContext(),
         Audio479525_PlaylistManager.class);

      // Set up a playlist stub; the playlist manager fills in the tracks
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = PLAYLIST_ID;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      // The stub takes the modes the user chose, which PLAYLIST_EXPANDED then reapplies to the
      // result.
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();

      // The stub is published through the manager's static current playlist before the service is
      // started.
      Audio479525_PlaylistManager.setCurrentPlaylist(builder.build());

      // The manager receives resource ids rather than the arrays themselves.
      intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID",
         R.array.Audio479525_track_files);
      intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID",
         R.array.Audio479525_track_titles);
      intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
         R.array.Audio479525_track_descriptions);
      intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
         R.array.Audio479525_track_types);
      intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
      // Asks the manager to save after expanding, which is why the EXPANDED handler does not save.
      intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

      // Launch the background service to expand the playlist
      startService(intent);

      // Show an indeterminate progress indicator
      showRefreshAction();
   }

   // Carries the service's current track and state over to a newly loaded playlist
   // and hands that playlist to the service
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing without both the service and a new playlist. When the service has no
      // playlist, the new one is simply handed over.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.checkState();
            // If the service's playlist matches the old one, its index is not carried over; only
            // the player state is copied before the handover.
            if (!servicePlaylist.matches(playlist))
            {
               // A service playing a different list keeps it: the method returns without handing
               // anything over.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               // The service's index is trusted only when its item is the one the service says is
               // current.
               int serviceTrackIndex = servicePlaylist.getCurrentIndex();
               if (serviceTrackIndex == -1 ||
                     !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                        audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     // Otherwise the current item is looked up in the new list, first as an item
                     // and then by URI. For example, if the service plays X and X is at position 6
                     // of the new list, 6 becomes the new index.
                     serviceTrackIndex = newPlaylist.indexOf(currentItem);
                     if (serviceTrackIndex == -1)
                     {
                        serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     // With no current item the index becomes -1, which the check below rejects.
                     serviceTrackIndex = -1;
                  }
               }

               // An index of -1 or one out of range leaves the new playlist's own index unchanged.
               if (newPlaylist.isValidIndex(serviceTrackIndex))
               {
                  newPlaylist.setCurrentIndex(serviceTrackIndex);
               }
            }
            // The new playlist records the service's playback state so the rows can show it.
            newPlaylist.playerState = audioService.getState();
         }
         // Hand-over: from now on the service plays this new object.
         audioService.setPlaylist(newPlaylist);
         audioService.errorCount = 0;
      }
   }

   private void stopTimeBlink()
   {
      // Needs both the blinker and the time view; it makes the time visible again because a tick
      // may have left it hidden.
      if (timeBlinker != null && currentTimeView != null)
      {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Creates the adapter on first call and afterwards just swaps the playlist in. It then starts a
    * cache sync, restores the saved scroll position and plays any requested track.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      // The adapter gets this activity as its click and menu listener, the playlist and this
      // activity's row layout.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(
            new PlaylistAdapter(Audio479525.this,
            Audio479525.this,
            Audio479525.this,
            playlist,
            R.layout.audio_list_row_audio479525));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      // Each new playlist needs its cache states reconciled; this runs only if the cache service
      // is already connected.
      startCacheSync();

      // Restore the last position
      SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null)
      {
         // Restores the first visible row saved by savePlaybackState, or 0 if none was saved.
         int index = pref.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }

      // Check if we can play a requested track
      if (playlist != null && audioService != null)
      {
         boolean serviceWasCurrent = false;
         // A requested track plays only when the service is stopped, or paused on another
         // playlist, so the user's current playback is not interrupted. The request is cleared
         // either way.
         if (autoPlayTrack >= 0)
         {
            serviceWasCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceWasCurrent))
            {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (playFirstPending)
         {
            serviceWasCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceWasCurrent))
            {
               playTrackAt(0);
            }
         }
         else
         {
            // Without a pending request nothing more happens, and playFirstPending is left as it
            // is.
            return;
         }
         playFirstPending = false;
      }
   }

   private void savePlaylist()
   {
      Intent intent = new Intent(
         PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE",
         null,
         Audio479525.this,
         Audio479525_PlaylistManager.class);
      intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);

      // The manager saves whatever its static current playlist is, so it is set to this activity's
      // playlist before the service starts.
      Audio479525_PlaylistManager.setCurrentPlaylist(playlist);

      // Launch the background service to save the playlist
      startService(intent);
   }

   private void playTrackAt(int position)
   {
      if (playlist != null)
      {
         // The local index moves even when the service is not bound, so the row highlight follows
         // the tap.
         playlist.setCurrentIndex(position);
      }

      // Get the item we're going to play
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item comes from the adapter; without an adapter or a service nothing is played.
      AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
      if (item != null && audioService != null)
      {
         // Give the service our playlist
         audioService.setPlaylist(playlist);
         // As in every handover, errors are reset and auto-resume is turned off before the play
         // intent is sent.
         audioService.errorCount = 0;
         audioService.setAutoResume(false);

         // The play action starts the service, so playback proceeds even if the binding is not yet
         // active.
         Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
            Audio479525.this, audioService.getClass());

         serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
         startService(serviceIntent);

         // Cleared so the next title update looks the view up again and may take the service's
         // text.
         titleView = null;

         // When not bound, the play intent is also used to bind. onServiceConnected then updates
         // the UI, so the method returns early.
         if (!audioBound)
         {
            bindRequested = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackUi();
      }
   }

   /**
    * SHUFFLE keeps the current drawable and uses the active colour; SEQUENTIAL resets the drawable
    * and uses the inactive colour.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode)
   {
      ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         int color = inactiveColor;
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;

            case SHUFFLE:
               color = activeColor;
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIndicator(RepeatMode repeatMode)
   {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         int color = inactiveColor;
         switch (repeatMode)
         {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;

            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
            // active colour; OFF shows the plain icon in the inactive colour.
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this,
                  R.attr.colorPrimary));
               color = activeColor;
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * statusText is recorded even when the view is missing, because it is saved in the bundle and
    * compared against the "no track" text elsewhere.
    */
   private void setTrackTitle(String status)
   {
      statusText = status;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(status);
      }
   }

   /**
    * Looks the view up lazily, since the controls come from an inflated stub; a missing view is
    * skipped.
    */
   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * True only when the service is bound, a playlist exists and the service's playlist is the same
    * list; most UI updates depend on this.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   private void updatePlaybackUi()
   {
      // Looked up on every call because onStop sets it to null.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // When another list or nothing is playing, the controls are disabled and reset to 0:00,
         // the title shows "no track" and the rows are redrawn.
         if (audioService == null || !isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            seekBar.setEnabled(true);

            // With no track loaded the seek bar is enabled but kept at 0.
            if (audioService.isTrackLoaded())
            {
               // The maximum is the duration, so seek bar progress and service positions share the
               // same units.
               seekBar.setMax(audioService.getDuration());
               // The service's text replaces the title only when none is shown or the title is the
               // default, so error or status text stays visible.
               if (titleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               // -1 means the position is unknown; it is shown as 0:00 and progress 0.
               final int position = audioService.getPosition();
               final String timeString = (position != -1) ?
                  TimeFormatter.format(position) : "0:00";
               seekBar.setProgress((position != -1) ? position : 0);
               setCurrentTimeText(timeString);
               final int duration = audioService.getDuration();
               final String durationString = (duration != -1) ?
                  TimeFormatter.format(duration) : "0:00";
               setTotalTimeText(durationString);

               // The first progress tick is scheduled one second later; each tick schedules the
               // next while playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // The listener is attached again on each call; only user drags seek, and only when the
            // service is playing this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress,
                     boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // Sets the buttons from the service's actual playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   // blinks the current time while playback is paused
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      // Each tick flips the time text between visible and invisible, which makes it blink while
      // paused.
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(
               (timeVisible) ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });

   /**
    * Polls the service once a second and stops by itself when the service is gone, the seek bar is
    * null or playback is no longer playing.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run()
      {
         if (audioService == null)
         {
            return;
         }

         if (seekBar != null)
         {
            final int position = audioService.getPosition();
            seekBar.setProgress(position);
            setCurrentTimeText((position != -1) ?
               TimeFormatter.format(position) : "0:00");

            // Reschedules itself only while playing, so pausing ends the chain.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The pause button shows only while playing this activity's list; in every other case play
      // shows, so exactly one of the two is visible.
      boolean serviceIsCurrent = (isPlaying && isPlayingCurrentPlaylist());

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (serviceIsCurrent)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (serviceIsCurrent)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Called from fetch callbacks, possibly off the UI thread. The task fields are cleared at once,
    * and the dialog work is posted to the main thread.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata streamInfo)
   {
      // no longer getting metadata
      metadataTask = null;
      pendingItem = null;

      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcast = "";
               // Real stream metadata, meaning not the empty sentinel, fills a five-line block and
               // appends the song title after a blank line. For example, item "Radio" with song
               // "Tune" gives "Radio", an empty line, then "Tune".
               if (streamInfo != null && streamInfo != StreamMetadata.empty())
               {
                  String newline = System.getProperty("line.separator");

                  // append the current song, if there is one, to the item title
                  if (streamInfo.getSongTitle().length() > 0)
                  {
                     trackTitle = item.title + newline + newline + streamInfo.getSongTitle();
                  }
                  else
                  {
                     trackTitle = item.title;
                  }

                  // assemble the metadata string
                  StringBuilder sb = new StringBuilder();

                  // status
                  String status = (streamInfo.status == 0) ?
                     getString(R.string.metadata_status_offline) :
                     getString(R.string.metadata_status_online);
                  // A status of 0 is shown as offline and anything else as online.
                  sb.append(status);
                  sb.append(newline);

                  // current listeners
                  String listeners = getString(R.string.metadata_current_listeners,
                     streamInfo.currentListeners, streamInfo.uniqueListeners);
                  // Current and unique listener counts share one formatted line.
                  sb.append(listeners);
                  sb.append(newline);

                  // peak listeners
                  String peakListeners = getString(R.string.metadata_peak_listeners,
                     streamInfo.peakListeners);
                  sb.append(peakListeners);
                  sb.append(newline);

                  // max listeners
                  String maxListeners = getString(R.string.metadata_max_listeners,
                     streamInfo.maxListeners);
                  sb.append(maxListeners);
                  sb.append(newline);

                  // bitrate
                  String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                  sb.append(bitrate);

                  // A failed or empty fetch leaves this block empty, which hides its section in
                  // the dialog.
                  shoutcast = sb.toString();
               }
               else
               {
                  trackTitle = item.title;
               }

               // Artist, album and year are blanked because stream info does not provide them.
               trackShoutcast = shoutcast;
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
               trackInfoScrollY = 0;

               // The flag is set before showDialog, because onPrepareDialog fills the fields only
               // while it is true.
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode)
      {
         case REQUEST_WRITE_SETTINGS:
            // When the settings screen returns with the grant, the storage-permission step
            // continues with the stored pair. If the grant is still missing, the pair is
            // discarded.
            if (canWriteSettings())
            {
               // A pair cleared meanwhile, for example by a dialog cancel, is not resumed.
               if (pendingRequestType != -1 && pendingTrackIndex != -1)
               {
                  requestRingtonePermission(pendingRequestType, pendingTrackIndex);
               }
            }
            else
            {
               pendingRequestType = -1;
               pendingTrackIndex = -1;
            }
            break;

         default:
            break;
      }
      // super is called for every request code, including the one handled here.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Builds "title (artist, album, year)" without the parts that are missing, then appends the URI
    * for remote items, and wraps the result in the listening_to string. For example, title T,
    * artist A and year Y with no album give "T (A, Y)".
    */
   private String getNowPlayingText(AudioItem item)
   {
      String nowPlayingText = "";
      if (item != null)
      {
         final String title = item.title;
         // Without a title the URI is used alone, and nothing else is added.
         if (title != null && title.length() > 0)
         {
            nowPlayingText = title;

            // if available, append the artist, album and year
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // Parentheses are added only when at least one of artist, album or year is present.
            if (haveArtist || haveAlbum || haveYear)
            {
               nowPlayingText += " (";

               // Commas separate only the parts that are present, so album and year alone give
               // "(Album, Year)".
               if (haveArtist)
               {
                  nowPlayingText += artist;

                  if (haveAlbum)
                  {
                     nowPlayingText += ", " + album;
                  }
                  if (haveYear)
                  {
                     nowPlayingText += ", " + year;
                  }
               }
               else
               {
                  if (haveAlbum)
                  {
                     nowPlayingText += album;

                     if (haveYear)
                     {
                        nowPlayingText += ", " + year;
                     }
                  }
                  else if (haveYear)
                  {
                     nowPlayingText += year;
                  }
               }

               nowPlayingText += ")";
            }

            // append the URL for items that can be shared by URL
            if (item.isRemote())
            {
               // A space separates the URI from any text before it.
               if (nowPlayingText.length() > 0)
               {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.uri;
            }
         }
         else
         {
            String url = item.uri;
            if (url != null && url.length() > 0)
            {
               nowPlayingText = item.uri;
            }
         }
      }
      // Even an empty result is wrapped in listening_to, so callers receive the formatted string.
      return getString(R.string.listening_to, nowPlayingText);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Must run before onStart, which registers the receivers through this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio479525_activity_title);

      // The controls are inflated from a stub. An inflated id of -1 (View.NO_ID) lets the inflated
      // root keep the id from its own layout.
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(-1);
         if (viewStub.inflate() == null)
         {
            viewStub.setVisibility(View.GONE);
         }
      }

      // user interface
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      // The layout must contain the recycler; a missing view would make the next line throw.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(Audio479525.this);
      recyclerView.setLayoutManager(layoutManager);

      if (appThemeColor == -1)
      {
         appThemeColor = AppTheme.getDefaultColor(this);
      }

      // restore saved instance state
      boolean serviceShowingTrackInfo = false;
      // The track info fields and flags come back from the bundle so the dialogs can be rebuilt; a
      // stored status text is shown at once.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         serviceShowingTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved fetch in progress counts as a showing dialog for the max-age choice below.
         if (pendingItem != null)
         {
            serviceShowingTrackInfo = true;
         }
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // see if we need to start playing a track immediately
      Intent intent = getIntent();
      if (intent != null)
      {
         // Any non-negative value makes the track play once the playlist and service are both
         // ready.
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }

      playFirstPending = false;

      // if there's no pending load operation, load or build the playlist now;
      // otherwise, the PlaylistManagerReceiver picks up the result
      if (!Audio479525_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio479525_track_types,
            R.array.Audio479525_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // One day normally; 0 when the info dialog was showing or being fetched.
            long maxAge = (!showingTrackInfo && !serviceShowingTrackInfo) ?
               PLAYLIST_MAX_AGE_MILLISECS : 0L;
            loadPlaylist(maxAge);
         }
         else
         {
            // A playlist that needs no expansion is built synchronously from the four resource
            // arrays and shown at once.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = PLAYLIST_ID;
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
               R.array.Audio479525_track_files,
               R.array.Audio479525_track_titles,
               R.array.Audio479525_track_descriptions,
               R.array.Audio479525_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();

            // Built here rather than by the manager, so refreshPlaylistAdapter can run right away.
            playlist = resourceBuilder.build();

            refreshPlaylistAdapter();
         }
      }
      else
      {
         // Only a fresh start recomputes these flags; after a recreation they come from the
         // bundle.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(
               this, R.array.Audio479525_track_types,
               R.array.Audio479525_track_files);
            needRefreshAction = playlistExpandable;
         }
         // An expansion in progress gets its spinner back.
         if (Audio479525_PlaylistManager.isExpanding(this))
         {
            // show an indeterminate progress indicator
            showRefreshAction();
         }
      }

      // control volume with side keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // show/hide ad layout
      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      // The ad layout is filled once here and again in onDelayedAdLoad.
      AdManager.loadContentAd(Audio479525.this, adLayout);

      // For determining when the display has actually rotated
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 means no theme colour is known yet, so the colours are derived from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      // Managed dialogs: each is created once per id and reused until removeDialog, while
      // onPrepareDialog runs on every showDialog.
      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int id)
               {
                  // Both the OK button and a cancel end the dialog's showing state, which stops
                  // its scroll offset from being saved.
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate, because the fetch reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface arg0)
               {
                  // Cancelling the progress dialog interrupts the fetch and removes the dialog, so
                  // the next request creates a fresh one.
                  if (metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;

                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = progressDialog;
            break;

         default:
            // Other ids are left to the base class.
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // complete the construction of the dialog
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // Each section (artist, album, year, the stream block and the description) shows its
            // heading, divider and text only when its text is non-empty; otherwise all three are
            // GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null)
               {
                  // An empty title is replaced with the "no title" text, so the title line is
                  // never blank.
                  if (trackTitle != null && trackTitle.length() > 0)
                  {
                     titleText.setText(trackTitle);
                  }
                  else
                  {
                     titleText.setText(getString(R.string.track_has_no_title));
                  }
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackArtist != null && trackArtist.length() > 0)
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null)
                  {
                     artistText.setText(trackArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null)
                  {
                     artistText.setVisibility(View.GONE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackAlbum != null && trackAlbum.length() > 0)
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null)
                  {
                     albumText.setText(trackAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null)
                  {
                     albumText.setVisibility(View.GONE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackYear != null && trackYear.length() > 0)
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null)
                  {
                     yearText.setText(trackYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null)
                  {
                     yearText.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackShoutcast != null && trackShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null)
                  {
                     shoutcastText.setText(trackShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null)
                  {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackDescription != null && trackDescription.length() > 0)
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null)
                  {
                     descriptionText.setText(trackDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     // scroll to saved value
                     final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after the new text has been laid out; an
                        // earlier scroll would be clamped to the old height.
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null)
                  {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }

         case DIALOG_GETTING_TRACK_INFO:
            // The fetch starts each time the progress dialog is prepared, using the item recorded
            // in onContextItemSelected or restored from the bundle.
            if (pendingItem != null)
            {
               final AudioItem item = pendingItem;
               // Live streams get network metadata, while other items get tags read from the asset
               // or the local file.
               if (item.type.isLiveStream())
               {
                  // don't bother if the address is the last one that failed
                  if (isNewHtml(item.uri))
                  {
                     // Kept set during the fetch so a recreation can restart it.
                     pendingItem = item;
                     MetadataCallback listener = new MetadataCallback()
                     {
                        @Override
                        public final void onResult(StreamMetadata streamInfo)
                        {
                           showTrackInfo(item, streamInfo);
                        }

                        // onResult(StreamMetadata.empty()) follows, and shows the dialog.
                        @Override
                        public final void onError(String url, int code)
                        {
                           lastBadHtml = item.uri;
                        }
                     };
                     // The task is stored so that cancelling the dialog or destroying the activity
                     // can stop it.
                     MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                     metadataTask = fetchTask;
                     fetchTask.execute(new String[] {item.uri});
                  }
                  else
                  {
                     // A URI that failed last time skips the network and shows the dialog with
                     // empty metadata.
                     showTrackInfo(item, StreamMetadata.empty());
                  }
               }
               else
               {
                  // metadata from local file or asset
                  pendingItem = item;

                  // A file has tags, not a stream status: they fill artist, album and year,
                  // which are empty when the file can't be read.
                  TrackInfoListener listener = new TrackInfoListener()
                  {
                     @Override
                     public final void onTrackInfo(TrackInfo info)
                     {
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackTitle = item.title;
                        // A null info, meaning the file could not be read, leaves artist, album
                        // and year empty, which hides their sections.
                        trackArtist = info != null ? info.artist : "";
                        trackAlbum = info != null ? info.album : "";
                        trackYear = info != null ? info.year : "";
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                     }
                  };
                  // Assets are opened through the asset manager; other URIs go to the local task
                  // as plain strings.
                  if (item.isAsset())
                  {
                     AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                     metadataTask = assetTask;
                     try
                     {
                        // Path segments are separated by a forward slash
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder, when set, prefixes the file name. For example,
                        // folder "tracks" and file "a.mp3" give "tracks/a.mp3", and an empty
                        // folder leaves "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ?
                           folder + "/" + fileName : fileName;

                        // openFd throws for a missing asset and for one stored compressed; both
                        // end in the catch below.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                     }
                     catch (IOException ioe)
                     {
                        ioe.printStackTrace();

                        // On failure the task fields are cleared and the dialog is shown with only
                        // the title and description.
                        metadataTask = null;
                        pendingItem = null;

                        if (uiHandler != null)
                        {
                           uiHandler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 showTrackInfo(item, null);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     // Reads the tags of a local file given by its URI string.
                     LocalMetadataTask localTask = new LocalMetadataTask(listener);
                     metadataTask = localTask;
                     localTask.execute(new String[] {item.uri});
                  }
               }
            }
            else
            {
               // With no pending item, for example when none was restored, the progress dialog is
               // simply removed.
               if (uiHandler != null)
               {
                  uiHandler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share item is kept as an always-visible action with its icon, or removed when share is
      // disabled.
      if (shareActionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item exists only for expandable playlists. A spinner requested before the menu
      // existed is shown now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            // show an indeterminate progress indicator
            showRefreshAction();
         }
      }
      else
      {
         // Without a refresh item, showRefreshAction only sets startProgressWhenReady.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // Supplies the layout that the base activity inflates.
      setContentView(R.layout.audio_main);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent activity classes are read from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return ACTIVITY_TYPE;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio479525_activity_title);
   }

   @Override
   protected void onDestroy()
   {
      // A metadata fetch still running is cancelled so its callbacks do not act on a destroyed
      // activity.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;
      // The service reference is dropped; the binding itself was already released in onStop.
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onToolbarSwatchReady(int spectrumColor, int themeColor)
   {
      // -1 means no swatch: the control background stays, and only the colours are reapplied from
      // the theme colour.
      if (spectrumColor != -1)
      {
         swatchColor = spectrumColor;
         LinearLayout playbackLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (playbackLayout != null)
         {
            playbackLayout.setBackgroundColor(swatchColor);
         }
      }
      applyToolbarColors(themeColor);
   }

   /**
    * -1 means the foreground colour is taken from the toolbar theme; if that theme cannot be
    * resolved, activeColor keeps its previous value. The inactive colour is then derived from the
    * active one.
    */
   private void applyToolbarColors(int themeColor)
   {
      // get active and inactive colors
      if (themeColor == -1)
      {
         final int toolbarThemeRes = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
         if (toolbarThemeRes != 0)
         {
            themeColor = ThemeUtils.getForegroundColor(
               ThemeUtils.getThemedContext(this, toolbarThemeRes));
            activeColor = themeColor;
         }
      }
      else
      {
         activeColor = themeColor;
      }

      // The inactive colour equals the active one unless the toolbar theme supplies a dimmed
      // variant.
      inactiveColor = activeColor;
      final int toolbarThemeRes = ThemeUtils.resolveResourceId(this,
         R.attr.toolbar_theme);
      if (toolbarThemeRes != 0)
      {
         final Context toolbarBackground = ThemeUtils.getThemedContext(this,
            toolbarThemeRes);
         inactiveColor = ThemeUtils.getInactiveColor(toolbarBackground, activeColor);
      }

      // play button
      ImageView iconButton = (ImageView) findViewById(R.id.play);
      if (iconButton != null)
      {
         // Play, pause, prev and next, the title and both time texts take the active colour.
         iconButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iconButton = (ImageView) findViewById(R.id.pause);
      if (iconButton != null)
      {
         iconButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // track title
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      // previous/next
      iconButton = (ImageView) findViewById(R.id.prev);
      if (iconButton != null)
      {
         iconButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      iconButton = (ImageView) findViewById(R.id.next);
      if (iconButton != null)
      {
         iconButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // shuffle/repeat
      iconButton = (ImageView) findViewById(R.id.indicator_shuffle);
      if (iconButton != null)
      {
         // Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator
         // recolour them for the current modes.
         iconButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      iconButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (iconButton != null)
      {
         iconButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      // total time display
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
   }

   // context menu group IDs
   private static final class ContextMenuGroup
   {
      /**
       * Group ids double as action codes in onContextItemSelected, while item ids carry the track
       * position; the values only need to be distinct.
       */
      static final int RINGTONE = 1;
      static final int NOTIFICATION_SOUND = 2;
      static final int ALARMSOUND = 3;
      static final int SHARE = 4;
      static final int TRACK_INFO = 6;

      static final int PODCAST_DOWNLOAD_AND_PLAY = 11;
      static final int PODCAST_DOWNLOAD = 12;
      static final int PODCAST_CANCEL_DOWNLOAD = 13;
      static final int PLAY = 14;
      static final int PODCAST_PLAY = 15;
      static final int PAUSE = 16;
      static final int STOP = 17;
      static final int RESET = 18;
      static final int PODCAST_DELETE_FILE = 19;
   }

   /**
    * One Toast is reused, so repeated taps on the shuffle or repeat buttons replace its text
    * instead of queueing several messages.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }
   private Toast toast = null;

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Puts a spinner in place of the refresh item. If the item does not exist yet, the request is
    * kept in startProgressWhenReady for onCreateOptionsMenu and the bundle.
    */
   private void showRefreshAction()
   {
      boolean startProgress = true;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         startProgress = false;
      }
      // False after the spinner has been applied, true while it is still waiting for the menu.
      startProgressWhenReady = startProgress;
   }

   /**
    * Removes the spinner and drops any spinner request that is still waiting.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      startProgressWhenReady = false;
   }

   /**
    * Reloads the content ad into the same layout that onCreate filled.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(Audio479525.this, adLayout);
   }
}
