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
 * Activity class for Audio mode.
 */
public class Audio479579
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedLibraryHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 marks an accent color not chosen yet. onCreate replaces it with AppTheme.getDefaultColor,
     * and the share actions pass it to AppTheme.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * The playlist this screen shows. It stays null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it, so nearly every reader checks
     * for null first. It can also be swapped for the audio service's own instance when both are
     * the same playlist.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the player binder in onServiceConnected and cleared only in onDestroy, so it
     * still holds its last reference between onStop's unbind and the next connection.
     */
    private AudioService audioService;
    /**
     * The text last passed to setTrackTitle. It is saved across recreation, and refreshControls
     * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to
     * decide whether to replace the title.
     */
    private String statusText;
    /**
     * Root view of the track info dialog. onCreateDialog(2) inflates it once, and onPrepareDialog
     * and onSaveInstanceState look into it later.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * live ScrollView, onCreate restores it, and a posted scrollTo in onPrepareDialog reapplies
     * it; it is reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled just before showDialog(2) and read by onPrepareDialog. A
     * null or empty value hides that section of the dialog, so each fill path sets all six, using
     * empty strings for what it lacks.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up.
     * onContextItemSelected sets it before showDialog(3), onPrepareDialog reads it to choose a
     * fetcher, and it is saved as a parcelable so a recreated activity can pick the info flow up
     * again.
     */
    AudioItem pendingItem = null;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; the completion paths set it back to null.
     */
    MetadataTask pendingTask = null;
    /**
     * URI of the last live stream whose metadata came back null or empty. isNewLastBad returns
     * false for this URI, so asking again for the same stream shows empty info at once instead of
     * fetching again. Being volatile, any thread reads its latest write.
     */
    volatile String lastBadHtml;
    /**
     * Last swatch color from onToolbarSwatchReady, which also paints it on the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Whether the track arrays allow the playlist to be expanded. When true, the playlist is
     * loaded from and saved to a JSON file through the playlist manager, onStop saves it and
     * onRestart may reload or expand it again; when false, it is built directly from resources. It
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    // Menu items that need access from other methods.
    private MenuItem refreshMenuItem;
    /**
     * Set by startRefreshAnimation while the refresh menu item does not exist yet;
     * onCreateOptionsMenu then starts the animation. It is saved in instance state, so it outlives
     * recreation.
     */
    private boolean progressWaiting;    // progress animation is waiting for menu
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; only expandable
     * playlists turn it on.
     */
    private boolean needRefreshAction;  // whether the refresh menu item is shown
    /**
     * When true, track 0 is played once both the service and the playlist are available. Whichever
     * of onServiceConnected or refreshPlaylistView handles it clears it, and onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Read from the AutoPlayTrack intent extra. Like autoPlayPending, it is consumed by
     * onServiceConnected or refreshPlaylistView, whichever first has both a service and a
     * playlist, and then set back to -1. It takes precedence over autoPlayPending when both are
     * set.
     */
    private int autoPlayTrack = -1;  // track to autoplay from intent, -1=none
    // Pending permission request and the track it applies to, if any.
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest above, this remembers a ringtone action (1 ringtone,
     * 2 notification sound, 3 alarm sound) and its track position across the permission dialogs
     * and the write-settings screen. The action also serves as the permission request code, and -1
     * in both fields means nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Bound cache service, set by cacheConnection. While it is null, the context menu falls back
     * to plain service intents or skips the work, and cache sync does not start.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService in onStart, so a failed bind leaves it false and the
     * next onStart tries again; onStop unbinds only when it is true.
     */
    private boolean audioCacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager trackInfoHolder;
    /**
     * The current cache sync. startCacheSync cancels the previous one before starting another, and
     * onStop cancels it.
     */
    private Audio479579.CacheSyncTask cacheSyncTask;
    /**
     * Found in onCreate and then used without a null check in playTrack, refreshControls and
     * several handlers, so the layout must supply R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * onPause saves its first completely visible position, and refreshPlaylistView scrolls back to
     * it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is open: set before showDialog(2) and cleared by the
     * dialog's OK button or by cancelling it. It is saved, so a recreated activity loads the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // Audio playback controls
    private TextView trackTitleView;
    /**
     * The playback views are found lazily with findViewById on first use. onStop nulls
     * trackTitleView and seekBar so the next start finds them again, and playTrack nulls
     * trackTitleView to make refreshControls reload the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with the local
     * broadcast manager: onStart registers only when the field is null, and onStop unregisters it
     * and sets it to null.
     */
    private Audio479579.AudioServiceReceiver audioServiceReceiver;
    private Audio479579.SetRingtoneReceiver setRingtoneReceiver;
    private Audio479579.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, with its text replaced for each message.
     */
    private Toast statusToast = null;
    /**
     * Icon tints in ARGB with 0xDF alpha until applyThemeColors replaces them. The normal color
     * tints the main controls and text; the active color tints the shuffle button in sequential
     * mode and the repeat button when repeat is off.
     */
    private int normalIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * playerBound tracks a live connection, and playerBindRequested tracks a bindService call
     * already made. onStart binds only when both are false and onStop unbinds when either is true,
     * so a bind still waiting at onStop is released too and a dropped connection is not bound
     * twice.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    /**
     * Switches for the context menu entries. The ringtone entry also needs a phone, and
     * onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase of the status blinker: the next tick shows the time when this is true and hides it
     * when false.
     */
    private boolean statusVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * Background fetch callbacks use it to reach views and managed dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Receives the audio service. On connection it syncs the controls, either adopts the service's
     * playlist or gives the service ours, and carries out any pending autoplay, since autoplay
     * needs both the service and the playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to its service; the checks below allow for
            // audioService still being null after get().
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;

            // The controls are brought up to date first, so a paused track on this playlist is on
            // screen before the blink starts.
            refreshControls();
            isSeekLoggingEnabled();
            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A paused state blinks the current time until playback resumes or stops.
                blinkStatus();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so ours is installed instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() == 0)) {
                    servicePlaylist = null;
                }

                if (servicePlaylist != null) {
                    // For the same playlist, the service's instance replaces ours, so the index,
                    // shuffle order and player state follow the one actually playing, and the
                    // adapter is pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(isDebugEnabled());
                        isDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Save the current playlist in the service so we can
                    // restore it later without loading it.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(isDebugEnabled());
                }
                isDebugEnabled();

                // Autoplay is handled here when the service connects after the playlist exists.
                // For example, autoPlayTrack 3 calls playTrack(3) and is reset to -1; without a
                // playlist the request waits for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the play state icons
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // playerBindRequested stays true, so onStart does not bind again while the binding is
            // still held, and onStop still unbinds.
            playerBound = false;
        }
    };

    /**
     * Receives the cache service, selects the shared cache file, passes this activity's own cache
     * file name to mergeAndDelete, and starts a cache sync now that the service it needs is
     * present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio479579_cache.dat");
            startCacheSync();
            isDebugEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            // Dropped together with the connection.
            trackInfoHolder = null;
            isDebugEnabled();
        }
    };

    // Toggles the current time display while blinking.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies the current phase and then flips it: starting from false the view
            // goes INVISIBLE, on the next tick VISIBLE, and so on.
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second. It reposts itself on the seek bar only
     * while the service reports playing, so a pause or stop ends the loop, and refreshControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The seek bar is still given -1, which
                    // a SeekBar clamps to its minimum, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    // Debug hooks; their results are not used.
    private static boolean shouldRefreshControls()
    {
        return true;
    }

    private static boolean isSeekLoggingEnabled()
    {
        return false;
    }

    private static boolean shouldUpdateTitle()
    {
        return true;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    /**
     * Builds the share text: the title, then whichever of year, artist and album are present
     * inside parentheses separated by commas, then the URI for remote items, all placed in the
     * listening_to string. For title Song, year 1999, no artist and album Hits, the inner text is
     * Song (1999, Hits). Without a title only the URI is used and the remote check is skipped; a
     * null item gives empty inner text that is still formatted.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String description = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
            else {
                description = trackTitle;
                // titlePart holds the item's year, which is why the year leads inside the
                // parentheses.
                String titlePart = audioItem.year;
                String artistPart = audioItem.artist;
                String albumPart = audioItem.album;
                boolean hasTitlePart = (titlePart != null) && (titlePart.length() > 0);
                boolean hasArtistPart = (artistPart != null) && (artistPart.length() > 0);
                boolean hasAlbumPart = (albumPart != null) && (albumPart.length() > 0);
                if ((hasTitlePart) || (hasArtistPart) || (hasAlbumPart)) {
                    description += " (";
                    if (hasTitlePart) {
                        description += titlePart;
                        if (hasArtistPart) {
                            description += ", " + artistPart;
                        }
                        if (hasAlbumPart) {
                            description += ", " + albumPart;
                        }
                    }
                    else if (hasArtistPart) {
                        description += artistPart;
                        if (hasAlbumPart) {
                            description += ", " + albumPart;
                        }
                    }
                    else {
                        if (hasAlbumPart) {
                            description += albumPart;
                        }
                    }
                    description += ")";
                }
                // Remote items get their URI appended after a single space.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Second permission step for ringtone actions. It records the action and position, then acts
     * at once when WRITE_EXTERNAL_STORAGE is already granted, or else asks for it using the action
     * code as the request code, so onRequestPermissionsResult can tell which sound type was meant.
     * When the platform wants a rationale, a choice dialog shows it first, and only OK sends the
     * request.
     */
    private void requestRingtonePermission(final int action, final int position)
    {
        // Stored before any dialog opens, because the rationale callback and the permission result
        // read these fields rather than the arguments.
        pendingPermissionRequest = action;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(Audio479579.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio479579.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            // OK asks for the permission with the stored action as request code;
                            // Cancel and any other button drop the pending action.
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // After the user sees the explanation,
                                    // try again to request the permission.
                                    ActivityCompat.requestPermissions(Audio479579.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the rationale with back or an outside touch also clears the
                        // pending action.
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio479579.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        }
        else {
            // Permission already granted
            switch (action) {
                // Action codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                // Any other code does nothing here but still clears the pending fields.
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing maxAgeMillis as
     * the maximum age. onCreate passes one day or 0, and onRestart passes one day. The answer
     * arrives asynchronously at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load the playlist from a file.
        // When it is completed, the PlaylistManager will broadcast
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent reloadIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.action.LOAD",
                null, Audio479579.this, Audio479579_PlaylistManager.class);
        reloadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479579_playlist.json");
        reloadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(reloadIntent);
    }

    /**
     * Fills the track info fields for a live stream. With real metadata, the title gains the
     * current song after a blank line, and the stream section lists status, listeners, peak,
     * maximum and bitrate on separate lines. Otherwise only the item title remains and the stream
     * section is empty, which hides it. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    private void setStreamTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata)
    {
        String trackInfoText;
        // Only the shared empty instance counts as no data, and it is compared by reference, so
        // any other instance is shown as real metadata.
        if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                        streamMetadata.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // A nonzero status reads as online, zero as offline.
            trackInfoText = ((streamMetadata.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            streamMetadata.currentListeners, streamMetadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            streamMetadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            streamMetadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate,
                            streamMetadata.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoText = "";
        }
        trackInfoShoutcast = trackInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a stream metadata fetch. It clears the pending fields, then posts the dialog swap
     * to uiHandler: the progress dialog (id 3) is removed, the stream fields are filled, the
     * scroll is reset and the info dialog (id 2) is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
    {
        // Show on UI thread so we can access fields directly
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so the next showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // A failed fetch records the URI, so the next request for the same stream
                    // skips the fetch and shows empty info at once.
                    if ((streamMetadata == null) || (streamMetadata == StreamMetadata.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }   // if handler

        return;
    }

    /**
     * Tints the shuffle button by mode. Sequential gets the shuffle drawable in activeIconColor,
     * shuffle keeps whatever drawable it has in normalIconColor, and any other mode is drawn like
     * sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: our playlist, the service's playlist, the icon
     * and the PLAYLIST_MODE preference that getShuffleMode reads. It then shows the toast if one
     * is given; the options menu passes null to skip it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
    {
        // Update the mode in our current playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders our playlist immediately.
                playlist.shuffle();
            }
        }

        // Update the mode in the audio service.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own only when it does not match ours or we
            // have none; when it matches, the shuffle done above is not repeated on it.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the current mode in application preferences.
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, which getShuffleMode turns back with valueOf; a stored name
                // with no matching constant would make valueOf throw there.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        // Pop up information on the screen for a brief period.
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Picks the repeat drawable and tint. One-track shows the repeat-one icon and all-tracks the
     * plain repeat icon, both in normalIconColor; off shows the plain icon in activeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryColor);
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, so it affects the track already playing, then to
     * our playlist, the icon, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
        // Make it take effect immediately.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the current mode in application preferences.
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Pop up information on the screen for a brief period.
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one listener, which tells them apart by
     * the button argument; the cancel listener handles dismissal by back or an outside touch.
     */
    private void showChoiceDialog(String messageString,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageString)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    // Update the appearance of the play/pause button to
    // indicate the current play state.
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button appears only when the service is playing this playlist; while another
        // list plays, the play button stays visible here. When both buttons exist, exactly one of
        // them is visible afterwards.
        playing = (playing) && (isPlayingThisPlaylist());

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

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or a file name; otherwise the service maps the name
        // to a path, and the file must exist on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewLastBad(String htmlString)
    {
        // True only for a non-null URI that differs from lastBadHtml. With lastBadHtml set to U,
        // isNewLastBad(U) is false and any other URI gives true; a null argument gives false.
        if (htmlString != null) {
            if (!htmlString.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Formats with TimeFormatter, the same formatter refreshControls calls directly.
     */
    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * First permission step for ringtone actions. It records the action and track, then offers to
     * open the system write-settings screen for this package with request code 50, which
     * onActivityResult picks up to continue.
     */
    private void requestWriteSettingsPermission(final int action, final int position)
    {
        // Show a cancelable dialog that the user can click to set permission.
        pendingPermissionRequest = action;
        pendingPermissionTrack = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this application
                                // only.
                                intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                                Audio479579.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Installs a freshly loaded playlist in the audio service without losing the service's place.
     * When the service's playlist does not match the playlist field (both callers have already set
     * it to newPlaylist), it must be the same playlist, or the method returns without installing;
     * the service's current track is then found in the new list and made current. The service's
     * player state is copied across, and the error count is reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different playlist that the service is playing is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the item is looked up in the new list, first
                    // as an item and then by URI. For example, a service at index 4 playing a
                    // track that is now at index 6 leaves newPlaylist at 6.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An item that is not found leaves index at -1, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whether or not the playlists matched, so the new playlist
                // reports what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which installs the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise it reuses the one Toast, setting the new text and
     * showing it.
     */
    private void showToast(String str)
    {
        if ((str != null) && (str.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(str);
                statusToast.show();
            }
        }
    }

    /**
     * Derives the icon colors and paints the control bar. An argument of -1 means use the toolbar
     * theme's foreground color; any other value is used as given. The active color is the theme's
     * inactive variant of the normal color, or the normal color itself when there is no
     * toolbar_theme attribute. An opaque white argument, whose int value is -1, also takes the
     * theme path.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1) {
            // Use the resource defined in the theme
            int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, the previous normalIconColor is kept, which is 0xDFFFFFFF
            // at first.
            if (iconTheme != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, iconTheme));
                normalIconColor = toolbarColor;
            }
        }
        else {
            normalIconColor = toolbarColor;
        }
        activeIconColor = normalIconColor;
        int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, iconTheme), normalIconColor);
        }

        ImageView playImage = ((ImageView) findViewById(R.id.play));
        if (playImage != null) {
            playImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = ((ImageView) findViewById(R.id.pause));
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = ((TextView) findViewById(R.id.track_title));
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }
        tv = ((TextView) findViewById(R.id.time_current));
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }

        ImageView prevImage = ((ImageView) findViewById(R.id.prev));
        if (prevImage != null) {
            prevImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = ((ImageView) findViewById(R.id.next));
        if (nextImage != null) {
            nextImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the active color here; updateShuffleIcon and
        // updateRepeatIcon later adjust them to the current mode.
        ImageView shuffleImage = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatImage != null) {
            repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = ((TextView) findViewById(R.id.time_total));
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }
    }

    /**
     * Checks the request and hands a ringtone job to SetRingtoneService. Missing external storage,
     * a live stream, or a ringtone on a device without a phone each ends with a long toast, naming
     * the sound type where relevant. The service receives the item, the playlist folder and the
     * RingtoneManager type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setRingtoneFromTrack(int position, final int ringtoneType)
    {
        // The actual work is done by SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants that callers pass.
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio479579.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An out-of-range position leaves audioItem null and ends in the could-not-get-item
            // toast.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(Audio479579.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone; notification and alarm sounds are set
                // without one.
                if ((!isPhoneAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio479579.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent reloadIntent = new Intent(Audio479579.this,
                        SetRingtoneService.class);
                reloadIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", audioItem);
                reloadIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                reloadIntent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(reloadIntent);
            }
            else {
                Toast.makeText(Audio479579.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio479579.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String str)
    {
        // Looked up lazily and cached; the text is dropped when the layout has no time_total view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * Starts playback of one row. It moves our playlist's current index, takes the item from the
     * adapter, installs our playlist in the service with autoresume off and sends the play action
     * with the track index. If the player is not bound yet, it binds with the same intent and
     * returns, leaving onServiceConnected to refresh the controls. Without an adapter item or a
     * service nothing is sent, although the index has already moved.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            // Save the current playlist in the service so we can
            // restore it later without loading it.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent =
                new Intent(audioService.getPlayAction(),
                    null, Audio479579.this, audioService.getClass());
            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Cause refreshControls() to reload the title.
            trackTitleView = null;
            // Binds with BIND_AUTO_CREATE and the play intent; playerBindRequested makes onStop
            // unbind even if the connection has not arrived yet.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    private void setCurrentTimeText(String str)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private static String logAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string resource; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeStringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeString = getString(typeStringId);
        return typeString;
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept and saved even
     * while the title view is missing.
     */
    private void setTrackTitle(String str)
    {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Start the PlaylistManager expanding the initialized playlist.
     */
    private void expandPlaylist()
    {
        /* This will be completed asynchronously and broadcast to the
         * broadcast receiver after it completes.
         */
        Intent expandIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio479579_PlaylistManager.class);
        // The manager's static loaded-playlist slot is seeded with a playlist built from the id,
        // automatic source, saved modes and owner class but without the resource arrays; the
        // intent names the four arrays to expand it from. The result comes back as
        // PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING status.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio479579/playlist_909424_794654_479579";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio479579_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479579_track_files);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479579_track_titles);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479579_track_descriptions);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479579_track_types);
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479579_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        expandIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list: the first call creates the adapter, and later calls
     * swap the playlist into it. It then restarts cache sync, restores the saved scroll position,
     * and carries out any pending autoplay when the service is present.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio479579) );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each playlist change restarts cache sync, so cache states are checked against the new
        // items.
        startCacheSync();
        // Restore the scroll position. This must be done after
        // the adapter has been initialized.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // listIndex comes from savePlaybackState in onPause; it is 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay here starts playback only when the service is stopped, or paused on a
                // different playlist; a session of any list that is playing is left alone. The
                // request is consumed either way. For example, with autoPlayTrack 2 while the
                // service plays another list, nothing starts and the request is dropped.
                if (autoPlayTrack >= 0) {
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!sameList))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!sameList))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named preference file shared by any code that uses this name, unlike getPreferences(0),
     * which is private to this activity class. Shuffle and repeat modes are kept here, and the
     * scroll position and playback state there.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. valueOf never returns null and throws for an
     * unknown name, so the fallbacks below (the playlist, then the service, then OFF) run only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Read the preference.
        Playlist.ShuffleMode shuffleMode = null;
        // Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default; the
        // fallbacks run only without a preferences object, since valueOf never yields null.
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        // If there is no preference, get the mode from the playlist or audio service.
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
     * Saves the list scroll position and playback state.
     */
    private void savePlaybackState()
    {
        // Nothing is saved until the layout manager exists. -1 means no row is fully visible, for
        // example while the list is empty, and is stored as 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are written too, but only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns a flag indicating whether the playlist in the audio service is the displayed playlist.
     *
     * @return {@code true} if the displayed playlist is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True when both exist and the service's playlist is the same playlist as the one shown;
        // the seek bar, the pause button, previous and next, and AudioServiceReceiver all depend
        // on this check.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Below API level M, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean isPhoneAvailable()
    {
        // Assumes a phone when no TelephonyManager is available; otherwise any phone type except
        // PHONE_TYPE_NONE counts.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Start a progress animation in the options menu item for refreshing the view.
     */
    private void startRefreshAnimation()
    {
        // If the menu item isn't available yet,
        // set a flag to start the animation when the menu is ready.
        boolean animationWaiting = true;
        // Replaces the refresh item's action view with an indeterminate progress layout when the
        // item exists; otherwise progressWaiting leaves the start to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            animationWaiting = false;
        }
        progressWaiting = animationWaiting;
    }

    private void resetSeekBar()
    {
        // Sets progress and time back to zero, finding the seek bar first if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        // Clearing the action view shows the refresh item as a normal item again, and the waiting
        // flag is cleared so a later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWaiting = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up afresh each time, and nothing changes without it. When the service plays
     * this playlist, the controls are enabled and, for a loaded track, filled from the service's
     * duration and position; otherwise everything is reset to 0:00 and no_track, and the rows are
     * redrawn.
     */
    private void refreshControls()
    {
        // Make sure the controls are set up to match the current playlist state.

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the displayed playlist is the one in the service, make sure the seek bar is enabled.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the view is not cached, nothing has been
                    // shown yet, or no_track is showing, so text set by the
                    // NOW_PLAYING_TEXT_CHANGED or ERROR broadcasts is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int current = audioService.getPosition();
                    // -1 means the service has no position yet.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else {
                        // No current position available.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else {
                        // No total time available.
                        setTotalTimeText("0:00");
                    }

                    // If it is currently playing, start to periodically
                    // update the position on the controller.
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater, which stops by itself once the service is
                        // no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Initialize the SeekBar
                    seekBar.setProgress(0);
                }

                // Make the controls work.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only moves made by the user seek, and only while this playlist is the
                        // one playing; the time label follows the thumb whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = formatTime(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                // Enable or disable the play/pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }   // if audioService
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }   // seekBar != null
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.action.SAVE",
                null, Audio479579.this, Audio479579_PlaylistManager.class);

        // setLoadedPlaylist must run before startService so the manager finds this playlist when
        // it handles SAVE; onStop and the PLAYLIST_LOADED handler both save this way.
        saveIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479579_playlist.json");
        // The playlist is passed to the service via a PlaylistManager static member.
        Audio479579_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void blinkStatus()
    {
        // Starts the blinker that toggles the current time; stopStatusBlink ends it.
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void stopStatusBlink()
    {
        // Stops the blinker and forces the time visible, because a tick may have left it
        // INVISIBLE; nothing is stopped while currentTimeView is still null.
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        // Shows the modes stored in preferences, which are the values setShuffleMode and
        // setRepeatMode write.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    //
    // View.OnClickListener methods
    //

    @Override
    public void onClick(View view)
    {
        // Dispatches the player bar buttons by view id; a null view is ignored.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play reinstalls our playlist in the service and starts its current track, or index 0
        // when there is no playlist; it does nothing until the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                        null, Audio479579.this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(),
                        null, Audio479579.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(),
                        null, Audio479579.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When this playlist is playing, previous and next go to the service; otherwise they
            // only move our playlist's cursor and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                // Seek to the previous playlist item.
                Intent previousIntent =
                    new Intent(audioService.getPreviousAction(),
                        null, Audio479579.this, audioService.getClass());
                startService(previousIntent);
                return;
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio479579.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Seek to the next playlist item.
                Intent intent =
                    new Intent(audioService.getNextAction(),
                        null, Audio479579.this, audioService.getClass());
                startService(intent);
                return;
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);  // advance to next
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio479579.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; any mode other than sequential is treated as
            // shuffle and switched off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles off, one track, all tracks and back to off, each step with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Single repeat
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    //
    // PlaylistAdapter listener methods
    //

    /**
     * Called when a list item is selected.
     *
     * @param position The position of the item within the list.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        logAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each item has its action code as group id and the track
     * position as item id, which onContextItemSelected decodes: 6 info, 1 to 3 ringtone,
     * notification and alarm, 4 share, 11 to 13 and 19 cache actions, 14 and 16 to 18 playback.
     * Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Set up the context menu.

        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            // A null item still gets a generic header and the other entries, but no info entry.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone, matching the check in
            // setRingtoneFromTrack.
            if ((ringtoneMenuEnabled) && (isPhoneAvailable())) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries, by what the cache holds for the track
            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() is consulted instead. A
                // downloaded item offers delete, a queued or downloading one offers cancel, and
                // anything else offers download-and-play plus download.
                CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
                else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // The playback entries, each where its handler acts: pause and stop on this list's
            // current track only, reset also on a track the cache holds
            boolean isCurrentTrack = (audioService != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Play is offered whenever a service exists, unless this row is the one currently
            // playing.
            if ((audioService != null) && !(isCurrentTrack && audioService.isPlaying())) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentTrack && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset also needs audioService on the cache path, because its handler checks the
            // service before touching the cache.
            if (isCurrentTrack || ((audioService != null) && (audioCacheService != null) &&
                    audioCacheService.containsItem(playlist.getUri(position)))) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    //
    // AndromoActivity methods
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio479579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedLibraryHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and an action is pending, the flow continues to the
        // storage permission step; otherwise the pending action is dropped. The superclass sees
        // the result in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Go ahead and trigger saving ringtone/notification/alarm.
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                // Permission denied.
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the track position as their item id and the action as their
        // group id, as built in onCreateTrackMenu. An id of -1 is passed to the superclass.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            // Not ready to be handled here.
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens track info: the item becomes pendingItem and the progress dialog is shown,
        // and its onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackPosition);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // logEvent marks the download-and-play and play actions for the analytics calls at the
        // end.
        boolean logEvent = false;
        Intent intent = null;

        switch (groupId) {
            case 1:
                // Each sound type goes through write settings, then storage permission. Example:
                // group 2 on row 5 without write access opens the settings screen; on return,
                // onActivityResult calls requestRingtonePermission(2, 5), which either acts
                // directly or requests with code 2, and onRequestPermissionsResult then calls
                // setRingtoneFromTrack(5, TYPE_NOTIFICATION).
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }
                break;

            case 4:
                // Shares describeTrack's text for the row as plain text, falling back to the
                // listening_to string with the app name when that text is empty.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String itemTitle = describeTrack(audioItem);
                            if (itemTitle.length() == 0) {
                                itemTitle = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download then play. A PendingIntent for AudioService's PLAY action carries the track
            // index, playlist id, manager prefix, title and a nested PendingIntent that reloads
            // the playlist file, and it is handed to the cache download as its autoplay intent.
            // Each PendingIntent takes a new IdGenerator request code, because PendingIntents that
            // differ only in extras would otherwise resolve to the same one.
            case 11:
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio479579_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio479579_PlaylistManager.createLoadIntent(this,
                                "Audio479579_playlist.json");
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service gets the call directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            // This path returns before the analytics calls.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Download only, with AUTOPLAY false when falling back to an intent; live streams and
            // items that cannot be cached are skipped without a message.
            case 12:
                // Download the track only.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if ((audioItem != null) && (audioItem.isCacheable() && !audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);   // just cache it
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; without it the download is left alone.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Plays the row by the same path as a tap on it.
            case 14:
            case 15:
                playTrack(trackPosition);
                logEvent = true;
                break;

            // Pause and stop act only on the current row of this playlist in the service, the same
            // condition the menu used; both reset the error count and turn autoresume off before
            // sending the action.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the current row, the service seeks to 0 and the cache progress is zeroed; for
            // other rows only the cache progress is zeroed, which needs the cache service. The
            // rows are redrawn when either of these happened.
            case 18:
                // Reset the playback position of the track.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackPosition), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackPosition), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or, without it, through a DELETE
            // intent.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown group ids go to the superclass.
                return super.onContextItemSelected(item);
        }   // switch groupId

        if (logEvent) {
            logAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the screen in order: title, the inflated music controls stub, button listeners, the
     * RecyclerView, restored dialog and status state, and the autoplay extra. Then comes either a
     * file load, a direct build from resources or, when the manager is already busy, only the
     * flags and the spinner. Volume keys, the content ad, display rotation and icon colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the singleton Local Broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio479579_activity_title);

        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            view.setInflatedId(View.NO_ID);
            View inflatedView = view.inflate();
            if (inflatedView == null) {
                view.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            indicatorImage.setOnClickListener(this);
        }
        indicatorImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            indicatorImage.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTheme.getDefaultColor(this);
        }

        // Restore UI state
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was in
        // progress; it then forces a playlist load with maximum age 0 below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWaiting = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }   // if savedInstanceState
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is made, and the
        // result is left to the broadcasts PlaylistManagerReceiver listens for.
        if (!Audio479579_PlaylistManager.isLoadingOrExpanding(this)) {
            // If this playlist can be expanded, load it from a file.
            // Otherwise build it from the resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio479579_track_types, R.array.Audio479579_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When it is completed, the PlaylistManager will broadcast
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                long maxAgeMilliseconds = ((!this.showingTrackInfo) && (!trackInfoPending)) ? 86400000L : 0L;
                // The age is 86,400,000 ms, one day, except while the info dialog is showing or
                // pending, when it is 0.
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays with the saved modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio479579/playlist_909424_794654_479579";
                expander = expander.fromResources(this,
                        R.array.Audio479579_track_files, R.array.Audio479579_track_titles,
                        R.array.Audio479579_track_descriptions, R.array.Audio479579_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }   // if isLoadingOrExpanding
        else {
            // A fresh start computes the flags; a recreated activity keeps the values restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio479579_track_types, R.array.Audio479579_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio479579_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1 /*toolbarColor*/);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, whose inflated view is kept for
     * onPrepareDialog, and 3 is an indeterminate progress dialog shown while the info is fetched.
     * Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dlg = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            // Closing the info dialog by OK or cancel clears showingTrackInfo, so
                            // onPrepareDialog and the next playlist load stop treating it as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dlg;
            case 3:
                // Create a progress dialog indicating we are getting the current track info.
                ProgressDialog pwdlg = new ProgressDialog(this);
                pwdlg.setMessage(getString(R.string.getting_track_info));
                pwdlg.setIndeterminate(true);
                pwdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels the fetch, clears the pending
                        // fields and removes the dialog, so the next request builds it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pwdlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }   // switch id
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWaiting) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean lastResult = super.onCreateOptionsMenu(inflater, menu, false);
        return lastResult;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad after the superclass handles the delayed load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any pending track info task.
        if (pendingTask != null) {
            // The running fetch is cancelled and its item dropped, and audioService is released as
            // well.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean dealtWith;
        Intent intent;

        // Handles the options menu; any item left with dealtWith false goes on to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position and state, then expands the playlist from
                // resources again.
                savePlaybackState();
                expandPlaylist();
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                dealtWith = true;
                break;
            }

            // The shuffle items change the mode without a toast and still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                dealtWith = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                dealtWith = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise they go to the
                // superclass.
                dealtWith = (playlist != null);
                if (dealtWith) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                dealtWith = (playlist != null);
                if (dealtWith) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                dealtWith = (playlist != null);
                if (dealtWith) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.share:
                // Share prefers the service's now-playing text, plus the URI for a remote current
                // item, whenever a track is loaded; otherwise it describes our playlist's current
                // track, and as a last resort names the app.
                String itemSummary = "";
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            itemSummary = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (itemSummary.length() > 0) {
                            itemSummary += " ";
                        }
                        itemSummary += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    itemSummary = describeTrack(playlist.getCurrentItem());
                }
                if (itemSummary.length() == 0) {
                    itemSummary = getString(R.string.listening_to,
                            AppTheme.getAppName(this, accentColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemSummary);
                startActivity(intent);
                dealtWith = true;
                break;

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dealtWith = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio479579.this, audioService.getClass());
                    startService(stopIntent);
                }
                dealtWith = true;
                break;
            }

            default:
                dealtWith = false;
                break;
        }   // switch itemId

        if (!dealtWith) {
            // If we didn't deal with the menu item,
            // give it to our superclass.
            boolean lastResult = super.onOptionsItemSelected(item);
            return lastResult;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        // Saving here keeps the scroll row and player state current whenever the activity leaves
        // the foreground.
        super.onPause();

        // Save the scroll position so we can restore it when we
        // return to this activity.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Called just before showing a dialog.
     *
     * @param id     The dialog ID.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // showDialog calls this each time a dialog is shown. For id 2, every section is filled or
        // hidden from the trackInfo fields; for id 3, the fetch for pendingItem is started.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are refreshed only while showingTrackInfo is true and the dialog view
            // exists.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title string instead.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream and description) shows its
                // heading, divider and text together, or hides all three.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied in a runnable posted to the scroll view,
                            // so it runs after this method returns and the new text can be laid
                            // out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Chooses how to read info for pendingItem. Live streams fetch stream metadata unless
            // the URI is the last one that failed; assets read tags through an asset file
            // descriptor; other items read tags from the URI. Without a pending item, the progress
            // dialog is removed right away.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewLastBad(audioItem.uri)) {
                        // Get the stream metadata in the background.
                        pendingItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataCallback()
                        {
                            @Override
                            public void onResult(StreamMetadata metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The same stream failed last time, so empty metadata is shown without
                    // fetching.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                // Read the track tags in the background.
                pendingItem = audioItem;
                // Shared by the asset and local tag readers. It clears the pending fields and
                // posts the dialog swap to uiHandler, using the tag title when it is non-empty and
                // the item title otherwise.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    // Without readable tags (info null) the fields are empty.
                                    trackInfoTitle = ((info != null) && (info.title.length() > 0)) ?
                                            info.title : audioItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = (info != null) ? info.artist : "";
                                    trackInfoAlbum = (info != null) ? info.album : "";
                                    trackInfoYear = (info != null) ? info.year : "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String filename = audioItem.uri;
                        String folderName = (playlist != null) ? playlist.folder : null;
                        if ((folderName != null) && (!"".equals(folderName))) {
                            // Asset items in a playlist folder are opened as folder/uri; for
                            // example, folder songs and uri a.mp3 give songs/a.mp3.
                            filename = folderName + "/" + filename;
                        }
                        // openFd throws IOException for a missing or compressed asset, which the
                        // catch below handles by showing the info without tags.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        // Show the track info without tags.
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalMetadataTask task = new LocalMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the progress dialog is removed through the handler and no info
            // is shown.
            if (uiHandler != null) {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }   // if uiHandler
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu that reflects the playlist's current shuffle mode.
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                MenuItem childItem;
                // Checks the submenu entry for the current shuffle mode; any mode other than
                // sequential checks the on entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    childItem = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    childItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        // Check the menu that reflects the playlist's current repeat mode.
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Holds a menu item id, starting at the off entry and chosen from the repeat mode.
                int ordinal = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        ordinal = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        ordinal = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem childItem = submenu.findItem(ordinal);
                if (childItem != null) {
                    childItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        // Request codes are the action codes 1 to 3 sent by requestRingtonePermission; when the
        // permission is granted, the stored track gets the matching sound type, and other codes go
        // to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int position = pendingPermissionTrack;
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int position = pendingPermissionTrack;
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int position = pendingPermissionTrack;
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } // switch requestCode

        // Clear this now.
        pendingPermissionRequest = -1;
        // The pending fields are cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
        // a SAVED one reloads the file with a one-day maximum age, 1000 * 60 * 60 * 24 =
        // 86,400,000 ms; other statuses do nothing. Ads are refreshed in this case too.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio479579_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // When it is completed, the PlaylistManager will broadcast
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                long maxAgeMilliseconds = (1000 * 60 * 60 * 24);
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // State is written under the same keys that onCreate reads, so a key renamed in one place
        // must be renamed in the other.
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live scroll view only while the dialog is showing;
        // otherwise no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWaiting);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current item text, e.g. track title.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on each start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player service only if needed.
        if (!playerBound) {
            // Binds with a START intent and player type 0; playerBindRequested prevents a second
            // bind before the connection arrives.
            if (!playerBindRequested) {
                playerBindRequested = true;
                Intent playIntent =
                    new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, Audio479579.this,
                            AudioService.class);
                playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register to receive messages from the AudioService.
        if (audioServiceReceiver == null) {
            // Listens for the audio service's state, text, position, track and error broadcasts;
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio479579.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results of ringtone jobs.
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio479579.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    intentFilter);
            }
        }

        // Register to receive messages from the PlaylistManager.
        if (playlistManagerReceiver == null) {
            // Playlist manager results for load, failed load, save, expand and error.
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio479579.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    intentFilter);
            }
        }

        // Syncs the controls with any service that is already bound; a first bind refreshes them
        // again when it connects.
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it may have been modified from a loaded instance.
        if ((playlistExpandable) && (!Audio479579_PlaylistManager.isSavingOrExpanding(this))) {
            // Saving is skipped while the manager is saving or expanding.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBindRequested) {
            // Unbinds even a bind that has not connected yet, then resets both flags so onStart
            // binds again.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink and the refresh spinner stop, and the cached views are dropped so the next
        // start finds them again.
        stopStatusBlink();

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no swatch: the background is left alone, but the text color is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Overridden with an empty body and no call to the superclass.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlist manager results. A loaded or expanded playlist replaces ours with the saved
     * modes, is synced into the service and shown; a failed load falls back to expanding from
     * resources; a save needs nothing; an error stops the spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean wasPlaying;

            if ("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the old one, in which case the new instance is
                // installed in the service below.
                wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio479579_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set up the playlist with the saved (or default) setting.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Updating the adapter will make it sync up to our playlist.
                    refreshPlaylistView();
                    updateModeIcons();

                    // The loaded playlist is saved straight back through the manager's static
                    // slot.
                    savePlaylist();

                    if (wasPlaying) {
                        // Save the current playlist in the service so we can
                        // restore it later without loading it.
                        audioService.setPlaylist(playlist);
                        // This replaces the service's playlist even when syncServicePlaylist
                        // returned without installing it.
                        audioService.errorCount = 0;
                    }

                    shouldRefreshControls();
                    refreshControls();
                    isSeekLoggingEnabled();
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        blinkStatus();
                    }
                    isDebugEnabled();
                }
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from the resources instead.
                expandPlaylist();
            }
            else if ("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that nothing is saved here, because the expand
                // request already asked the manager to save; the spinner stops whether or not a
                // playlist came back.
                wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio479579_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set up the playlist with the saved (or default) setting.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Updating the adapter will make it sync up to our playlist.
                    refreshPlaylistView();
                    updateModeIcons();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    isDebugEnabled();
                }

                stopRefreshAnimation();
            }   // handle EXPANDED
            else if ("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }   // handle SAVED
            else if ("com.drasaren.Media.aghani.zaman.Audio479579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCodeName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if (errorCodeName != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING needs action, which
                    // is stopping the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorCodeName);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:   // Error refreshing playlist
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }   // switch errorStatus
                }   // if errorCode
            }   // handle ERROR
        }   // onReceive()
    }   // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isDebugEnabled();
        }
    }

    /**
     * Mirrors the audio service in the controls, ignoring every broadcast unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);

                // valueOf turns the state name back into the enum, and the rows are redrawn after
                // each state change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the pause button and the service's text, and zeroes the seek bar
                // and time before playback begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopStatusBlink();
                    // Clear the seek bar too.
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the seek bar and shows play; a title other than no_track is
                // blanked.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing goes through refreshControls, which also restarts the one-second
                // updater.
                case Playing:
                    shouldRefreshControls();
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopStatusBlink();
                    break;
                // Paused shows play and blinks the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    blinkStatus();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }   // if STATE_CHANGED
            else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time when the bar exists.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = formatTime(seekPosition);
                    setCurrentTimeText(timeString);
                    return;
                }
                isSeekLoggingEnabled();
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateTitle();
                String trackTitle =
                    intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, real text becomes an
                // empty title unless no_track is already showing: with statusText Song and the
                // state Stopped, a new text X shows as blank.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
                // Display the error message.
                String statusString =
                    intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                if (statusString != null) {
                    // Errors are shown in the title line in place of the track.
                    setTrackTitle(statusString);
                }
            }

        }
    }

    // Runs a fresh CacheSyncTask once both the playlist and the cache service are there.
    private void startCacheSync()
    {
        // Needs both the playlist and the cache service, so it is called from refreshPlaylistView
        // and from the cache connection, and the later of the two does the work; any earlier sync
        // is cancelled first.
        if ((playlist != null) && (audioCacheService != null)) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * In doInBackground it reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback, and afterwards redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio479579 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Make sure the cached items' state matches whether their files exist.
                boolean checkFiles = NetworkPolicy.isStorageAvailable();
                // checkFiles says whether storage can be examined; when it is false, every
                // downloaded entry is treated as missing. cachePermitted gates restarting queued
                // downloads.
                boolean cachePermitted = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, playingThisTrack is computed against
                    // AudioItem.empty(), and playingThisPlaylist being false already keeps every
                    // row out of the playback updates.
                    AudioItem playingItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each item, so a cancelled sync stops between
                    // items.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String trackPath = audioItem.uri;
                        boolean playingThisTrack = audioItem.isSameAs(playingItem);
                        if (activity.audioCacheService.containsItem(trackPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                            if (cacheItem.downloaded) {
                                // A downloaded flag whose file is missing, or cannot be checked,
                                // is cleared. For example, with storage unavailable and the flag
                                // set, setDownloaded(false) runs and the row is redrawn
                                // afterwards.
                                if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    // File was not found, so clear the flag.
                                    activity.audioCacheService.setDownloaded(trackPath, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in state DOWNLOADED without the flag gets the flag when
                                // its file exists; otherwise its state falls back to NONE.
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackPath, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading again when downloads are allowed.
                            if (cachePermitted && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    ((!playingThisPlaylist) || (!playingThisTrack))) {
                                // If not playing this playlist/track, mark it as stopped
                                activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Update the state of the actively playing track.
                        if ((playingThisPlaylist) && (playingThisTrack)) {
                            // The row being played gets STREAMING or PLAYING while playing, and
                            // PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }   // for list item
                }
                else {
                    // Without the audio service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled, by the same rules as above.
                    int size = playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String trackPath = audioItem.uri;
                        if (activity.audioCacheService.containsItem(trackPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackPath);
                            if (cacheItem.downloaded) {
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(trackPath, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackPath, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }   // for list item
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }   // doInBackground

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // A cancelled sync never redraws; otherwise the list is redrawn only when an entry
            // changed.
            if ((!isCancelled()) && (updated) && (activity.recyclerView != null)) {
                // Redraw so the cached items will display.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }   // CacheSyncTask
}   // Audio479579
