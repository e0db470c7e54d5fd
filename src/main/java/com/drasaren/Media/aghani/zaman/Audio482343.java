/*
 * Runs an Android screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService and tracks their downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or requested from Audio482343_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop undoes all of it, so the service fields may be null at
 * any time outside that window. The playlist, audioService and audioCacheService fields tie these
 * parts together. Row context menus route track actions back here: playback, downloads, setting a
 * track as a system sound after two permission steps, and a track info dialog fed by background
 * metadata tasks.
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
 * Player buttons, row taps and row context menus all call back into this one activity, which
 * dispatches on view id, position or menu group.
 */
public class Audio482343 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Context menu group ids: onCreateTrackMenu adds each entry with one of these as its group and
     * the track position as its item id, and onContextItemSelected switches on the group to pick
     * the action.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_QUEUE = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_FORGET = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_TRACK_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_TRACK_START_AGAIN = 18;

    /**
     * These codes serve both as permission request codes and as the sound type;
     * setSoundWithPermission and onRequestPermissionsResult map each to the matching
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone, notification or alarm request.
     */
    private static final int ACTIVITY_REQUEST_CODE_RINGTONE_PERMISSION = 50;

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, onPrepareDialog fills or starts
     * it on each showDialog, and removeDialog discards it.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Id given to every playlist this activity builds, in onCreate and expandPlaylist, so lists
     * from either path can be compared with the service's list.
     */
    private static final String PLAYLIST_CAPTION_CURRENT = "Audio482343/playlist_909424_794654_482343";
    /**
     * File the Playlist Manager loads, saves and expands into for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio482343_playlist.json";
    /**
     * Keys in the activity-private preferences written by savePlaybackState; updatePlaylistView
     * reads LIST_INDEX_KEY back to restore the list's scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * -1 means no theme has been picked yet; onCreate replaces it with AppTheme's default.
     */
    int themeId = -1;
    /**
     * Pending system-sound request: the sound type and the track position, held across the
     * asynchronous permission prompts and reset to -1 once a request ends, is declined or is
     * cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one.
     */
    private Toast toast = null;
    /**
     * Control colors used until applyThemeColors derives them from the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private String statusText;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuAsAction = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the activity's
     * thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    private boolean cacheBound;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once
     * both a playlist and the audio service are present.
     */
    private int autoPlayTrack = -1;
    /**
     * At most one cache sync runs; startCacheSync cancels the previous task before starting a new
     * one.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * When true, playback starts from track 0 once the playlist and the service are both ready;
     * onCreate starts it false.
     */
    private boolean resumePending;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefreshAction keeps the refresh menu item, playlistExpandable marks a list the Playlist
     * Manager must load or expand, and startProgressWhenReady records a spinner requested before
     * the options menu existed.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcast;
    private AudioCacheManager cacheHandle;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is meant to be open; it is saved across restarts so
     * onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the track info dialog; fillTrackInfo and the metadata callbacks set it and
     * onSaveInstanceState keeps it.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * Track whose info was asked for; set before showDialog(DIALOG_ID_GETTING_TRACK_INFO) so
     * onPrepareDialog knows what to fetch, and parcelled across restarts.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml against a live stream's URI; volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * On connect, the service object is read from the binder's serviceReference, and the
     * activity's playlist and the service's list are reconciled before any pending auto-play or
     * resume starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = ((ServiceBinder) service);
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Drawn first so the controls reflect the service before the playlist checks below.
            refreshPlayerUi();

            // A service already paused on this playlist resumes the blinking time display.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // A non-empty service list that is the same playlist replaces the activity's copy,
            // keeping the service's current track and state; an empty or missing one is replaced
            // by the activity's list. A different non-empty list is left in the service.
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();

                if (temp != null && temp.size() != 0) {
                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;

                        // Clears the service's error count and auto-resume before any play request
                        // from this screen.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // Show the service's copy of the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play track wins over a pending resume; both requests are
                // cleared after one start.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    // Resume at first track
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Icons come from the persisted modes, not from either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Once the cache service connects, it is pointed at the shared cache file, handed the
     * activity-specific cache file through mergeAndDelete, and the list's cache states are synced.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio482343_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheHandle is cleared with the flag; audioCacheService keeps its last value.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Each tick flips the current-time view between shown and hidden, which makes it blink while
     * paused; starting from titleBlinkVisible false, the first tick hides the view and the second
     * shows it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds share text as "title (album, artist, year)" followed by the URI for remote items,
     * then wraps it in the listening_to string. For title "Song", empty album, artist "Band", year
     * "1999" and remote URI U, it yields "Song (Band, 1999) U". With no title only the URI is
     * used; a null item or an empty title and URI give an empty description, still passed through
     * the format string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean comma = false;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; comma makes sure a separator goes only between present parts.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        comma = true;
                    }
                    if (hasArtist) {
                        if (comma) {
                            title += ", ";
                        }

                        title += artist;
                        comma = true;
                    }
                    if (hasYear) {
                        if (comma) {
                            title += ", ";
                        }

                        title += year;
                        comma = true;
                    }

                    title += ")";
                }

                // Remote items get their URI appended after one space.
                if (item.isRemote()) {
                    String url = item.uri;

                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += url;
                }

                description = title;
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Shows the current playlist in the list and starts a pending auto-play or resume.
     */
    private void updatePlaylistView() {
        // Without a list view there is nothing to fill; a pending auto-play or resume then waits
        // for a later call.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482343));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A new list can change which rows have cache records, so the cache states are synced
        // again.
        startCacheSync();

        // Restores the scroll position savePlaybackState stored, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // If asked to autoplay a track
            if (autoPlayTrack >= 0) {
                // Auto-play starts only if the service is stopped, or if it is paused on some
                // other list. A paused service on this same list is left paused.
                boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The auto-play request is used up even when the service's state keeps it from
                // starting.
                autoPlayTrack = -1;
            }
            else if (resumePending) {
                // Same rule as auto-play, but playback starts from the first track.
                boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    // Resume at first track
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // resumePending is cleared only when the playlist and the service were both present;
            // otherwise it waits for the service connection.
            resumePending = false;
        }
    }

    /**
     * Second step of setting a system sound: type is one of the PERMISSION_REQUEST_CODE_* values
     * and i the track position, stored first so the asynchronous permission result can finish the
     * job. Without storage permission it shows a rationale dialog or requests the permission
     * directly, and onRequestPermissionsResult takes over; with it, the sound is set at once and
     * the pending state cleared.
     */
    private void setSoundWithPermission(int type, int i) {
        permissionRequestCode = type;
        pendingTrackIndex = i;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain first if the user has already declined once
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio482343.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining ends the pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // A type matching none of the cases sets nothing, but the pending state is still
            // cleared.
            switch (type) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setSoundFromTrack(i, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    setSoundFromTrack(i, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    setSoundFromTrack(i, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the Playlist Manager service to load the saved playlist file if it is no older than ms
     * milliseconds; onCreate passes 86400000, which is 24 × 60 × 60 × 1000, or one day. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ms) {
        // Load the playlist from the Playlist Manager
        Intent loadIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.LOAD", null, this, Audio482343_PlaylistManager.class);
        loadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata is tested against StreamMetadata.empty()
     * by reference; with real metadata the title becomes the item title, two line separators and
     * the current song, and the status text lists online state, current and unique listeners,
     * peak, maximum and bitrate on separate lines. For item "Radio" and song "Tune" the title
     * reads "Radio", a blank line, then "Tune". Artist, album and year are always cleared here.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            // A non-zero status counts as online.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The track-info step of the pieces ($17 tags, $18 title only): the fetch is over, so the
     * running task is dropped...
     */
    void resetTrackInfo() {
        pendingTask = null;
    }

    /**
     * ...newly fetched info opens scrolled to the top...
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * ...and no track waits for its info any more.
     */
    void updateTrackInfoState() {
        pendingItem = null;
    }

    /**
     * Clears the pending fetch at once, then posts the UI work to uiHandler: the progress dialog
     * is removed, the fields are filled, the scroll position goes back to the top, and the info
     * dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE tints the current image
     * with the accent color; any other value falls back to the secondary look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's active list, shuffling the
     * active list only when it does not match the activity's list. The mode is then shown,
     * committed under PLAYLIST_MODE in the shared audio preferences, and announced when a message
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist active;

        if (audioService != null) {
            active = audioService.getPlaylist();
        }
        else {
            active = null;
        }

        if (active != null) {
            active.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !active.matches(playlist))) {
                active.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat or repeat-one icon for the mode; OFF uses the secondary color while
     * ONE_TRACK and ALL_TRACKS use the accent color, applied with SRC_IN at the end of the method.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the icon, commits it
     * under REPEAT_MODE in the shared audio preferences, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause; playing only counts while the service holds this
     * playlist, so another list playing in the service still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * cache service maps it to; PlaylistCacheTask calls it from a background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Carries the current track of the service's playlist over to the given playlist
     * and hands it to the audio service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist active = audioService.getPlaylist();

            if (active != null) {
                // Playlist.checkState() is static, so it is called for side effects, not on either
                // list.
                Playlist.checkState();

                // When the service's list differs from the activity's, the new list is used only
                // if it is the same playlist; the service's current item is carried over by index,
                // or by looking it up by item and then by URI.
                if (!active.matches(playlist)) {
                    if (!active.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int activeTrack = active.getCurrentIndex();

                    if (activeTrack == -1 ||
                            !AudioItem.areSame(active.getItem(activeTrack), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();

                        if (activeItem != null) {
                            activeTrack = newPlaylist.indexOf(activeItem);

                            // First try to match the item and if that fails try the URI
                            if (activeTrack == -1) {
                                activeTrack = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        }
                        else {
                            activeTrack = -1;
                        }
                    }

                    // A position not found (-1) or out of range leaves the new list's current
                    // track unchanged.
                    if (newPlaylist.isValidIndex(activeTrack)) {
                        newPlaylist.setCurrentIndex(activeTrack);
                    }
                }

                // The new list takes over the service's playback state, so the UI sees it as
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Dispatches the player buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service, even if the service held another
            // list, and starts its current track, or track 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String name = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise they only move the list's current track and redraw the rows.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
                // mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position given in onCreateTrackMenu and the group picks the action;
     * an id of -1 or an unknown group goes to the parent class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            Intent shareIntent = null;
            boolean result = true;

            switch (item.getGroupId()) {
                // Only records the track and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Setting a system sound needs write-settings access first and storage access
                // second; without the first, the system settings screen is opened and
                // onActivityResult resumes from there.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String text = describeTrack(audioItem);

                                // Falls back to naming the app when no description can be built.
                                if (text.length() == 0) {
                                    String name = AppTheme.getAppName(this, themeId);
                                    text = getString(R.string.listening_to, name);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
                            ).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case CONTEXT_MENU_GROUP_CACHE_FORGET:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Without a bound cache service, the delete is sent as an intent that starts the
                // service.
                case CONTEXT_MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Download-and-play wraps a play intent for this track in a PendingIntent that the
                // cache service fires once the download is done. Each PendingIntent takes a fresh
                // IdGenerator request code, because with flags 0 an existing PendingIntent for an
                // equal intent and code would be returned unchanged, keeping its old extras.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Context context = this;
                            Playlist temp = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, context, AudioService.class);
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                            if (temp != null) {
                                playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", temp.id);
                            }
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio482343_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
                            }

                            // Include an intent to re-load the playlist
                            Intent loadIntent = Audio482343_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
                            // Passed along so the playlist file can be reloaded when the play
                            // intent is used.
                            PendingIntent reloadIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT", reloadIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(context, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                String name = getEventName();
                                String category = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues the download without starting playback.
                case CONTEXT_MENU_GROUP_CACHE_QUEUE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the current track of this playlist while the service
                // holds it.
                case CONTEXT_MENU_GROUP_TRACK_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Play and resume share one path: playTrack starts the track from wherever the
                // service resumes it.
                case CONTEXT_MENU_GROUP_TRACK_PLAY:
                case CONTEXT_MENU_GROUP_TRACK_RESUME: {
                    playTrack(itemId);

                    String name = getEventName();
                    String category = getActivityTitleForAnalytics();
                    break;
                }

                // Start-again on the current track seeks to 0 and also resets its stored progress;
                // on another track only the stored progress is reset, and only with a bound cache
                // service. The flag ends true whenever either reset happened, which triggers the
                // redraw.
                case CONTEXT_MENU_GROUP_TRACK_START_AGAIN:
                    if (audioService != null && playlist != null) {
                        boolean newTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (newTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            newTrack = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                newTrack = true;
                            }
                        }

                        if (newTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }

            return result;
        }

        // Pass click along to parent
        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String name = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the position as every entry's item id; an invalid position
     * or a missing playlist adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        else {
            return;
        }

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Add Track Info menu item
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that hasTelephony accepts.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // The cache entries, by what the cache holds for the track
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service, CacheItem.empty() is checked instead of a cache
            // lookup.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();

            if (cacheItem.downloaded) {
                menu.add(CONTEXT_MENU_GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CONTEXT_MENU_GROUP_CACHE_FORGET, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download);
            }
        }

        // The playback entries, each where its handler acts: pause and stop on this list's current
        // track only, reset also on a track the cache holds
        boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

        // Play is offered whenever the service is bound, except for this playlist's current track
        // while it plays.
        if (audioService != null && !(isCurrentTrack && audioService.isPlaying())) {
            menu.add(CONTEXT_MENU_GROUP_TRACK_PLAY, position, 0, R.string.audio_context_menu_play);
        }

        if (isCurrentTrack && audioService.isPlaying()) {
            menu.add(CONTEXT_MENU_GROUP_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }

        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(CONTEXT_MENU_GROUP_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
        }

        if (isCurrentTrack || (audioService != null && audioCacheService != null && audioCacheService.containsItem(playlist.getUri(position)))) {
            menu.add(CONTEXT_MENU_GROUP_TRACK_START_AGAIN, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Always returns "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getEventName() {
        String name = "Audio";

        return name.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482343_activity_title);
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
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets a list shell with this activity's id, source and persisted modes as the manager's
     * current playlist, then asks the manager to fill it from the track resource arrays and save
     * it. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Playlist.PlaylistExpander builder;

        Intent expandIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.EXPAND", null,
            context, Audio482343_PlaylistManager.class);
        builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_CAPTION_CURRENT;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio482343_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482343_track_files);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482343_track_titles);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482343_track_descriptions);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482343_track_types);

        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    private SharedPreferences getAudioPreferences() {
        Context context = this;
        // The file name "com.drasaren.Media.aghani.zaman.AudioActivity" does not depend on this
        // class, so every screen using the same name shares these modes.
        SharedPreferences prefs = context.getSharedPreferences("com.drasaren.Media.aghani.zaman" + "." + "AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for a stored
     * name not in the enum. The playlist, the service and OFF are tried in that order only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(temp);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String temp = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(temp);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current track, committing synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletellyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstCompletellyVisibleItem != RecyclerView.NO_POSITION) ? firstCompletellyVisibleItem : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        String saveState = playlist.playerState.name();
                        int saveTrack = playlist.getCurrentIndex();

                        editor.putString(PLAYER_STATE_KEY, saveState);
                        editor.putInt(CURRENT_TRACK_KEY, saveTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M apps could write system settings without asking, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE means no telephony; a missing manager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * With the refresh item known, it is swapped for a progress view; otherwise the start is
     * deferred to onCreateOptionsMenu through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean startProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }

        startProgressWhenReady = startProgress;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the player from the service. When the service is missing or holds another list, the
     * controls reset to an idle "no track" state. Otherwise a loaded track sets the bar's range
     * and time texts, a position or duration of -1 shows 0:00, and a playing service starts the
     * one-second progress updates.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null ||
                    !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            else {
                seekBar.setEnabled(true);
            }

            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when none is shown or it reads "no track"; playTrack
                // and onStop clear titleView to force it.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String currentTime = "0:00";

                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                }

                setCurrentTime(currentTime);
                String totalTime = "0:00";

                int duration = audioService.getDuration();

                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }

                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // User drags always update the time text, but seek the service only while it holds
            // this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(i);
                        }

                        setCurrentTime(TimeFormatter.format(i));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Ignore
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ignore
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is set as the manager's current one before the SAVE intent is sent, so the
     * service saves this list.
     */
    private void savePlaylist() {
        Context context = this;

        Intent saveIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.action.SAVE", null, context, Audio482343_PlaylistManager.class);
        saveIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio482343_PlaylistManager.setCurrentPlaylist(playlist);
        context.startService(saveIntent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            // Leaves the time visible, as the blinker may have stopped on a hidden phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, any non-null
     * URI is new, and a null URI never is.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * First step of setting a system sound: stores the request, then offers the system
     * write-settings screen for this package, whose result arrives in onActivityResult under
     * ACTIVITY_REQUEST_CODE_RINGTONE_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int i) {
        permissionRequestCode = type;
        pendingTrackIndex = i;

        String message = getString(R.string.write_settings_permission_request);

        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:" + "com.drasaren.Media.aghani.zaman"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_RINGTONE_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * With color -1, the accent becomes the toolbar theme's foreground color, and stays as it was
     * when the theme has no toolbar_theme attribute; any other value is used as the accent
     * directly. The secondary color is the theme's inactive variant of the accent, or the accent
     * itself without a toolbar theme. The accent tints the transport buttons and time and title
     * texts, the secondary the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        int toolbarThemeAttrId;

        if (color == -1) {
            toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttrId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        secondaryColor = accentColor;

        toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttrId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the position is
     * valid, the track is not a live stream, and a ringtone is only set on a telephony device,
     * with a toast for each failure. SetRingtoneService then receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setSoundFromTrack(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent soundIntent = new Intent(this, SetRingtoneService.class);

                    soundIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", audioItem);
                    soundIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(soundIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    /**
     * The list's current track is set even when the service is missing. The item is read through
     * the adapter, and only with an item and a service is the service handed the playlist and
     * asked to play; an unbound service is then bound with the same intent, and its connection
     * callback redraws the player.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // refreshPlayerUi rewrites the title only when titleView is null or the status reads
            // "no track".
            titleView = null; // Required to force refresh below

            // Bind the audio service if it's not already bound
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Runs a fresh PlaylistCacheTask once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            if (cacheTask != null) {
                // cancel(true) interrupts the old task, whose loop also checks isCancelled after
                // each track.
                cacheTask.cancel(true);
            }

            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles every track's cache record with the files on storage and with the service's
     * playback, in the background; it reads the activity's fields from its worker thread and
     * returns whether any record changed, so onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio482343 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist list = activity.playlist;

            if (list != null && activity.audioCacheService != null) {
                // isStorageAvailable decides whether a downloaded file can count, and canDownload
                // whether queued downloads may start.
                boolean wiFiConnected = NetworkPolicy.isStorageAvailable();
                boolean wiFiAvailable = NetworkPolicy.canDownload();
                int size;

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is the current item,
                    // so no track here counts as current.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    size = list.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = list.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A record marked downloaded loses that mark when storage is
                                // unavailable or the file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(wiFiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wiFiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // This is the state read before the updates above, so it reflects
                                // the record as found.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only when downloads are allowed and the
                                // track is cacheable and not live.
                                if (wiFiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped current track is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded marks are reconciled; for example, a
                    // downloaded record whose file exists on available storage is skipped without
                    // a change.
                    size = list.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = list.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (wiFiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wiFiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (list != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only for a change from a task that was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String title) {
        // The title is kept in statusText even when the view can't be found, so it survives
        // restarts through the Bundle.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Updates the bar and time from the service and posts itself again after 1000 ms while the
     * service plays, stopping once it doesn't; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Wires the controls and the list, restores the saved state, reads the auto-play extra, then
     * builds or requests the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482343_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Hidden when inflation yields no view.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getDefaultColor(this);
        }

        // True when track info was showing or being fetched before a restart
        boolean trackInfoPending;

        // A saved pendingItem means a fetch was under way, so the playlist is loaded without the
        // one-day age limit, just like a showing dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // If the manager is idle, an expandable list is loaded from file and a fixed list is built
        // right here from the resource arrays. If it is busy, its pending broadcast delivers the
        // list; only a fresh start recomputes the flags and the spinner resumes for an expansion.
        if (!Audio482343_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482343_track_types, R.array.Audio482343_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_CAPTION_CURRENT;
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio482343_track_files,
                        R.array.Audio482343_track_titles,
                        R.array.Audio482343_track_descriptions,
                        R.array.Audio482343_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updatePlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio482343_track_types, R.array.Audio482343_track_files);
            }

            if (Audio482343_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives colors from the theme until onToolbarSwatchReady supplies them.
        applyThemeColors(-1);
    }

    /**
     * The share item is forced into the toolbar and the refresh item is kept only for expandable
     * lists; a deferred spinner starts once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu1);

        if (shareMenuAsAction) {
            MenuItem menuItem = menu1.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu1.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu1.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu1.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu1, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each dialog is built once per id until removeDialog; the info layout is inflated here and
     * refilled in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and drops the progress dialog so the next
                        // request builds it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returning false sends the item on to the parent class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share:
                // Share prefers the service's now-playing text plus the remote URI, then the
                // playlist's current track, then the app name.
                String title = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    String name = AppTheme.getAppName(this, themeId);
                    title = getString(R.string.listening_to, name);
                }

                Intent shareIntent;

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;

            // Shuffle choices return false, so the parent class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Repeat choices work only with a playlist; without one they go to the parent class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;

            // Saves the list position before the playlist is rebuilt from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                String name = getEventName();
                String category = getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG
                ).show();
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section hides its heading, divider and text when empty; the title
     * falls back to track_has_no_title. For the progress dialog, it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description empty or null => hide the description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_ID_GETTING_TRACK_INFO:
                final AudioItem pending = pendingItem;

                if (pending != null) {
                    // Live streams fetch status metadata from their URI unless it matches
                    // lastBadHtml, in which case the info shows at once without metadata.
                    if (pending.type.isLiveStream()) {
                        final String html = pending.uri;

                        if (isNewHtml(html)) {
                            // Set here so the task can be cancelled in onDestroy
                            pendingItem = pending;

                            MetadataFetchTask fetchTask =
                                    new MetadataFetchTask(new Audio482343$16(this, pending));
                            pendingTask = fetchTask;
                            fetchTask.execute(html);
                        }
                        else {
                            // No metadata so just show the URL as the title.
                            showTrackInfo(pending, StreamMetadata.empty());
                        }
                    }
                    else {
                        // Set here so the task can be cancelled in onCancel
                        pendingItem = pending;

                        // A file has tags, not a stream status: they fill artist, album and year,
                        // which are empty when the file can't be read.
                        TrackInfoListener callback = new Audio482343$17(this, pending);

                        // Assets are opened through an AssetFileDescriptor; for folder "songs" and
                        // URI "a.mp3" the name opened is "songs/a.mp3".
                        if (pending.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;

                            try {
                                String fileName = pending.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // Asset names are relative to the playlist folder when one is set.
                                // If opening fails, the pending state is cleared and the item's
                                // own title and description are shown.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                assetTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio482343$18(this, pending));
                                }
                            }
                        }
                        else {
                            // Other local tracks are read by URI.
                            LocalMetadataTask localTask = new LocalMetadataTask(callback);
                            pendingTask = localTask;
                            localTask.execute(pending.uri);
                        }
                    }
                }
                else if (uiHandler != null) {
                    // With nothing pending (for example after a restart), the progress dialog is
                    // removed at once, with a failure toast.
                    uiHandler.post(new Audio482343$19(this));
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type saved by setSoundWithPermission; a grant on the first
     * result sets that sound for pendingTrackIndex, a denial does nothing, and the pending state
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists only, the manager's saved status picks a new expansion or a reload of
     * the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Audio482343_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // Marks a configuration change in progress; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View scrollView;

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless a bind is already bound or pending, binds the cache service,
     * registers the three local receivers, each only once, and redraws the player.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            Intent playIntent;

            bindRequested = true;
            playIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Storing bindService's result means a failed bind is not unbound in onStop.
            cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio482343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and rewrites the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = parentHelper.isReachable(this, "material");
        return result;
    }

    /**
     * A swatch color of -1 keeps the controls' background; the theme value is passed on as
     * applyThemeColors' color, where -1 selects theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int theme) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(theme);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: granted access with a pending request continues
        // with the storage step, otherwise the request ends.
        if (requestCode == ACTIVITY_REQUEST_CODE_RINGTONE_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the service's broadcasts to the player UI, ignoring all of them while the service
     * holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Stopping blanks the title unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text reads "no track"; a stopped service blanks a title
                // that isn't "no track".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
                // Errors replace the title text.
                String errorMessage = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts lists the Playlist Manager loaded or expanded, falls back to expanding when no saved
     * list loads, and stops the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean newPlaylist;

            if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one.
                newPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist temp;

                temp = Audio482343_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;
                    // The persisted modes override whatever the loaded file held.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylistWithService(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved again; an expanded one was saved by the manager when
                    // it was asked to expand.
                    savePlaylist();

                    // Hand the playlist to the audio service
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                newPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist temp;

                temp = Audio482343_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncPlaylistWithService(playlist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hand the playlist to the audio service
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stop the refresh spinner
                stopRefreshAnimation();
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio482343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");

                if (error != null) {
                    // valueOf requires the status extra to name a PlaylistStatus constant; only
                    // expansion errors stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh spinner
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
