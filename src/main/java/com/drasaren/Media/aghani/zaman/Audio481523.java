/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls that drive a bound
 * AudioService, plus per-track context actions for track info, ringtone, notification and alarm
 * sounds, sharing, and cache downloads. On a fresh start onCreate either asks
 * Audio481523_PlaylistManager to load the saved playlist file or builds a static playlist from
 * resource arrays. For a loaded playlist, PlaylistManagerReceiver adopts the result and links it
 * to the service, or starts an expansion when loading fails. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes both, so live playback updates only
 * arrive between those calls. The activity and the service each hold a Playlist, and most actions
 * first check isSamePlaylist so this screen only controls playback that belongs to its own list.
 * Track info runs showDialog(3), whose onPrepareDialog starts a metadata task, whose callback
 * calls showTrackInfo, which fills the fields and opens showDialog(2).
 */
package com.drasaren.Media.aghani.zaman;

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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * track-menu listener, so input from both the controls and the list rows ends up in methods of
 * this class.
 */
public class Audio481523 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean logging = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Intent extra holding a track index to start playing; onCreate reads it into
     * pendingAutoPlayTrack, with -1 meaning no track was requested.
     */
    private static final String INTENT_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Boolean extra read in onCreate, defaulting to false when the launching intent lacks it.
     */
    private static final String NOTIFICATION_SOURCE = "fromNotification";
    // saved instance state keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for the parcelable pendingTrackItem; onCreate treats its presence as a track info fetch
     * that was running, which also makes an expandable playlist load with a max age of 0 instead
     * of one day.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key under which lastBadHtml is saved and restored, so a stream whose page fetch returned
     * nothing is not fetched again after recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    /**
     * Key for the track info dialog's scroll offset, captured in onSaveInstanceState and replayed
     * by onPrepareDialog through a posted scrollTo.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Key for progressPending, so a refresh animation that was still waiting for its menu item
     * resumes after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Key for needRefreshAction, which decides in onCreateOptionsMenu whether the refresh item
     * stays in the menu.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key in the activity's own preferences, not the saved-state bundle, for the playlist's
     * current index written by savePlaylistPosition.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Background color of the music controls, set only from onToolbarSwatchReady and only when a
     * primary color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing;
     * refreshPlaybackUi and the Stopped handling compare it with the no_track string to decide
     * whether to overwrite it, and onSaveInstanceState keeps it as "StatusText".
     */
    private String statusText;
    // shared resources
    private AudioService audioService;
    /**
     * The three receivers are created in onStart only when null and are unregistered and nulled in
     * onStop, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheBound;
    /**
     * While this is null, download, queue and delete actions fall back to startService intents
     * aimed at AudioCacheService, while cancel and reset-position only act when it is set.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills its views and onSaveInstanceState reads
     * the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo and restored in onCreate, and
     * onPrepareDialog shows each section only when its field is non-empty; showTrackInfo always
     * sets artist, album and year to "", so those sections appear only when restored values hold
     * text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3), cleared by showTrackInfo, by
     * cancelling the busy dialog and by onDestroy, and saved across recreation under
     * GETTING_TRACK_INFO.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled with interruption when the busy dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Holds the stream url of the last live-stream page fetch that came back without HTML;
     * volatile so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist comes from Audio481523_PlaylistManager through load, expand and save
     * requests; when false onCreate builds it once from resource arrays and onStop and onRestart
     * leave the manager alone.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready; onCreate sets it
     * false, and the connection callback and refreshPlaylistAdapter clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // refresh action in the options menu; progressPending starts the
    // refresh animation once the menu item becomes available
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * True only when the playlist is expandable; otherwise onCreateOptionsMenu removes the refresh
     * item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's button and cancel
     * listeners clear it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which changes to the shuffle order or current index
     * made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheManager pendingRequest;
    // UI
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by findViewById; seekBar and trackTitleView are set to null
     * in onStop, and playTrack nulls trackTitleView, so they are found again on next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppTheme.getDefaultColor; both share actions pass it to
     * AppTheme.getAppName when no track text is available.
     */
    int analyticsSource = -1;
    /**
     * Ringtone request carried through the permission dialogs, the write-settings screen and the
     * permission result; -1 in these fields means nothing is pending, and every outcome puts them
     * back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    // configuration
    private PlayerType playerType = PlayerType.STREAM;
    // status bar
    private Toast toast = null;
    // toolbar
    private int activeColor = -536870913;
    /**
     * These starting tints stay until applyToolbarTheme replaces them with colors derived from the
     * toolbar theme or the swatch.
     */
    private int inactiveColor = -536870913;
    // service binding
    private boolean serviceBound = false;
    /**
     * serviceBound is true while connected; serviceBinding marks a bind request already sent, so
     * onStart does not bind a second time before the connection arrives. onStop clears both after
     * unbinding.
     */
    private boolean serviceBinding = false;
    // pseudo-theme
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and which of those
     * actions onContextItemSelected carries out; shareMenuShown controls the share item of the
     * options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Connection to AudioService: on connect it refreshes the playback UI, reconciles the activity
     * and service playlists, starts any pending auto-play and sets the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder is expected to be a ServiceBinder from the same process, whose
            // serviceReference yields the running AudioService.
            ServiceBinder binder = (ServiceBinder) arg1;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first so the seek bar, times and title match the service before
            // the pause blink starts.
            refreshPlaybackUi();
            // A paused track of this playlist makes the current time blink, the same as a Paused
            // state broadcast does.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            // Reconciling needs both playlists; when the activity has none yet,
            // PlaylistManagerReceiver links it to the service later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service playlist when it matches this one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one instance means shuffle and the current index change for
                        // activity and service together; the adapter is pointed at the same
                        // instance so the rows show the service's state.
                        playlist = servicePlaylist;
                        // The error count and play-when-prepared flag are reset on both branches,
                        // whether the service keeps its own list or receives this one.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An index from the launch intent wins over playFirstOnConnect; for example
                // AutoPlayTrack=3 calls playTrack(3), and then both are cleared so a later
                // reconnect does not replay it.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // before falling back to the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, which the cache menu actions, cachedFileExists and
     * CacheSyncTask use for cache records and downloads.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            ServiceBinder binder = (ServiceBinder) arg1;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            /* Cache Initialization */
            audioCacheService.selectCache("audio_cache.dat");
            // mergeAndDelete runs with the activity-specific file name only after the shared cache
            // file has been selected, so it works against that selection.
            audioCacheService.mergeAndDelete("Audio481523_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Without the cache service a pending cache request has nowhere to go and is dropped.
            pendingRequest = null;
        }
    };
    /**
     * Visibility applied on the next blink tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Toggles the current-time text between visible and invisible on each tick; started when this
     * playlist's track pauses and stopped by stopBlinking, which leaves the text visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation recorded in onCreate; stays -1 when no default display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent; -1 means none, and it is reset once playTrack has been
     * asked to start it.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Polls the service position once a second, updating the seek bar and current time, and
     * reposts itself only while the service is still playing, so the loop ends on its own after a
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null &&
                    seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the text then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds share text: the title, then the non-empty parts of album, artist and year in
     * parentheses joined by ", ", then the uri for remote items, all passed through the
     * listening_to format. For example title "Song", no album, artist "Band", year "1999" on a
     * local item gives "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null &&
                    album.length() > 0;
            boolean hasArtist = artist != null &&
                    artist.length() > 0;
            boolean hasYear = year != null &&
                    year.length() > 0;
            nowPlaying = item.title;
            if (hasAlbum ||
                    hasArtist ||
                    hasYear) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            // Remote items always get their uri appended after a space, for example "Song (A) U"
            // for album "A" and uri U.
            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            // Without a title the uri alone is used; with neither, the empty string still goes
            // through listening_to, so the caller receives the formatted string either way.
            nowPlaying = item.uri;
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Records the request in the pending fields, then either asks for storage write permission or,
     * when it is already granted, maps type 1, 2 or 3 to the ringtone, notification or alarm type
     * and calls setRingtone. The type code doubles as the permission request code, which
     * onRequestPermissionsResult maps back the same way.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees a confirm
            // dialog; only a positive answer leads to the system request, and any other button or
            // a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                switch (arg1) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRingtoneType is used as request code
                                        // because this answer arrives after the method has
                                        // returned.
                                        ActivityCompat.requestPermissions(
                                                Audio481523.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Any value other than 1, 2 or 3 starts nothing here but still clears the pending
            // request.
            switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio481523_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.action.LOAD",
                null,
                this,
                Audio481523_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio481523_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Clears the pending fetch state at once, then on the UI thread closes the busy dialog, fills
     * the track info fields from the item and the stream metadata, and opens the track info
     * dialog.
     */
    private void showTrackInfo(
            final AudioItem item,
            final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss busy indicator if showing
                    removeDialog(3);
                    String shoutcast = "";
                    // Metadata is used only when it is neither null nor the value returned by
                    // StreamMetadata.empty(); otherwise only the item title is shown and the
                    // status section stays empty.
                    if (metadata != null &&
                            metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // For example item title "Radio" with song title "Tune" gives "Radio", a
                        // blank line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    nl + nl +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block gets one line each: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, max listeners,
                        // then bitrate with no trailing separator.
                        shoutcast = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        shoutcast += nl;

                        shoutcast += getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += nl;

                        shoutcast += getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcast += nl;

                        shoutcast += getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcast += nl;

                        shoutcast += getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for freshly fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Newly fetched info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy these fields into the dialog views,
                    // so every field has to be set before this call.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE gets the active tint; SEQUENTIAL and any other mode restore the default drawable and
     * keep the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int filter = inactiveColor;
            switch (shuffleMode) {
            case SHUFFLE:
                filter = activeColor;
                break;
            case SEQUENTIAL:
            default:
                //return to default state
                Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                indicator.setImageDrawable(d);
                break;
            }
            indicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist, to the service playlist, to the icon and to the
     * stored preference, then shows the toast when one is given; the options menu passes null and
     * gets no toast.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode,
            String toast) {
        // keep current playlist in sync
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // keep service playlist in sync
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from the activity
            // playlist; when both fields hold the same instance, the shuffle above already changed
            // it and isSameOrder is true, so it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // update UI
        updateShuffleIcon(mode);
        // store in preferences
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so the next getShuffleMode call already reads the
                // new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null &&
                toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end with the active tint, ONE_TRACK with the repeat-one drawable,
     * and OFF with the inactive tint; the setColorFilter after the switch replaces the tint set
     * inside the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int filter = inactiveColor;
            switch (repeatMode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                filter = activeColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                filter = activeColor;
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                filter = inactiveColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: service, activity playlist, icon, stored REPEAT_MODE, then an
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // keep audio service in sync
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // keep current playlist in sync
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // update UI
        updateRepeatIcon(repeatMode);
        // store in preferences
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null &&
                toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows a confirm dialog with the message and the two listeners; the callers switch on the
     * button id and treat anything other than BUTTON_POSITIVE, and a cancel, as refusal.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener clicked,
            DialogInterface.OnCancelListener canceled) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clicked)
                .setNegativeButton(android.R.string.cancel, clicked)
                .setOnCancelListener(canceled)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and holds this
     * activity's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing =
                isPlaying &&
                        isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that a file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null every
     * non-null url counts as different, and a null url never does.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean isDifferent = html != null &&
                !html.equals(lastBadHtml);
        return isDifferent;
    }

    /**
     * Stores the pending request, then after a positive answer opens the system write-settings
     * screen for this package with request code 50; onActivityResult resumes the request if
     * permission was granted, and any other answer or a cancel clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service. If the service holds a different object for the same
     * playlist, its current track is carried over to newPlaylist first; if it holds a different
     * playlist altogether, nothing is handed over at all.
     */
    private void linkPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The index is only copied when the service holds another object; when it is the
                // activity's own instance, the index is already shared.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it is set and points at the
                    // item the service is actually playing; otherwise the current item is searched
                    // for in newPlaylist.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // look up the service's current track in the new playlist,
                        // first by item and then by its uri
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example the service plays uri U, newPlaylist holds U at 7: the
                            // item lookup or, failing that, the uri lookup yields 7, which becomes
                            // newPlaylist's current index.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the new list reports the service's state, for
                // example Paused, to the rows that draw it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null &&
                text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the active color, either the given one or with -1 a contrast color for the toolbar
     * theme's background, and an inactive color blended from that background and the active color.
     * It then tints the play, pause, previous and next buttons and the title and time text active
     * and the shuffle and repeat indicators inactive.
     */
    private void applyToolbarTheme(int color) {
        // set active color
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                Context backgroundColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getForegroundColor(backgroundColor);
            }
        } else {
            activeColor = color;
        }
        // set inactive color (indicator buttons)
        inactiveColor = activeColor;
        // Without a toolbar theme the inactive color stays equal to the active one, so the
        // indicators look the same whether on or off.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context backgroundColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(backgroundColor, activeColor);
        }
        // set active color on primary playback controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // update shuffle and repeat indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // update total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks external storage, playlist and index in that order, then refuses live streams and
     * refuses the phone ringtone on devices without telephony; otherwise SetRingtoneService
     * receives the item, the playlist's audio folder and the RingtoneManager type. Every refusal
     * shows a long toast instead.
     */
    private void setRingtone(int trackIndex, int ringToneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index becomes null and ends in the could-not-get-selected-item
                // toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringToneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringToneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE",
                                ringToneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringToneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the view lazily and does nothing when the layout has no total time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in the activity playlist, hands that playlist to the service and
     * sends the play action with the index; if the service is not bound yet the same intent is
     * used to bind, and onServiceConnected carries on from there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist, so without an adapter nothing
        // plays, although the current index has already been changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi replace the title
            // with the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = R.string.ringtone;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives the manager a new playlist carrying the path, source, current modes and this class
     * name, then sends EXPAND with the resource arrays for files, titles, descriptions and track
     * types and asks for a save afterwards. A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast ends
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio481523_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio481523/playlist_909424_794654_481523";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The builder's playlist is stored through the manager's static setter before the service
        // is started, so it is already there when the EXPAND intent is handled.
        Audio481523_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(
                "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio481523_track_files);
        intent.putExtra(
                "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio481523_track_titles);
        intent.putExtra(
                "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio481523_track_descriptions);
        intent.putExtra(
                "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio481523_track_types);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio481523_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
     * the row stored by savePlaylistPosition, then starts a pending auto-play track or, if
     * requested, track 0.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio481523));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // Reads the activity's own preferences, where savePlaylistPosition wrote "listIndex"; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // start any pending auto-play track once both the playlist and
        // the service are available
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts a track of this list; the pending index is
                // cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameTrack)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // With no pending index and no playFirstOnConnect there is nothing to start and
                // the flag is already false.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameTrack)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from
     * getPreferences, which holds the list position, player state and current track.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(
                "com.drasaren.Media.aghani.zaman.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf never returns null, so the playlist and
     * service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode repeatMode =
                prefs != null ?
                        Playlist.RepeatMode.valueOf(
                                prefs.getString(
                                        "REPEAT_MODE",
                                        Playlist.RepeatMode.OFF.name())) :
                        null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ?
                        audioService.getRepeatMode() :
                        Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default; a stored name
     * that matches no ShuffleMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode shuffleMode =
                prefs != null ?
                        Playlist.ShuffleMode.valueOf(
                                prefs.getString(
                                        "PLAYLIST_MODE",
                                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                        null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ?
                        audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistPosition() {
        // save the current playlist position
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's player state and current index when there is a playlist; nothing is
            // stored before the layout manager exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This check gates most playback actions and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingCurrentPlaylist() {
        // true if the audio service exists and holds the current playlist
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no separate grant is needed to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no phone, which
     * hides the ringtone menu entry and blocks the ringtone type in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony =
                telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * If the refresh item does not exist yet, progressPending is set so onCreateOptionsMenu starts
     * the animation once the item is created.
     */
    private void startRefreshAnimation() {
        progressPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * progressPending is always cleared, so a start still waiting for the menu is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Re-finds the seek bar and shows one of two states: an idle one with a disabled seek bar,
     * 0:00 times, the no_track title and no blinking when the service is missing or holds another
     * playlist, or the service's track, position and duration when it holds this one.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                    !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so none keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists or it reads no_track, so a title or error message already shown
                    // stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as 0:00 and the seek bar is put at 0.
                    int seekPosition = audioService.getPosition();
                    String time = seekPosition != -1 ?
                            TimeFormatter.format(seekPosition) :
                            "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = duration != -1 ?
                            TimeFormatter.format(duration) :
                            "0:00";
                    setTotalTimeText(time);
                    // Progress polling is started only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Reinstalled each time the playing state is shown; only user drags seek, and only
                // while the service holds this playlist, while the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar arg0,
                                    int progress,
                                    boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter
                                            .format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar arg0) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot, then sends SAVE with the playlist
     * file name; the manager answers with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.action.SAVE",
                null,
                this,
                Audio481523_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio481523_playlist.json");
        Audio481523_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only when the time view exists, and makes it visible because the blink may have stopped
     * on its invisible phase.
     */
    private void stopBlinking() {
        if (blinkRunnable != null &&
                currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // implementation of PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int trackNumber) {
        // Negative track numbers are ignored.
        if (trackNumber < 0) {
            return;
        }
        playTrack(trackNumber);

        String label = getEventName();
        String action = getActivityTitleForAnalytics();
    }

    // implementation of PlaylistAdapter.TrackMenuListener
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackNumber) {
        // Adds entries whose item id is the track number and whose group id names the action: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share, which onContextItemSelected decodes.
        // An invalid index adds nothing, and the ringtone entry also needs telephony.
        if (playlist != null &&
                playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(
                            1,
                            trackNumber,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(
                        2,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(
                        4,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_share);
            }
            // The cache entries, by what the cache holds for the track
            if (item != null &&
                    item.isCacheable() &&
                    !item.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ?
                        audioCacheService.getCacheItem(item.uri) :
                        CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(
                            19,
                            trackNumber,
                            0,
                            R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED ||
                        cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(
                            13,
                            trackNumber,
                            0,
                            R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(
                            11,
                            trackNumber,
                            0,
                            R.string.audio_context_menu_download_and_play);
                    menu.add(
                            12,
                            trackNumber,
                            0,
                            R.string.audio_context_menu_download);
                }
            }
            // The playback entries, each where its handler acts: pause and stop on this list's
            // current track only, reset also on a track the cache holds
            boolean isCurrentTrack = audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackNumber);
            if (audioService != null &&
                    !(isCurrentTrack && audioService.isPlaying())) {
                menu.add(
                        14,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_play);
            }
            if (isCurrentTrack &&
                    audioService.isPlaying()) {
                menu.add(
                        16,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(
                        17,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_stop);
            }
            if (isCurrentTrack ||
                    (audioService != null &&
                            audioCacheService != null &&
                            audioCacheService.containsItem(playlist.getUri(trackNumber)))) {
                menu.add(
                        18,
                        trackNumber,
                        0,
                        R.string.audio_context_menu_reset_position);
            }
        }
    }

    // AndromoActivity overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481523_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached, using the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code sent by requestWriteSettingsPermission; when settings can now be
        // written the stored request continues into the storage permission step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
     * Routes the control buttons: play hands the playlist to the service and plays its current
     * index, pause and stop send their actions, previous and next go to the service only when it
     * holds this playlist, and the two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra(
                            "com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String label = getEventName();
                    String action = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    // The service is busy with another list or absent, so only this playlist's
                    // current index moves and the rows are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track number and the group id the action; groups 1 to 4 and 6 come from
     * onCreateTrackMenu, groups 11 to 19 cover cache and playback actions. An id of -1 or an
     * unknown group goes to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        case 6: {
            // track info
            if (playlist != null) {
                AudioItem item0 = playlist.getItem(trackNumber);
                if (item0 != null) {
                    item0.type.isLiveStream();
                    // show the busy indicator while the track info is fetched
                    pendingTrackItem = item0;
                    // onPrepareDialog for the busy dialog starts the fetch for pendingTrackItem,
                    // so the item is stored before the dialog is requested.
                    showDialog(3);
                }
            }
            break;
        }
        case 1:
            // Ringtone-type actions first need the write-settings grant, asked for through the
            // settings screen, then the storage permission inside setRingtoneWithPermission; the
            // codes 1, 2 and 3 match onCreateTrackMenu's groups.
            if (ringtoneMenuEnabled) {
                if (canWriteSystemSettings()) {
                    setRingtoneWithPermission(1, trackNumber);
                } else {
                    requestWriteSettingsPermission(1, trackNumber);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSystemSettings()) {
                    setRingtoneWithPermission(2, trackNumber);
                } else {
                    requestWriteSettingsPermission(2, trackNumber);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSystemSettings()) {
                    setRingtoneWithPermission(3, trackNumber);
                } else {
                    requestWriteSettingsPermission(3, trackNumber);
                }
            }
            break;
        case 4: {
            // share
            if (shareMenuEnabled) {
                // Shares the item's now-playing text as plain text, falling back to the app's name
                // when that text is empty; with no playlist or no item a toast is shown instead.
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem item0 = this.playlist.getItem(trackNumber);
                    if (item0 != null) {
                        String nowPlaying = buildNowPlayingText(item0);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(
                                    R.string.listening_to,
                                    AppTheme.getAppName(this, analyticsSource));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }
        case 11: {
            // queued for download
            if (playlist != null) {
                // Only cacheable, non-live tracks can be queued.
                AudioItem item0 = playlist.getItem(trackNumber);
                if (item0 != null &&
                        item0.isCacheable() &&
                        !item0.type.isLiveStream()) {
                    // intent to play the track once the queued download completes
                    int requestCode = IdGenerator.next();
                    Playlist playlist0 = playlist;
                    String trackTitle = item0.title;
                    // The play intent handed to the cache service names the track index, player
                    // type 0, the playlist id, the manager's action prefix, the title when
                    // present, and a PendingIntent that loads this playlist's file.
                    Intent playIntent = new Intent(
                            "com.drasaren.Media.aghani.zaman.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra(
                            "com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX",
                            trackNumber);
                    playIntent.putExtra(
                            "com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE",
                            0);
                    if (playlist0 != null) {
                        playIntent.putExtra(
                                "com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID",
                                playlist0.id);
                    }
                    playIntent.putExtra(
                            "com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio481523_PlaylistManager.getActionPrefix());
                    if (trackTitle != null &&
                            !trackTitle.isEmpty()) {
                        playIntent.putExtra(
                                "com.drasaren.Media.aghani.zaman.extra.TITLE",
                                trackTitle);
                    }
                    Intent loadIntent = Audio481523_PlaylistManager.createLoadIntent(
                            this,
                            "Audio481523_playlist.json");
                    playIntent.putExtra(
                            "com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));
                    // Fresh request codes from IdGenerator keep this and the load PendingIntent
                    // from matching earlier ones, since the system treats PendingIntents with
                    // equal intents and request codes as the same.
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode, // needs to be unique for each
                                         // caller
                            playIntent,
                            0);
                    if (pendingIntent != null) {
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item0.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item0.uri);
                            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        String label = getEventName();
                        String action = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case 12: {
            // download
            if (playlist != null) {
                // A plain download, with the same checks as queueing but without autoplay.
                AudioItem item0 = playlist.getItem(trackNumber);
                if (item0 != null &&
                        item0.isCacheable() &&
                        !item0.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item0.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item0.uri);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        case 13: {
            // cancel download
            if (playlist != null &&
                    audioCacheService != null) {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                AudioItem item0 = playlist.getItem(trackNumber);
                if (item0 != null) {
                    audioCacheService.cancelDownload(item0.uri);
                }
            }
            break;
        }
        case 14:
        // Both play groups simply start the track.
        case 15: {
            // play
            playTrack(trackNumber);
            String label = getEventName();
            String action = getActivityTitleForAnalytics();
            break;
        }
        // Pause and stop act only when the service holds this playlist and the menu's track is its
        // current one, so the same entry on another row does nothing.
        case 16:
            // pause
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackNumber)) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
            }
            break;
        case 17:
            // stop
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackNumber)) {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
            }
            break;
        // Reset puts the stored position back to 0 in the cache; for the track currently held by
        // the service it also seeks the player to 0, and the rows are redrawn only when something
        // changed.
        case 18:
            // reset position
            if (audioService != null &&
                    playlist != null) {
                boolean needAdapterNotify = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackNumber)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                    }
                    needAdapterNotify = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                    needAdapterNotify = true;
                }
                if (needAdapterNotify) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file through the bound service, or with a DELETE intent when it is
        // not bound.
        case 19: {
            // delete downloaded file
            if (playlist != null) {
                AudioItem item0 = playlist.getItem(trackNumber);
                if (item0 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item0.uri);
                    } else {
                        Intent intent =
                                new Intent(
                                        "com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item0.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the player controls and the list, restores saved state, reads the auto-play extra,
     * then obtains the playlist. When the manager is idle, an expandable playlist is loaded
     * through it and a static one is built at once from resource arrays; when the manager is busy,
     * the flags are recomputed only on a fresh start and the refresh animation resumes if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481523_activity_title);
        ViewStub playerParent = (ViewStub) findViewById(R.id.music_controls);
        if (playerParent != null) {
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // a new one.
            playerParent.setLayoutResource(R.layout.music_controls);
            playerParent.setInflatedId(View.NO_ID);
            View view = playerParent.inflate();
            if (view == null) {
                playerParent.setVisibility(View.GONE);
            }
        }
        // Listeners are attached to each control that exists; missing views are skipped.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // initialize shuffle and repeat indicators
        ImageButton indicatorButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (analyticsSource == -1) {
            analyticsSource = AppTheme.getDefaultColor(this);
        }
        boolean isGettingTrackInfo = false;
        // Restores the track info, the bad-url marker, the refresh flags and the title text of a
        // previous instance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            isGettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // display the persisted status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra(INTENT_AUTOPLAY_TRACK, -1);
            Intent notificationIntent = intent;
            boolean fromNotification =
                    notificationIntent != null && notificationIntent.getBooleanExtra(
                            NOTIFICATION_SOURCE, false);
        }
        playFirstOnConnect = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio481523_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio481523_track_types,
                            R.array.Audio481523_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load with a one-day maximum age unless track info is being shown or fetched
                loadPlaylist(
                        !showingTrackInfo && !isGettingTrackInfo ?
                                86400000L :
                                0L);
            } else {
                // load the static playlist
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Audio481523/playlist_909424_794654_481523";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio481523_track_files,
                        R.array.Audio481523_track_titles,
                        R.array.Audio481523_track_descriptions,
                        R.array.Audio481523_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The static playlist is built at once from the same resource arrays that
                // expandPlaylist sends, with the stored modes, and shown without involving the
                // manager.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same expandability result.
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio481523_track_types,
                                        R.array.Audio481523_track_files);
            }
            if (Audio481523_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // request an ad
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the active color from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: id 3 is an indeterminate busy dialog whose cancel stops the
     * metadata task, id 2 the track info dialog whose button and cancel both clear
     * showingTrackInfo; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 3: {
            // busy indicator while getting track info
            ProgressDialog brd = new ProgressDialog(this);
            brd.setMessage(getString(R.string.getting_track_info));
            brd.setIndeterminate(true);
            brd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        // Removing the dialog discards it, so the next request builds a new one.
                        Audio481523.this.removeDialog(3);
                    }
                }
            });
            dialog = brd;
            break;
        }
        case 2: {
            // track info
            LayoutInflater inflater = LayoutInflater.from(this);
            // The content view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps share only when shareMenuShown and keeps refresh only when
     * needRefreshAction; refreshMenuItem is captured here so a refresh animation waiting for it
     * can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the ad into the content layout after the superclass has handled the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running metadata fetch so its callback finds no pending task.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // make sure don't hold a long-term reference to the service
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; processed stays false for both shuffle items and for the repeat items
     * when there is no playlist, so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = false;
        switch (id) {
        case R.id.repeat_mode_off:
            // turn off repeat
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            // repeat current song
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            // repeat all songs
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.shuffle_mode_off:
            // set regular in order playing
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            // set to shuffle
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.refresh: {
            // save the current position and expand the playlist
            savePlaylistPosition();
            // The position is stored first so refreshPlaylistAdapter scrolls back to it when the
            // expanded playlist arrives.
            expandPlaylist();
            String label = getEventName();
            String action = getActivityTitleForAnalytics();
            processed = true;
            break;
        }
        // The share text prefers the service's now-playing text, skipping no_track, plus the uri
        // of a remote current item, then the activity playlist's current item, then the app name.
        case R.id.share: {
            String nowPlaying = "";
            if (audioService != null &&
                    audioService.isTrackLoaded()) {
                String track = audioService.getNowPlayingText();
                if (track != null &&
                        track.length() > 0 &&
                        !track.equals(getString(R.string.no_track))) {
                    nowPlaying =
                            getString(
                                    R.string.listening_to, track);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null &&
                        currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(
                        R.string.listening_to,
                        AppTheme.getAppName(this, analyticsSource));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            processed = true;
            break;
        }
        case R.id.stop:
            // stop playing
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
            }
            // Stop counts as handled even without a service.
            processed = true;
            break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaving the screen stores the list position, player state and current track.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Id 2 copies the track info fields into the dialog; id 3 starts fetching metadata for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            // track info
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title falls back to the track_has_no_title text.
                String title = trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                if (textView != null) {
                    textView.setText(title);
                }
                // Each section, artist, album, year, status and description, shows its heading,
                // divider line and text only when its field is non-empty and hides all three
                // otherwise.
                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case 3: {
            // start fetching the track info
            AudioItem audioItem = pendingTrackItem;
            // Live streams fetch the stream's page unless its url equals lastBadHtml; other tracks
            // read metadata from the asset file or the local path. Every path ends in
            // showTrackInfo, which closes the busy dialog.
            if (audioItem != null) {
                final AudioItem item = audioItem;
                if (audioItem.type.isLiveStream()) {
                    String streamUrl = audioItem.uri;
                    if (isDifferentFromLastHtml(streamUrl)) {
                        pendingTrackItem = item;
                        MetadataFetchTask metadataTask =
                                new MetadataFetchTask(
                                        new MetadataCallback() {
                                            @Override
                                            public void onResult(StreamMetadata metadata) {
                                                showTrackInfo(item, metadata);
                                            }

                                            // A missing page records the requested url in
                                            // lastBadHtml, so the next info request for that
                                            // stream skips the fetch and shows empty metadata.
                                            @Override
                                            public void onError(String url, int code) {
                                                lastBadHtml = url;
                                            }
                                        });
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{streamUrl});
                    } else {
                        // A url that already failed goes straight to empty metadata.
                        showTrackInfo(
                                item,
                                StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // A file has tags, not a stream status: they fill artist, album and year,
                    // which are empty when the file can't be read.
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            // For example audio folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens the uri as it is.
                            String trackFileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null &&
                                    !"".equals(audioFolder)) {
                                trackFileName = audioFolder + "/" + trackFileName;
                            }
                            AssetFileDescriptor afid = getAssets().openFd(
                                    trackFileName);
                            assetTask.execute(new AssetFileDescriptor[]{afid});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and empty
                            // info is posted, so the busy dialog still closes.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        pendingTask = localTask;
                        localTask.execute(new String[]{item.uri}); // full path
                    }
                }
            } else {
                // With no item to fetch, the busy dialog is just closed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss busy indicator if showing
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Each time the menu is shown, checks the submenu items that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = subMenuItem != null ? subMenuItem.getSubMenu() : null;
        if (subMenu != null) {
            int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
            MenuItem item = subMenu.findItem(selectedItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        subMenu = subMenuItem != null ? subMenuItem.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int selectedItemId;
            switch (repeatMode) {
            case ALL_TRACKS:
                selectedItemId = R.id.repeat_mode_all;
                break;
            case ONE_TRACK:
                selectedItemId = R.id.repeat_mode_single;
                break;
            case OFF:
            default:
                selectedItemId = R.id.repeat_mode_off;
                break;
            }
            MenuItem item = subMenu.findItem(selectedItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to the ringtone,
     * notification and alarm types for pendingTrackIndex; a denied or empty result sets nothing,
     * and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to this screen an expandable playlist is refreshed: status EXPANDED re-expands
     * from resources, SAVED reloads the file with a one-day max age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status =
                    Audio481523_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, the bad url, the track info fields and scroll, the refresh flags and
     * the title text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // always call through to the superclass
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO,
                    pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live dialog so the restored dialog can scroll back
                // to it in onPrepareDialog.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action unless bound or already binding, registers the three
     * local receivers that are missing, and refreshes the playback UI; onStop undoes the binding
     * and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.drasaren.Media.aghani.zaman.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE",
                    0);
            bindService(
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(
                    new Intent(
                            "com.drasaren.Media.aghani.zaman.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class),
                    cacheConnection,
                    BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // create broadcast receiver
            IntentFilter intentFilter = new IntentFilter(
                    "com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            // State, now-playing text, position, track change and error broadcasts all reach
            // AudioServiceReceiver.
            intentFilter.addAction(
                    "com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // create broadcast receiver
            IntentFilter intentFilter = new IntentFilter(
                    "com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // create broadcast receiver
            IntentFilter intentFilter = new IntentFilter(
                    "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }
        // Until the connection arrives audioService may be null, in which case this shows the idle
        // state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache task,
     * unbinds the service, unregisters all receivers, drops cached views and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable &&
                !Audio481523_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A primary color other than -1 becomes the controls' background, and the contrasting color,
     * which may be -1, drives applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
            int contrastingColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastingColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles playback broadcasts, ignoring every one of them unless the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.drasaren.Media.aghani.zaman.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE",
                        0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // refreshPlaybackUi reloads duration and position and restarts progress polling.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // The current time blinks while paused.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is emptied when the track stops, unless it already reads no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // loads.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so their per-track state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time only while a seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                        "com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra(
                        "com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                // The error text replaces the title and statusText until a later update.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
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
     * Runs a fresh CacheSyncTask once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (playlist != null &&
                audioCacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Compares every track's cache record with the files on disk and with the service's playback,
     * correcting downloaded flags and states and starting queued downloads, and returns a Boolean
     * telling onPostExecute whether to redraw the list. doInBackground reads the activity field
     * without a check, so it has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio481523 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] parms) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {
                // With storage unavailable every downloaded record counts as missing; queued items
                // start downloading only when NetworkPolicy allows it.
                boolean checkCacheExistence = NetworkPolicy.isStorageAvailable();
                boolean checkQueued = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    // service is available
                    boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so isSameAs is false for every track.
                    AudioItem serviceAudioItem =
                            isPlayingCurrentPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            boolean isServiceItem =
                                    audioItem.isSameAs(serviceAudioItem);
                            if (activity.audioCacheService.containsItem(audioPath)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(audioPath);
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file is gone, or whose
                                    // storage is unavailable, is flagged not downloaded.
                                    if (!(checkCacheExistence &&
                                            activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(
                                                audioPath,
                                                false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is settled by the file:
                                    // a present file sets the flag, a missing one resets the state
                                    // to NONE.
                                    if (checkCacheExistence &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(
                                                audioPath,
                                                true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                audioPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (checkQueued &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(
                                                audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrentPlaylist ||
                                                !isServiceItem)) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current item of this list is set to STOPPED.
                                    activity.audioCacheService.setStatus(
                                            audioPath,
                                            CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other service states leave it as it is.
                            if (isPlayingCurrentPlaylist &&
                                    isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                audioPath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                audioPath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            audioPath,
                                            CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // service isn't available
                    int trackCount = currentPlaylist.size();
                    // Without the service only the file checks run, and continue skips records
                    // that already agree with the disk.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            if (activity.audioCacheService.containsItem(audioPath)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(audioPath);
                                if (cacheItem.downloaded) {
                                    if (checkCacheExistence &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(
                                            audioPath,
                                            false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkCacheExistence &&
                                            activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(
                                                audioPath,
                                                true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                audioPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            Boolean updateNeeded = new Boolean(needUpdate);
            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object params) {
            Boolean needUpdate = (Boolean) params;
            // Redraws only if the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() &&
                    needUpdate.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the activity's,
     * receives the stored modes, is linked to the service and shown, and a failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // hand the loaded playlist to the service only if it has none
                // or already holds this playlist
                boolean linkService = true;
                // linkService is decided against the old playlist field before it is replaced: the
                // service gets the new list only if it has none or holds the same playlist.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    linkService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio481523_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager, now carrying the modes
                    // just applied.
                    savePlaylistToFile();
                    if (linkService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of this playlist restarts the time blink, as in
                    // onServiceConnected.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean linkService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    linkService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio481523_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    linkPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (linkService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // done expanding
                stopRefreshAnimation();
            } else if ("com.drasaren.Media.aghani.zaman.Audio481523.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING changes anything here, by stopping the refresh
                    // animation; loading and saving errors are left alone.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }
}
