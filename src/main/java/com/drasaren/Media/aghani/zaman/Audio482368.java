/*
 * Shows a list of audio tracks with a play bar, and drives playback through a bound AudioService
 * while a bound AudioCacheService tracks downloads. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes all of it. The playlist is either built at
 * once from resource arrays in onCreate or requested from Audio482368_PlaylistManager, whose
 * results come back through PlaylistManagerReceiver and reach the service through mergePlaylist.
 * The shuffle and repeat choices live in one SharedPreferences file and are read again on every
 * getShuffleMode or getRepeatMode call, so that file, not the Playlist object, is where they are
 * kept. Per-track context-menu actions cover track info dialogs, caching, sharing and setting a
 * ringtone, and CacheSyncTask brings the cache states in line with the playlist in the background.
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
 * Acts as the click listener for every play-bar button, the row-click listener for the list and
 * the builder of each row's context menu, so the adapter and views call back into this one object.
 */
public class Audio482368 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /* Latest track info.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings hold the text of the track info dialog (id 2). applyTrackInfo or the
     * file-tag listener fills them before showDialog(2), and they are written to and read back
     * from the instance state so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is set
     * before showDialog(3) and cleared when the result is shown or the fetch is cancelled. It is
     * parcelled under "GettingTrackInfo", so onCreate treats a restored value as a track-info
     * request still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is kept so that cancelling the progress dialog and onDestroy can
     * call cancel(true) on it, and it is cleared as soon as a result is shown.
     */
    MetadataTask metadataTask;
    /**
     * The last stream uri whose fetch reported an error; isNewBad7Html compares against it. The
     * field is volatile, so a write from the fetch callback's thread is seen by later reads on the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's text. onSaveInstanceState reads it from the live
     * view, onPrepareDialog restores it, and it is reset to 0 each time new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and then reused by onPrepareDialog and onSaveInstanceState; it
     * stays null until dialog 2 has been created once.
     */
    private View trackInfoView;

    /* Save playlist
     */
    private boolean playlistExpandable;

    /* Autoplay
     */
    private boolean pendingPlay;

    /* Other fields
     */
    private boolean retainingInstance;
    /**
     * Used both ways round: refreshList scrolls to the saved "listIndex", and savePlaylistState
     * reads the first fully visible row to save it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate. The receivers, playTrack and refreshControls call getAdapter() on it
     * without a null test, so it must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    /**
     * The same instance registers and unregisters the three receivers, so they get only in-process
     * broadcasts.
     */
    private LocalBroadcastManager localBroadcast;

    /* Refresh
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner should appear but the menu item is not there yet.
     * showRefreshItem sets it, onCreateOptionsMenu applies it once the item exists, and it is
     * saved as "StartProgressWhenActionReady" across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * can be expanded from the manager, and it is saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    /* Music player
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy. Nearly every
     * handler tests it, because the activity works, with the controls disabled, before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null only between onStart and onStop; the null tests in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before it starts a
     * new one, and onStop cancels the last one.
     */
    private CacheSyncTask cacheTask;
    /**
     * refreshControls looks this up again on each call, and onStop sets it to null.
     * progressRunnable stops reposting itself once it finds null, so nulling it also ends the
     * one-second update loop.
     */
    private SeekBar seekBar;
    /**
     * Cached title view. playTrack sets it to null on purpose: refreshControls replaces the title
     * only when this is null or no track is shown, so clearing it forces the new track's title to
     * appear.
     */
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeTotal;
    private TextView timeCurrent;
    /**
     * serviceBound turns true in onServiceConnected. bindPending is true from a bindService call
     * until onStop. Together they keep onStart from binding a second time while a first bind is
     * still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These feature flags start as true and nothing here changes them. They decide which context
     * menu entries appear and whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The last text given to setTrackTitle, whether or not the view existed. Several handlers
     * compare it with R.string.no_track to decide whether a real title is showing, and it is saved
     * as "StatusText".
     */
    private String statusText;
    /**
     * Made once and reused by showToast, so a quick run of shuffle or repeat toggles replaces the
     * text of one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Flipped on every blink tick; whatever its value, the next tick applies it and then inverts
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * Fetch callbacks use it to dismiss and show dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /* Audio cache
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value, so it is true as soon as the bind request is accepted,
     * before the connection callback. onServiceDisconnected and onStop clear it.
     */
    private boolean cacheBound;
    private AudioCacheManager cacheMonitor;

    /* Theme colors
     */
    private int accentColor = 0xdfffffff;
    /**
     * accentColor and iconColor keep these starting values only until applyToolbarTheme, which
     * onCreate calls, replaces them from the theme.
     */
    private int iconColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * -1 means not yet set, and onCreate fills it from AppTheme.getDefaultColor. The same value is
     * passed to AppTheme.getAppName for the fallback share text.
     */
    int appNameId = -1;

    /* Internal state
     */
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request across the write-settings
     * screen and the storage permission prompt. -1 in either means nothing is pending, and every
     * path that ends or refuses the request puts both back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever runs first,
     * onServiceConnected or refreshList, plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /* Broadcast receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's broadcasts. Everything is ignored while the service is not
     * playing this activity's playlist, so another list's state never reaches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exactly one action branch below runs per broadcast; TRACK_CHANGED is accepted by the
            // filter but changes nothing here.
            String action = intent.getAction();
            if (!Audio482368.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra must hold the name of a PlaybackState constant, because valueOf
            // turns it back into the enum.
            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped resets the bar to 0:00 and shows the play button. A real title is
                    // blanked to an empty string, while the no_track text is left in place.
                    case Stopped:
                        Audio482368.this.resetProgress();
                        Audio482368.this.updatePlayPauseButtons(false);
                        Audio482368.this.stopBlinking();
                        if (Audio482368.this.statusText != null
                                && !Audio482368.this.statusText.equals(Audio482368.this.getString(R.string.no_track))) {
                            Audio482368.this.setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        Audio482368.this.updatePlayPauseButtons(false);
                        Audio482368.this.startBlinking();
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // puts position and time back to zero before the new track's duration is
                    // known.
                    case Preparing:
                        if (Audio482368.this.audioService != null) {
                            Audio482368.this.setTrackTitle(Audio482368.this.audioService.getNowPlayingText());
                        }
                        Audio482368.this.updatePlayPauseButtons(true);
                        Audio482368.this.stopBlinking();
                        if (Audio482368.this.seekBar != null) {
                            Audio482368.this.seekBar.setProgress(0);
                        }
                        Audio482368.this.setTimeCurrent("0:00");
                        break;
                    // Playing goes through refreshControls, which reloads the duration and
                    // position and starts the one-second progress updates.
                    case Playing:
                        Audio482368.this.refreshControls();
                        Audio482368.this.updatePlayPauseButtons(true);
                        Audio482368.this.stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing or paused markers follow
                // the service.
                RecyclerView.Adapter adapter = Audio482368.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio482368.this.seekBar != null) {
                    int position = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    Audio482368.this.seekBar.setProgress(position);
                    Audio482368.this.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio482368.this.getString(R.string.no_track);
                } else if (Audio482368.this.audioService != null
                        && Audio482368.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio482368.this.statusText != null
                        && !Audio482368.this.statusText.equals(Audio482368.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio482368.this.setTrackTitle(text);
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio482368.this.setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Receives Audio482368_PlaylistManager's results. The playlist itself is never in the intent:
     * it is fetched from the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                // Computed before this.playlist is replaced. It is true when the service holds no
                // playlist or holds the old version of this list, and only then is the new list
                // pushed to the service below.
                boolean playing = Audio482368.this.audioService != null
                        && (Audio482368.this.audioService.getPlaylist() == null
                            || Audio482368.this.audioService.getPlaylist().isSamePlaylist(Audio482368.this.playlist));
                // The stored modes are read first and put onto the loaded list, so the user's
                // saved shuffle and repeat choice wins over whatever the file carried.
                Playlist.RepeatMode repeatMode = Audio482368.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio482368.this.getShuffleMode();
                // A null result leaves the current list and the screen untouched.
                loadedPlaylist = Audio482368_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio482368.this.playlist = loadedPlaylist;
                    Audio482368.this.playlist.repeatMode = repeatMode;
                    Audio482368.this.playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current track and state onto the new
                    // object. refreshList and refreshIndicator then redraw the rows and the mode
                    // icons.
                    Audio482368.this.mergePlaylist(Audio482368.this.playlist);
                    Audio482368.this.refreshList();
                    Audio482368.this.refreshIndicator();
                    // A loaded list is saved back at once. The expanded branch below does not
                    // save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    Audio482368.this.savePlaylist();
                    if (playing) {
                        Audio482368.this.audioService.setPlaylist(Audio482368.this.playlist);
                        Audio482368.this.audioService.errorCount = 0;
                    }
                    Audio482368.this.refreshControls();
                    // The blinking is restarted here because refreshList and refreshControls can
                    // leave the time visible while the service is paused.
                    if (Audio482368.this.audioService != null
                            && Audio482368.this.isPlayingCurrentPlaylist()
                            && Audio482368.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio482368.this.startBlinking();
                    }
                }
            } else if ("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio482368.this.expandPlaylist();
            } else if ("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as the loaded branch, minus the save.
                Playlist loadedPlaylist;
                boolean playing = Audio482368.this.audioService != null
                        && (Audio482368.this.audioService.getPlaylist() == null
                            || Audio482368.this.audioService.getPlaylist().isSamePlaylist(Audio482368.this.playlist));
                Playlist.RepeatMode repeatMode = Audio482368.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio482368.this.getShuffleMode();
                loadedPlaylist = Audio482368_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio482368.this.playlist = loadedPlaylist;
                    Audio482368.this.playlist.repeatMode = repeatMode;
                    Audio482368.this.playlist.shuffleMode = shuffleMode;
                    Audio482368.this.mergePlaylist(Audio482368.this.playlist);
                    Audio482368.this.refreshList();
                    Audio482368.this.refreshIndicator();
                    if (playing) {
                        Audio482368.this.audioService.setPlaylist(Audio482368.this.playlist);
                        Audio482368.this.audioService.errorCount = 0;
                    }
                }
                // The refresh spinner is hidden whether or not a playlist came back, so a finished
                // expansion always ends the progress display.
                Audio482368.this.hideRefreshItem();
            } else if ("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only an expansion error needs
                // handling here: it stops the spinner that expandPlaylist started.
                String statusValue = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio482368.this.hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /* Service connection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder exposes the service through serviceReference.get(), whose result can be null;
        // every step below that uses audioService tests it first.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio482368.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio482368.this.serviceBound = true;
            Audio482368.this.refreshControls();
            if (Audio482368.this.audioService != null
                    && Audio482368.this.isPlayingCurrentPlaylist()
                    && Audio482368.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio482368.this.startBlinking();
            }
            // A service with no list, or an empty one, is given this activity's list. If it
            // already plays the same list, the activity adopts the service's instance instead, so
            // both share one object and the current index and player state stay in step.
            if (Audio482368.this.playlist != null && Audio482368.this.audioService != null) {
                Playlist loadedPlaylist = Audio482368.this.audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    Audio482368.this.audioService.setPlaylist(Audio482368.this.playlist);
                    Audio482368.this.audioService.errorCount = 0;
                    Audio482368.this.audioService.setAutoResume(false);
                } else {
                    if (Audio482368.this.playlist.isSamePlaylist(loadedPlaylist)) {
                        Audio482368.this.playlist = loadedPlaylist;
                        Audio482368.this.audioService.errorCount = 0;
                        Audio482368.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio482368.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                // The intent's track wins over pendingPlay. Both are cleared after one start, so
                // reconnecting later does not restart playback.
                if (Audio482368.this.autoPlayTrack >= 0) {
                    Audio482368.this.playTrack(Audio482368.this.autoPlayTrack);
                    Audio482368.this.autoPlayTrack = -1;
                    Audio482368.this.pendingPlay = false;
                } else if (Audio482368.this.pendingPlay) {
                    Audio482368.this.playTrack(0);
                    Audio482368.this.pendingPlay = false;
                }
            }
            Audio482368.this.refreshIndicator();
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy or the
        // next connection.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio482368.this.serviceBound = false;
        }
    };

    /**
     * When connected, selects the shared "audio_cache.dat" cache, passes this activity's own cache
     * file name to mergeAndDelete, and then starts a sync so the rows show the merged states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio482368.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio482368.this.cacheBound = true;
            Audio482368.this.audioCacheService.selectCache("audio_cache.dat");
            Audio482368.this.audioCacheService.mergeAndDelete("Audio482368_cache.dat");
            Audio482368.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheMonitor is dropped together with the flag, so nothing is left pointing at the
            // lost service's monitor.
            Audio482368.this.cacheBound = false;
            Audio482368.this.cacheMonitor = null;
        }
    };

    /* Blinking "Loading" text
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // One tick applies blinkVisible and then inverts it, so starting from false the first tick
        // hides the current time, the next shows it, and so on.
        @Override
        public void run() {
            if (Audio482368.this.timeCurrent != null) {
                int visibility;
                if (Audio482368.this.blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio482368.this.timeCurrent.setVisibility(visibility);
                Audio482368.this.blinkVisible = !Audio482368.this.blinkVisible;
            }
        }
    });

    /* Progress bar update
     */
    private Runnable progressRunnable = new Runnable() {
        // Updates the bar once and then posts itself again 1000 ms later, but only while the
        // service reports playing. Pausing, stopping, a null seekBar (onStop) or a null service
        // each end the loop.
        @Override
        public void run() {
            int position;
            if (Audio482368.this.audioService == null) {
                return;
            }
            if (Audio482368.this.seekBar != null) {
                position = Audio482368.this.audioService.getPosition();
                // A position of -1 means none is known yet, so the time is shown as 0:00.
                if (position != -1) {
                    Audio482368.this.seekBar.setProgress(position);
                    Audio482368.this.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    Audio482368.this.seekBar.setProgress(position);
                    Audio482368.this.setTimeCurrent("0:00");
                }
                if (Audio482368.this.audioService.isPlaying()) {
                    Audio482368.this.seekBar.postDelayed(Audio482368.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for one item. Example: title "Song", no artist, album "A",
     * year "1999" gives "Song (A, 1999)"; with artist "X" as well it gives "Song (X, A, 1999)". A
     * remote item has " " and its uri added at the end.
     */
    private String describeItem(
            AudioItem currentItem) {

        String shareText = "";
        boolean hasShoutcast = false;
        boolean hasAlbumName = false;
        boolean hasArtistName = false;

        // The do { } while (false) block lets each missing-title check break straight to the uri
        // fallback below.
        do {
            if (currentItem == null) {
                break;
            }
            String trackTitle = currentItem.title;
            if (trackTitle == null) {
                break;
            }
            if (trackTitle.length() == 0) {
                break;
            }
            String artistName = currentItem.artist;
            if (artistName != null && artistName.length() > 0) {
                hasArtistName = true;
            }
            String albumName = currentItem.album;
            if (albumName != null && albumName.length() > 0) {
                hasAlbumName = true;
            }
            // The local named shoutcast holds the item's year field; it forms the last part of the
            // bracketed text.
            String shoutcast = currentItem.year;
            if (shoutcast != null && shoutcast.length() > 0) {
                hasShoutcast = true;
            }
            shareText = trackTitle;
            if (hasArtistName || hasAlbumName || hasShoutcast) {
                shareText += " (";
                if (hasArtistName) {
                    shareText += artistName;
                    if (hasAlbumName) {
                        shareText += ", " + albumName;
                    }
                    if (hasShoutcast) {
                        shareText += ", " + shoutcast;
                    }
                } else if (hasAlbumName) {
                    shareText += albumName;
                    if (hasShoutcast) {
                        shareText += ", ";
                    }
                    if (hasShoutcast) {
                        shareText += shoutcast;
                    }
                } else if (hasShoutcast) {
                    shareText += shoutcast;
                }
                shareText += ")";
            }
            if (currentItem.isRemote()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += currentItem.uri;
            }
        } while (false);

        // With no usable title, the uri alone is used. The text is still wrapped in
        // R.string.listening_to, even when it is empty.
        if (shareText.length() == 0 && currentItem != null) {
            String trackFile = currentItem.uri;
            if (trackFile != null && trackFile.length() > 0) {
                shareText = currentItem.uri;
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Always returns "audio_event": the lowercased type name followed by "_event".
     */
    private static String getAnalyticsListenEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, so
     * onContextItemSelected can switch on the group. The groups are 1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14 play, 16 pause, 17
     * stop, 18 reset position, 19 delete download.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int listIndex) {
        // No menu entries are added for a missing playlist or an out-of-range row.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(listIndex)) {
            return;
        }
        // A null item still gets a generic header, but no info entry.
        AudioItem item = this.playlist.getItem(listIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio as well as the flag; hasPhoneService also counts
        // a missing TelephonyManager as a phone.
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
        // The cache entries, by what the cache holds for the track
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // Without a bound cache service, CacheItem.empty() is queried, and the branches below
            // follow that item's fields.
            CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
            if (cacheItem.downloaded) {
                contextMenu.add(19, listIndex, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
            } else {
                contextMenu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, listIndex, 0, R.string.audio_context_menu_download);
            }
        }
        // The playback entries, each where its handler acts: pause and stop on this list's current
        // track only, reset also on a track the cache holds
        boolean isCurrentTrack = this.audioService != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.playlist.isCurrentIndex(listIndex);
        // Play is offered whenever the service is bound, except on the current track while it is
        // already playing.
        if (this.audioService != null && !(isCurrentTrack && this.audioService.isPlaying())) {
            contextMenu.add(14, listIndex, 0, R.string.audio_context_menu_play);
        }
        // The pause and stop conditions match the guards in onContextItemSelected, so these
        // entries appear only where their handlers will act.
        if (isCurrentTrack && this.audioService.isPlaying()) {
            contextMenu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            contextMenu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
        }
        if (isCurrentTrack || (this.audioService != null && this.audioCacheService != null
                && this.audioCacheService.containsItem(this.playlist.getUri(listIndex)))) {
            contextMenu.add(18, listIndex, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The names of the parent activities come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. If the permission is now granted, the stored request moves on to the
     * storage-permission step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id for the play-bar buttons and the two mode indicators.
     */
    @Override
    public void onClick(
            final View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this list to the service, resets its error count, and starts it with the
        // list's current index, or index 0 when there is no list.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("com.drasaren.Media.aghani.zaman" + ".extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.drasaren.Media.aghani.zaman" + ".extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsListenEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to the service.
            // Otherwise only the list's own selection moves and the rows redraw; nothing starts
            // playing.
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(
            MenuItem menuItem) {

        // Every case except default returns true, even when its guards let nothing happen, so the
        // system treats the entry as consumed.
        boolean handled = false;
        Intent intent = null;
        // The item id is the row index that onCreateTrackMenu stored; -1 marks an entry from
        // elsewhere and goes to super.
        int trackPosition = menuItem.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int trackType = menuItem.getGroupId();
            switch (trackType) {
                // For groups 1 to 3 the group number doubles as the request code, so it flows on
                // unchanged to requestRingtonePermission and onRequestPermissionsResult. 1 maps to
                // the ringtone, 2 to a notification and 3 to an alarm. On API 23 and up the
                // write-settings screen comes first if that permission is missing.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, trackPosition);
                        } else {
                            this.requestWriteSettingsPermission(1, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, trackPosition);
                        } else {
                            this.requestWriteSettingsPermission(2, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, trackPosition);
                        } else {
                            this.requestWriteSettingsPermission(3, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                // Sends describeItem's text as text/plain with ACTION_SEND. A missing list or item
                // shows a toast instead, and no intent is started.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackPosition);
                            String shareText;
                            if (item != null) {
                                shareText = this.describeItem(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(
                                            R.string.listening_to,
                                            AppTheme.getAppName(this, this.appNameId));
                                }
                                Intent intentSend = new Intent(Intent.ACTION_SEND);
                                intentSend.setType("text/plain");
                                intentSend.putExtra(Intent.EXTRA_TEXT, shareText);
                                intent = intentSend;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog(3) starts
                // the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(trackPosition);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            this.pendingItem = playlistItem;
                            this.showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Download and play: a PLAY intent for this row is wrapped in a PendingIntent so
                // the cache service can start playback when the file is ready.
                case 11:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(trackPosition);
                        if (playlistItem != null) {
                            if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                // A fresh IdGenerator number is used as the PendingIntent request
                                // code. Distinct codes give distinct PendingIntents, so two queued
                                // downloads do not overwrite each other's extras.
                                int notificationId = IdGenerator.next();
                                Playlist playlistInstance = this.playlist;
                                String title = playlistItem.title;
                                intent = new Intent(
                                        "com.drasaren.Media.aghani.zaman"
                                                + ".audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                intent.putExtra("com.drasaren.Media.aghani.zaman"
                                        + ".extra.TRACK_INDEX", trackPosition);
                                intent.putExtra("com.drasaren.Media.aghani.zaman"
                                        + ".extra.PLAYER_TYPE", 0);
                                if (playlistInstance != null) {
                                    intent.putExtra("com.drasaren.Media.aghani.zaman"
                                            + ".extra.PLAYLIST_ID", playlistInstance.id);
                                }
                                intent.putExtra(
                                        "com.drasaren.Media.aghani.zaman"
                                                + ".extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio482368_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.drasaren.Media.aghani.zaman"
                                            + ".extra.TITLE", title);
                                }
                                // A second PendingIntent carries a LOAD request for the saved
                                // playlist file, together with the playlist id and the manager's
                                // action prefix. With these the service can rebuild the list when
                                // the download finishes.
                                Intent loadIntent = Audio482368_PlaylistManager.createLoadIntent(
                                        this, "Audio482368_playlist.json");
                                intent.putExtra(
                                        "com.drasaren.Media.aghani.zaman"
                                                + ".extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0));
                                PendingIntent playIntent =
                                        PendingIntent.getService(this, notificationId, intent, 0);
                                if (playIntent != null) {
                                    // A bound cache service gets the request directly. Otherwise a
                                    // DOWNLOAD intent with the uri and the autoplay PendingIntent
                                    // starts the service.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(
                                                playlistItem.uri, false, true, playIntent);
                                    } else {
                                        intent = new Intent(
                                                "com.drasaren.Media.aghani.zaman"
                                                        + ".AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.drasaren.Media.aghani.zaman"
                                                        + ".extra.FROM_URI", playlistItem.uri);
                                        intent.putExtra("com.drasaren.Media.aghani.zaman"
                                                        + ".extra.AUTOPLAY", true);
                                        intent.putExtra(
                                                "com.drasaren.Media.aghani.zaman"
                                                        + ".extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        this.startService(intent);
                                    }
                                    getAnalyticsListenEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download only: the same two routes as above, without a play intent and with
                // AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(trackPosition);
                        if (playlistItem != null) {
                            if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(playlistItem.uri);
                                } else {
                                    intent = new Intent("com.drasaren.Media.aghani.zaman"
                                            + ".AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.drasaren.Media.aghani.zaman"
                                            + ".extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.drasaren.Media.aghani.zaman"
                                            + ".extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem playlistItem = this.playlist.getItem(trackPosition);
                        if (playlistItem != null) {
                            this.audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing. They also clear the error count and auto-resume before
                // sending the action.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackPosition)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackPosition)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    handled = true;
                    break;
                // Reset position: for the playing track the service seeks to 0 and the cached
                // progress for its uri is set to 0; for any other row only the cached progress is
                // reset. The rows redraw only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean update = false;
                        if (this.playlist.isSamePlaylist(
                                this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackPosition)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(
                                        this.playlist.getUri(trackPosition), 0);
                            }
                            update = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(
                                    this.playlist.getUri(trackPosition), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file, directly through a bound cache service or else with a
                // DELETE intent naming the uri.
                case 19:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(trackPosition);
                        if (playlistItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(playlistItem.uri);
                            } else {
                                intent = new Intent("com.drasaren.Media.aghani.zaman"
                                        + ".AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.drasaren.Media.aghani.zaman"
                                        + ".extra.FROM_URI", playlistItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 play the row through playTrack.
                case 14:
                case 15:
                    this.playTrack(trackPosition);
                    getAnalyticsListenEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        return handled;
    }

    /**
     * The order matters: the play-bar views and the RecyclerView are set up before any playlist
     * work, because refreshList and the receivers use them. Saved state is then restored, and only
     * after that is the playlist loaded or built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;

        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio482368_activity_title);

        // The play bar is inflated from a ViewStub. Passing -1 (View.NO_ID) as the inflated id
        // lets the inflated root keep its own id from the layout, and if inflation yields nothing
        // the stub is hidden.
        stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button's click goes to onClick. The play and pause buttons are cached because
        // updatePlayPauseButtons swaps their visibility.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // The layout manager must exist before refreshList scrolls it to the saved row.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppTheme.getDefaultColor(this);
        }

        // True when the info dialog was open, or a fetch was still pending, at save time. In that
        // case the saved list is loaded with a maximum age of 0 instead of a day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The keys here must match the ones written in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The title is re-applied at once, so the restored text shows before the service
            // connects.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent can ask for one row to start playing; -1 means none.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No play request is pending after creation; only autoPlayTrack can start playback by
        // itself.
        this.pendingPlay = false;

        // If the manager is idle, an expandable list is requested from storage and arrives later
        // by broadcast. Any other list is built at once from the four resource arrays and shown.
        if (!Audio482368_PlaylistManager.isLoadingOrExpanding(this)) {
            // When playlist is not loading or expanding, try to load playlist if it's been saved
            // before.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482368_track_types,
                    R.array.Audio482368_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while the track
                // info state is being restored.
                loadPlaylistFromStorage(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio482368/playlist_909424_794654_482368";
                // Built with the same id string as expandPlaylist, so both ways of creating this
                // list give the same playlist identity.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio482368_track_files,
                        R.array.Audio482368_track_titles,
                        R.array.Audio482368_track_descriptions,
                        R.array.Audio482368_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, its result will come by broadcast. On a fresh start the
            // expandable flag is worked out again, and the spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio482368_track_types,
                        R.array.Audio482368_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio482368_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null){
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the title color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(
            int id) {

        // Dialog 2 shows track info and dialog 3 is the fetch progress; other ids go to super.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // saved as open and is not reopened after recreation.
                                Audio482368.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                Audio482368.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item. removeDialog discards
                        // the dialog, so it is not restored, and the next showDialog(3) builds a
                        // new one.
                        if (Audio482368.this.metadataTask != null) {
                            Audio482368.this.metadataTask.cancel(true);
                            Audio482368.this.metadataTask = null;
                            Audio482368.this.pendingItem = null;
                            Audio482368.this.removeDialog(3);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first, and entries are removed from it afterwards, on each
        // creation.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an icon; when sharing is off it is removed.
        if(shareMenuEnabled) {

            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is shown now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if(refreshInProgress) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant, so the base class adds its own items to
        // the already inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not show a dialog on a destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        int id = menuItem.getItemId();
        boolean handled = false;

        // Refresh saves the scroll position and state first, then asks the manager to rebuild the
        // list from the resource arrays.
        if (id == R.id.refresh) {
            this.savePlaylistState();
            this.expandPlaylist();
            getAnalyticsListenEventName();
            this.getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.goto_current_track) {
            // This entry always answers with the no-current-track toast.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.shuffle_mode_off) {
            // Both shuffle entries leave handled false, so super.onOptionsItemSelected decides
            // what is returned.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, null);

        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(shuffleMode, null);

        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries count as handled only when a playlist exists.
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share prefers the service's now-playing text, with the uri added for a remote item.
            // It next tries describeItem on the list's current item, and last a "listening to"
            // text with the app name.
            String shareText = "";
            if (this.audioService != null && this.audioService.isTrackLoaded()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (this.playlist != null
                    && this.playlist.getCurrentIndex() != -1) {
                shareText = this.describeItem(this.playlist.getCurrentItem());
            }
            // Reached when the service's text was empty or no_track and the item is not remote, or
            // when neither source applies.
            if (shareText.length() == 0) {
                shareText = this.getString(
                        R.string.listening_to,
                        AppTheme.getAppName(this, this.appNameId));
            }

            Intent intentSend = new Intent(Intent.ACTION_SEND);
            intentSend.setType("text/plain");
            intentSend.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(intentSend);

            handled = true;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and state every time the activity leaves the foreground.
        super.onPause();
        this.savePlaylistState();
        // retainingInstance turns true in onRetainCustomNonConfigurationInstance; this resets it
        // whenever the activity pauses.
        this.retainingInstance = false;
    }

    /**
     * Prepares dialog to be shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(
            int id,
            final Dialog dialog) {
        // For id 2, fills the info dialog from the trackInfo* fields. For id 3, starts the fetch
        // for pendingItem.
        View dialogView;
        TextView textView;
        String textValue;

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A dialog 2 prepared while the info is not marked as showing, or before its view
            // exists, is left as it is.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            // An empty title shows the track_has_no_title text instead.
            textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    textValue = this.getString(R.string.track_has_no_title);
                } else {
                    textValue = this.trackInfoTitle;
                }
                textView.setText(textValue);
            }
            // Each of the five sections (artist, album, year, stream status, description) shows
            // its heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            dialogView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (dialogView != null) {
                    dialogView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            dialogView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (dialogView != null) {
                    dialogView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            dialogView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (dialogView != null) {
                    dialogView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            dialogView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (dialogView != null) {
                    dialogView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            dialogView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (dialogView != null) {
                    dialogView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would have no height to move into.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio482368.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // An item saved while its fetch was running is fetched again here after recreation.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // A live stream is fetched only when its uri differs from `lastBadHtml`. A
                // repeated uri shows the info with an empty result.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBad7Html(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // The result and the error both reach the activity through this callback;
                        // showTrackInfo posts the dialog change to the main thread.
                        MetadataCallback audioResultCallback = new MetadataCallback() {
                            @Override
                            public void onResult(
                                    StreamMetadata audioResult) {
                                Audio482368.this.showTrackInfo(audioItem, audioResult);
                            }

                            @Override
                            public void onError(String url, int code) {
                                Audio482368.this.lastBadHtml = url;
                            }
                        };
                        // Stored in metadataTask so cancelling the progress dialog can stop it.
                        MetadataFetchTask downloadTask = new MetadataFetchTask(audioResultCallback);
                        this.metadataTask = downloadTask;
                        downloadTask.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // Files and assets are read for their tags and not queried as streams.
                    this.pendingItem = audioItem;
                    TrackInfoListener audioResultCallback = new TrackInfoListener() {
                        // A file gives its tags, not a stream status: they fill the artist, album
                        // and year rows, blank when the file could not be read.
                        @Override
                        public void onTrackInfo(
                                TrackInfo info) {
                            Audio482368.this.metadataTask = null;
                            Audio482368.this.pendingItem = null;
                            Audio482368.this.removeDialog(3);
                            Audio482368.this.trackInfoTitle = audioItem.title;
                            Audio482368.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio482368.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio482368.this.trackInfoYear = info != null ? info.year : "";
                            Audio482368.this.trackInfoShoutcast = "";
                            Audio482368.this.trackInfoDescription = audioItem.description;
                            Audio482368.this.trackInfoScrollY = 0;
                            Audio482368.this.showingTrackInfo = true;
                            Audio482368.this.showDialog(2);
                        }
                    };
                    // The asset path is the playlist folder plus the uri. For example, folder
                    // "music" and uri "a.mp3" give "music/a.mp3", and an empty or null folder
                    // leaves "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask localMetadataTask = new AssetMetadataTask(audioResultCallback);
                        this.metadataTask = localMetadataTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename : filename;
                            localMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the info
                            // dialog is shown with empty metadata, posted to the main thread.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio482368.this.removeDialog(3);
                                        Audio482368.this
                                                .showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read by uri through LocalMetadataTask.
                        LocalMetadataTask localMetadataTask = new LocalMetadataTask(audioResultCallback);
                        this.metadataTask = localMetadataTask;
                        localMetadataTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else if (this.handler != null) {
                // With nothing to fetch, the progress dialog is removed on the next main-thread
                // pass.
                this.handler.post(new Runnable() {
                    public void run() {
                        Audio482368.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu) {
        SubMenu subMenu;
        MenuItem item;
        Playlist.RepeatMode repeatMode;
        // Checks the submenu entry that matches the stored shuffle mode, and below the same for
        // repeat. An unknown repeat value leaves the OFF entry checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm requests made with the row's group
        // number. The row comes from pendingTrackIndex, set when the request was made.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or denied, including results
        // handled by super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        int startValue;

        // Only an expandable list is refreshed on restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file with a maximum age of 86,400,000 ms,
        // which is 24 hours.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio482368_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startValue = 86400000;
                loadPlaylistFromStorage(startValue);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value here is read back under the same key in onCreate.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise
        // whatever value was last stored is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a change to the preference applies the next time the activity
        // comes to the front.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action. bindPending blocks a second bind during the gap before
        // onServiceConnected sets serviceBound.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.drasaren.Media.aghani.zaman" + ".audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.drasaren.Media.aghani.zaman" + ".extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache service is bound separately, with its own connection and flag.
            this.cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /* Audio service
         */
        if (this.audioServiceReceiver == null) {
            // The filter covers every action AudioServiceReceiver tests for, including
            // TRACK_CHANGED.
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver listens for both outcomes of SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Covers all five manager actions, including PLAYLIST_SAVED, which the receiver accepts
        // without acting on it.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date straight away; they are refreshed again once the service
        // connects.
        this.refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager reports saving or expanding, so only one write of
        // the playlist file is started at a time.
        if (this.playlistExpandable && !Audio482368_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task is cancelled so it does not redraw a stopped activity.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindPending is included so that a bind still waiting for its connection is unbound too;
        // both flags are reset for the next onStart.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Unregistering and nulling each receiver lets onStart register fresh ones.
        if (this.audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again. A null seekBar also ends the
        // progressRunnable loop.
        this.trackTitle = null;
        this.seekBar = null;
        this.stopBlinking();
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(
            int backgroundColor,
            int titleColor) {
        // A background color of -1 means the swatch has no color: the play bar keeps its
        // background and only the text and icon colors are applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, as for a row with no position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getAnalyticsListenEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The playlist goes through the manager's static setLoadedPlaylist; the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman" + ".Audio482368.PlaylistManager.action.SAVE"
                , null, this, Audio482368_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.FILENAME",
                "Audio482368_playlist.json");
        Audio482368_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void refreshControls() {
        // Looks the seek bar up again on each call, because onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only when the service is bound and playing this list;
            // otherwise everything is reset to the no-track state.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no text has been set, or
                    // no_track is showing, so an error message or a newer title is kept.
                    if (this.trackTitle == null || this.statusText == null || this.statusText
                            .equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration shows 0:00.
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        positionText = "0:00";
                        seekBar.setProgress(0);
                    }
                    this.setTimeCurrent(positionText);
                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        this.setTimeTotal(TimeFormatter.format(total));
                    } else {
                        this.setTimeTotal("0:00");
                    }
                    // Starts the one-second update loop only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Seeks are sent only for changes made
                // by the user and only while this list is the one playing, but the time text
                // follows the thumb whenever the service is bound.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progressChanged,
                            boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        if (Audio482368.this.audioService != null) {
                            if (Audio482368.this.isPlayingCurrentPlaylist()) {
                                Audio482368.this.audioService.seekTo(progressChanged);
                            }
                            Audio482368.this.setTimeCurrent(TimeFormatter.format(progressChanged));
                        }
                    }

                    public void onStartTrackingTouch(
                            SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(
                            SeekBar seekBar) {
                    }
                });
                // Play or pause button by the service's current playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // No service, or another list playing: the bar is disabled and zeroed, the title
                // shows no_track and the rows redraw.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setTimeCurrent("0:00");
                this.setTimeTotal("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Loads playlist from local storage.
     */
    private void loadPlaylistFromStorage(long maxAgeMillisecs) {
        // The LOAD request names the file and a maximum age in milliseconds; its result comes back
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.drasaren.Media.aghani.zaman" + ".Audio482368.PlaylistManager.action.LOAD"
                , null, this, Audio482368_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.FILENAME",
                "Audio482368_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void playTrack(int trackIndex) {
        // The list's selection moves even when nothing can play yet, so the row is marked.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is looked up through the adapter, so with no adapter nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem listItem = null;
        if (adapter != null) {
            listItem = (AudioItem) adapter.getItem(trackIndex);
        }
        // Hands the list to the service, clears its error count and auto-resume, then starts the
        // PLAY action for the row.
        if (listItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.drasaren.Media.aghani.zaman" + ".extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // The cached title view is cleared so refreshControls shows the new track's title.
            this.trackTitle = null;
            // If the service is not bound yet, it is bound with the same intent;
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshControls();
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman" + ".Audio482368.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Audio482368_PlaylistManager.class);
        // The manager's static playlist is seeded with the id, modes and owner, built without any
        // tracks. The track data travels in the intent as four resource array ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio482368/playlist_909424_794654_482368";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio482368_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482368_track_files);
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482368_track_titles);
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482368_track_descriptions);
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482368_track_types);
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.FILENAME",
                "Audio482368_playlist.json");
        // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED branch
        // does not save it.
        intent.putExtra("com.drasaren.Media.aghani.zaman" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays up until an expanded or error broadcast hides it.
        this.showRefreshItem();
    }

    private void resetProgress() {
        // The seek bar is looked up if onStop has cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops the blinking and leaves the current time visible.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null) {
            // The time is forced visible so blinking never leaves it hidden; with no time view
            // cached, nothing changes.
            if (this.timeCurrent != null) {
                this.blinkTimer.stop();
                this.timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes. It is separate from
        // getPreferences, which keeps the list position and track state.
        return this.getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity"
                , Context.MODE_PRIVATE);
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards given the new playlist, so the RecyclerView
        // keeps its adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_audio482368));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Each new list triggers a cache sync so the rows show download states.
        this.startCacheSync();

        // Scrolls back to the row saved by savePlaylistState, or to row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if (this.playlist != null) {
            if (this.audioService != null) {
                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so a track already playing is not restarted. The request is used up either way.
                if (this.autoPlayTrack >= 0) {
                    boolean differentPlaylists = !this.playlist.isSamePlaylist(
                            this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (
                            this.audioService.isPaused() && differentPlaylists)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else if (this.pendingPlay) {
                    boolean differentPlaylists = !this.playlist.isSamePlaylist(
                            this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (
                            this.audioService.isPaused() && differentPlaylists)) {
                        this.playTrack(0);
                    }
                }
                // pendingPlay is cleared whenever the service is bound, whether or not it started
                // anything.
                this.pendingPlay = false;
            }
        }
    }

    /**
     * Updates the shuffle/repeat mode indicator.
     */
    private void refreshIndicator() {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        this.updateShuffleIcon(shuffleMode);
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        this.updateRepeatIcon(repeatMode);
    }

    /**
     * Updates shuffle mode icon.
     */
    private void updateShuffleIcon(
            Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes set the plain shuffle drawable with the icon color. SHUFFLE
        // keeps the current drawable and uses the accent color.
        ImageView shuffleImageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            int shuffleColor = this.iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(this.getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = this.iconColor;
                    break;
                case SHUFFLE:
                    shuffleColor = this.accentColor;
                    break;
                default:
                    shuffleImageView.setImageDrawable(this.getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = this.iconColor;
                    break;
            }
            shuffleImageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates repeat mode icon.
     */
    private void updateRepeatIcon(
            Playlist.RepeatMode repeatMode) {
        int repeatImage;
        int repeatColor;
        ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // ONE_TRACK uses the repeat-one drawable and the other modes the plain one. Active
            // modes get the accent color and OFF gets the icon color.
            switch (repeatMode) {
                case OFF:
                    repeatImage = R.drawable.ic_repeat_black_24dp;
                    repeatColor = this.iconColor;
                    break;
                case ONE_TRACK:
                    repeatImage = R.drawable.ic_repeat_one_black_24dp;
                    repeatColor = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage = R.drawable.ic_repeat_black_24dp;
                    repeatImageView.setColorFilter(com.drasaren.Media.aghani.zaman.ThemeUtils
                            .resolveColor(this, R.attr.colorPrimary));
                    repeatColor = this.accentColor;
                    break;
                default:
                    repeatImage = R.drawable.ic_repeat_black_24dp;
                    repeatImageView.setColorFilter(
                            this.iconColor, PorterDuff.Mode.SRC_IN);
                    repeatColor = -1;
                    break;
            }

            // -1 marks a color still to be chosen; it becomes iconColor.
            if (repeatColor == -1) {
                repeatColor = this.iconColor;
            }

            // This last setColorFilter replaces any filter set inside the switch.
            repeatImageView.setImageDrawable(this.getResources().getDrawable(repeatImage));
            repeatImageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /* Remembers the list position, the player state and the current track.
     */
    private void savePlaylistState() {
        SharedPreferences prefs;

        // Nothing is saved until the layout manager exists.
        if (this.layoutManager == null) {
            return;
        }
        // -1, meaning no row is fully visible, is saved as row 0.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    // The player state is saved by enum name, next to the current index.
                    editor.putString("playerState",
                            this.playlist.playerState.name());
                    editor.putInt("currentTrack",
                            this.playlist.getCurrentIndex());
                }
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
    }

    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String toastMessage) {
        Playlist serviceCopy = null;

        // Shuffling this list happens only when turning SHUFFLE on; SEQUENTIAL just changes the
        // mode field.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceCopy = this.audioService.getPlaylist();
        }
        if (serviceCopy != null) {
            serviceCopy.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only if it is not the same as this list
            // (matches), so a list both sides share is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null
                    || !serviceCopy.matches(this.playlist))) {
                serviceCopy.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleMode turns back into the mode with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String toastMessage) {
        // The service gets the mode through its own setter, and this list's field is set directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name for getRepeatMode to read back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Shows a brief message using a toast.
     * <p>
     * If a toast is already displayed, its text will be replaced with
     * the current message.
     * </p>
     * @param message Current message to display.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and reused; setText then show replaces the
            // message on screen.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields for a stream item. The song title goes two lines below the item
     * title, and the stream status block fills the fifth section.
     */
    private void applyTrackInfo(
            AudioItem currentItem,
            StreamMetadata audioResult) {
        boolean hasAudioResult = true;
        // The empty result is found by identity with `StreamMetadata.empty()`, not by its contents.
        if (audioResult == null || audioResult == StreamMetadata.empty()) {
            hasAudioResult = false;
        }
        if (hasAudioResult) {
            String newline = System.getProperty("line.separator");
            // For example, item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune";
            // an empty song title leaves just "Radio".
            if (audioResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = currentItem.title + newline + newline
                        + audioResult.getSongTitle();
            } else {
                this.trackInfoTitle = currentItem.title;
            }
            // A non-zero `status` shows "online". The listener counts and bitrate follow,
            // one per line.
            this.trackInfoShoutcast = getString(audioResult.status != 0 ? R.string
                    .metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, audioResult.currentListeners,
                    audioResult.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners,
                    audioResult.peakListeners) + newline + getString(R.string.metadata_max_listeners,
                    audioResult.maxListeners) + newline + getString(R.string.metadata_bitrate,
                    audioResult.bitrate);
        } else {
            this.trackInfoTitle = currentItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank for a stream; only files fill them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = currentItem.description;
    }

    private void showTrackInfo(
            final AudioItem currentItem,
            final StreamMetadata audioResult) {

        // The fetch is cleared at once, but the dialog swap is posted because the callback may
        // arrive off the main thread.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio482368.this.removeDialog(3);
                    Audio482368.this.applyTrackInfo(currentItem, audioResult);
                    Audio482368.this.trackInfoScrollY = 0;
                    Audio482368.this.showingTrackInfo = true;
                    Audio482368.this.showDialog(2);
                    Audio482368.this.isNewBad7Html(currentItem.uri);
                }
            });
        }
    }

    private boolean isNewBad7Html(String url) {
        // Returns false for a null url, or for the url equal to `lastBadHtml`.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Called by CacheSyncTask on its background thread. It is true only when the cache service is
     * bound and the path it gives for a non-empty name exists on disk.
     */
    private boolean hasLocalFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void updatePlayPauseButtons(
            boolean buttonsEnabled) {
        // The pause button shows only when the caller asks for it and this list is the one the
        // service plays; otherwise the play button shows.
        if (buttonsEnabled && this.isPlayingCurrentPlaylist()) {
            buttonsEnabled = true;
        } else {
            buttonsEnabled = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (buttonsEnabled) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (buttonsEnabled) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarTheme(
            int titleColor) {
        ImageView imageView;
        TextView textView;
        int toolbarStyle;

        // -1 means no title color was given: the foreground color of the toolbar theme becomes the
        // accent. If the theme has no toolbar style, the accent keeps its previous value.
        if (titleColor == -1) {
            toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                titleColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                this.accentColor = titleColor;
            }
        } else {
            this.accentColor = titleColor;
        }
        // The shuffle and repeat indicators use an inactive variant of the accent, worked out from
        // the toolbar theme; without a toolbar style they use the accent itself.
        this.iconColor = this.accentColor;
        toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarStyle), this.accentColor);
        }
        // The play, pause, previous and next buttons and the three texts take the accent color;
        // only the two mode indicators take the inactive color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textValue1 = (TextView) findViewById(R.id.track_title);
        if (textValue1 != null) {
            textValue1.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private void setTrackTitle(
            String text) {
        // statusText is recorded even when the view is missing, so the title is saved and restored
        // all the same.
        this.statusText = text;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitle != null) {
            this.trackTitle.setText(text);
        }
    }

    private void setTimeCurrent(
            String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    private void setTimeTotal(
            String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String playlistMode;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            playlistMode = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key gives the default SEQUENTIAL. The stored name must be a ShuffleMode
            // constant for valueOf.
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        // Reached only when no preferences are available: the mode then comes from the playlist,
        // the service, or SEQUENTIAL, in that order.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String playlistMode;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Same scheme as getShuffleMode, with OFF as the default.
            playlistMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playlistMode);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /* Hands a loaded playlist to the service, keeping the playing track selected.
     */
    private void mergePlaylist(
            Playlist playlistCopy) {
        // Gives the service a freshly loaded copy of the list and keeps the service's playing
        // track selected in it. Without a service or a copy there is nothing to do.
        if (this.audioService == null) {
            return;
        }
        if (playlistCopy == null) {
            return;
        }
        Playlist unifiedPlaylist = this.audioService.getPlaylist();
        if (unifiedPlaylist != null) {
            Playlist.checkState();
            // When the service's list matches this.playlist, the copy is handed over as it is,
            // apart from the player state.
            if (!unifiedPlaylist.matches((Object) this.playlist)) {
                // A service playing some other playlist is left alone and gets nothing.
                if (!unifiedPlaylist.isSamePlaylist(playlistCopy)) {
                    return;
                }
                // The service's own index is kept when its item is still the service's current
                // item. Otherwise the current item is looked up in the copy, first by item and
                // then by uri. Example: index 3 holds the playing track, so the copy gets index 3;
                // if not, and the track sits at 5 in the copy, it gets 5.
                int currentIndex = unifiedPlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(unifiedPlaylist.getItem(currentIndex),
                        this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlistCopy.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = playlistCopy.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index not valid in the copy, such as -1 when the track is gone, leaves the
                // copy's own selection.
                if (playlistCopy.isValidIndex(currentIndex)) {
                    playlistCopy.setCurrentIndex(currentIndex);
                }
            }
            // The copy takes the service's playback state, so the rows show it as playing, paused
            // or stopped.
            playlistCopy.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlistCopy);
        this.audioService.errorCount = 0;
    }

    // Runs a fresh CacheSyncTask once both the playlist and the cache service are there
    private void startCacheSync() {
        // Needs both a playlist and a bound cache service; otherwise no sync starts.
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.cacheTask != null) {
                this.cacheTask.cancel(true);
            }
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * Synchronizes the cached audio states with the playlist and
     * updates the playlist adapter to match.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Runs off the main thread and reads the activity's fields as copied on the main thread
         * before it started.
         */
        Audio482368 activity;
        /**
         * The snapshots below are taken in onPreExecute, on the main thread, before the background
         * work starts.
         */
        Playlist syncPlaylist;
        AudioService syncService;
        AudioCacheService syncCache;

        @Override
        protected void onPreExecute() {
            this.syncPlaylist = this.activity.playlist;
            this.syncService = this.activity.audioService;
            this.syncCache = this.activity.audioCacheService;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The result reports whether any cache entry changed, and onPostExecute redraws only
            // then.
            boolean changed = false;
            int trackIndex;
            AudioItem trackItem;

            // Without a playlist or a cache service, nothing is checked and false is returned.
            if (this.syncPlaylist == null || this.syncCache == null) {
                if (this.syncPlaylist != null) {
                    AudioCacheService cacheService = this.syncCache;
                }
                return Boolean.valueOf(changed);
            }
            // Both flags are read once per run from NetworkPolicy. The first decides whether
            // cached files are checked on disk, the second whether queued downloads are submitted
            // again.
            boolean isOnWifi = NetworkPolicy.isStorageAvailable();
            boolean deleteInvalid = NetworkPolicy.canDownload();
            // With no service, only the downloaded flags are brought in line with the files. With
            // a service, the playing markers are updated as well.
            if (this.syncService == null) {
                int trackCount = this.syncPlaylist.size();
                for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    trackItem = this.syncPlaylist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackFile = trackItem.uri;
                        if (this.syncCache.containsItem(trackFile)) {
                            boolean deleteFileAlways;
                            CacheItem currentState =
                                    this.syncCache.getCacheItem(trackFile);
                            // A track flagged as downloaded keeps the flag only if the check is
                            // enabled and its file exists; otherwise the flag is cleared. A track
                            // in DOWNLOADED state without the flag is flagged when its file
                            // exists, and is set to NONE when it does not.
                            if (currentState.downloaded) {
                                deleteFileAlways = false;
                                if (isOnWifi && this.activity.hasLocalFile(currentState.fileName)) {
                                    deleteFileAlways = true;
                                }
                                if (!deleteFileAlways) {
                                    this.syncCache.setDownloaded(trackFile, false);
                                    changed = true;
                                }
                            } else if (currentState.state == CacheItem.CacheState.DOWNLOADED) {
                                deleteFileAlways = false;
                                if (isOnWifi && this.activity.hasLocalFile(currentState.fileName)) {
                                    deleteFileAlways = true;
                                }
                                if (deleteFileAlways) {
                                    this.syncCache.setDownloaded(trackFile, true);
                                } else {
                                    this.syncCache.setStatus(
                                            trackFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // When the service plays another list, the empty item stands for the current one,
                // so no row counts as current.
                boolean playingSameList =
                        this.syncPlaylist.isSamePlaylist(this.syncService.getPlaylist());
                AudioItem currentItem = null;
                if (playingSameList) {
                    currentItem = this.syncService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int trackCount = this.syncPlaylist.size();
                for (trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    trackItem = this.syncPlaylist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackFile = trackItem.uri;
                        // isSameAs compares each row with the service's current item to find the
                        // playing row.
                        boolean isCurrentItem = trackItem.isSameAs(currentItem);
                        if (this.syncCache.containsItem(trackFile)) {
                            boolean deleteFileAlways;
                            CacheItem currentState = this.syncCache.getCacheItem(trackFile);
                            if (currentState.downloaded) {
                                deleteFileAlways = isOnWifi && this.activity.hasLocalFile(currentState.fileName);
                                if (!deleteFileAlways) {
                                    this.syncCache.setDownloaded(trackFile, false);
                                    changed = true;
                                }
                            } else if (currentState.state == CacheItem.CacheState.DOWNLOADED) {
                                deleteFileAlways = false;
                                if (isOnWifi && this.activity.hasLocalFile(currentState.fileName)) {
                                    deleteFileAlways = true;
                                }
                                if (deleteFileAlways) {
                                    this.syncCache.setDownloaded(trackFile, true);
                                } else {
                                    this.syncCache.setStatus(
                                            trackFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = currentState.state;
                            // A QUEUED entry is submitted for download again when allowed, if it
                            // can be cached and is not a live stream. A PLAYING or STREAMING mark
                            // left on a row that is not current becomes STOPPED.
                            if (deleteInvalid && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isCacheable()
                                        && !trackItem.type.isLiveStream()) {
                                    this.syncCache.downloadFile(trackItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!playingSameList || !isCurrentItem)) {
                                this.syncCache.setStatus(
                                        trackFile,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while it is paused; a stopped service leaves the row as it was.
                        if (playingSameList && isCurrentItem) {
                            if (this.syncService.isPlaying()) {
                                if (this.syncService.isStreaming()) {
                                    this.syncCache.setStatus(
                                            trackFile, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.syncCache.setStatus(
                                            trackFile, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.syncService.isPaused()) {
                                this.syncCache.setStatus(
                                        trackFile, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        protected void onCancelled() {
        }

        /**
         * Redraws the rows only for a run that was not cancelled and changed something.
         */
        protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!this.isCancelled() && changed.booleanValue()) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and the service plays that same
        // playlist.
        boolean playing = this.audioService != null
                && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return playing;
    }

    private void showRefreshItem() {
        if (this.refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress view and clears the pending
            // flag.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            // The menu is not ready yet; show the progress once it is.
            this.refreshInProgress = true;
        }
    }

    private void hideRefreshItem() {
        // Restores the icon and clears the pending flag in either case.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshInProgress = false;
    }

    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as a phone. Otherwise any phone type other than 0
        // (PHONE_TYPE_NONE) does.
        return telMgr == null || telMgr.getPhoneType() != 0;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the permission is granted when the app is installed, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        // The request is stored first, so onActivityResult can resume it after the system settings
        // screen.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String promptText = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(promptText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this package's write-settings page. The result comes back
                                // to onActivityResult under request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                            "package:com.drasaren.Media.aghani.zaman"));
                                Audio482368.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing or cancelling the prompt drops the pending request.
                                Audio482368.this.pendingRequestCode = -1;
                                Audio482368.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio482368.this.pendingRequestCode = -1;
                        Audio482368.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void requestRingtonePermission(final int requestCode,
                                           final int trackIndex) {
        // The ringtone action needs storage write permission. Without it, the user is shown an
        // explanation first when the system suggests one, or the permission is requested directly.
        // The request code equals the ringtone code, so onRequestPermissionsResult can finish the
        // action.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String promptText = this.getString(R.string
                        .file_save_permission_request);
                this.showConfirmDialog(promptText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used here, which is the same
                                        // requestCode this method was given.
                                        ActivityCompat.requestPermissions(
                                                Audio482368.this,
                                                new String[]
                                                        {Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                Audio482368.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio482368.this.pendingRequestCode = -1;
                                        Audio482368.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio482368.this.pendingRequestCode = -1;
                                Audio482368.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // With permission already held, codes 1, 2 and 3 map to the ringtone, notification and
        // alarm types. Any other code does nothing.
        switch (requestCode) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The request is finished, so the pending pair is cleared.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // External storage must be mounted; otherwise a toast naming the sound type is shown and
        // nothing is sent.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                // An invalid index leaves the item null, which shows the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    // Live streams are refused, and so is a ringtone on a device without a phone;
                    // notification and alarm sounds are still allowed there.
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager
                            .TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService; its
                        // outcome is broadcast to SetRingtoneReceiver.
                        Intent intentSetRingtone = new Intent(this, SetRingtoneService.class);
                        intentSetRingtone.putExtra(
                                "com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intentSetRingtone.putExtra(
                                "com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intentSetRingtone.putExtra(
                                "com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intentSetRingtone);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    private void showConfirmDialog(
        final String promptText,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id; the cancel
        // listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
