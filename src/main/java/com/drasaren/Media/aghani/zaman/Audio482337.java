/*
 * An activity that lists one playlist of bundled or downloadable tracks and plays them through a
 * bound AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. onStart
 * binds the audio service and the cache service and registers three local broadcast receivers, and
 * onStop undoes all of it. The playlist arrives from the playlist manager service through static
 * handover and PLAYLIST_* broadcasts, or is built from resources. A background CacheSyncTask
 * reconciles each track's cache entry with the files on disk and with the player. Per-track
 * context menus lead to ringtone setting through a two-step permission flow, sharing, downloads
 * and a track-info dialog that is filled by a metadata task started in onPrepareDialog.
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

public class Audio482337 extends AndromoActivity 
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. 3 is
     * the indeterminate progress dialog shown while track info is fetched, and 2 is the dialog
     * that shows the result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. They hold the item
     * whose info is still being fetched (a Parcelable), whether the info dialog is open, and the
     * last stream URI that returned no metadata.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to carry on with the ringtone flow.
     */
    static final int SET_RINGTONE_REQUEST = 50;

    /**
     * Bundle keys for the text of each track-info row, so a recreated activity can fill the same
     * dialog again.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Bundle keys for the description's scroll offset, the refresh menu state, whether the
     * playlist is expandable, whether a spinner waits for the menu, and the title text.
     */
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys in the getPrefs file that hold the repeat and shuffle modes as enum name() strings.
     * They are read with valueOf, so a stored name must still be a constant of its enum.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys in the getPreferences file, which is private to this activity class. savePlaylistState
     * writes all three; this class reads back only listIndex, in refreshAdapter.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several places compare
     * it with the no_track string to tell a real title from the empty state. The bundle saves it
     * too.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Binding is
     * asynchronous, so almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBindRequested is set as soon as onStart calls bindService, and cacheBound only once the
     * connection arrives. onStop unbinds when either is set, so a bind still pending is released
     * as well.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation. startCacheSync cancels it before it starts a new one, and
     * onStop cancels it and clears the field.
     */
    private CacheSyncTask loadTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by onTrackInfo or showTrackInfo and read by
     * onPrepareDialog. A null or empty field hides its whole row. The values go into the bundle so
     * the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it before it shows the progress
     * dialog, and it is cleared when the fetch finishes, fails or is cancelled. A non-null value
     * is saved so onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The metadata task now running. The progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back missing or empty. isNewHtml compares
     * against it so that the same stream is not fetched again. Only one URI is remembered at a
     * time.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place. It decides whether onRestart reloads the playlist and whether onStop saves it, and it
     * survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu checks it and starts the spinner once it has the refresh item.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance when both are the same playlist, and after that, changes such as setCurrentIndex
     * act on the object the service plays.
     */
    private Playlist playlist;
    private AudioCacheManager pendingStatus;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int defaultColor = -1; // so we only fetch it once
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track index, with
     * -1 meaning none. They carry the request through the permission dialogs, the settings screen
     * and the permission callback, and are reset to -1 once the flow ends either way.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the control icons and labels. applyThemeColors recomputes both, deriving
     * inactiveColor from activeColor, and both start as the same translucent white.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested stops onStart and playTrack from binding twice, and serviceBound turns true
     * when the connection arrives. onStop unbinds and resets both when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Do we allow the user to set this as the ringtone from the
    // context menu?
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick so the current-time label alternates between shown and hidden.
     */
    private boolean textBlinkOn = false;
    /**
     * Built during construction on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when there is none. onServiceConnected
     * or refreshAdapter uses it up, whichever first finds both the service and the playlist ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binds. It adopts the service, refreshes the controls, makes the
     * shown playlist and the service's playlist agree, and then starts any autoplay that was
     * waiting for the bind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @SuppressWarnings("rawtypes")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service reached through the binder's serviceReference. The result is checked for
            // null before each use below.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times and title from the service's state. If the service is
            // paused on this playlist, the current time starts blinking as it would after a Paused
            // broadcast.
            updateNowPlayingUi();
            if( audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startBlink();
            }

            // A non-empty service playlist that is this same playlist replaces ours, so both share
            // one object and one current index. A non-empty service playlist from elsewhere is
            // left alone. Only a missing or empty one receives ours.
            if( playlist != null && audioService != null )
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if( svcPlaylist != null && svcPlaylist.size() != 0 )
                {
                    if( playlist.isSamePlaylist(svcPlaylist) )
                    {
                        playlist = svcPlaylist;
                        // Every handover of a playlist in this class also resets errorCount and
                        // turns auto-resume off.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Start a track that was requested before the service was bound
                if( autoPlayTrack >= 0 )
                {
                    // A requested index takes priority over the plain autoplay of track 0. Both
                    // are cleared here so that refreshAdapter will not start playback a second
                    // time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending )
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons read their state from preferences, so they come out right even when
            // the playlist has not arrived yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It selects the shared cache file, passes this screen's
     * own cache file name to mergeAndDelete, and starts reconciliation. startCacheSync runs only
     * once the playlist also exists, so whichever of the two arrives last starts the sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @SuppressWarnings("rawtypes")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio482337_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache connection also drops pendingStatus.
            pendingStatus = null;
        }
    };

    // blinking track status
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // The first tick hides the label, because textBlinkOn starts false. resetBlink stops
            // the timer and makes the label visible again, and the label is only touched once
            // setCurrentTime has found it.
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility(
                        (textBlinkOn ? View.VISIBLE : View.INVISIBLE));
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while audio plays. It copies the position into the seek bar
     * and the current-time label, then posts itself again, and stops rescheduling as soon as
     * isPlaying() is false. updateNowPlayingUi starts the loop.
     */
    private Runnable seekRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // After onDestroy sets the service to null, the loop ends here without posting again.
            if( audioService == null )
            {
                return;
            }
            if( seekBar != null )
            {
                int pos = audioService.getPosition();
                // A position of -1 means unknown and shows as 0:00.
                if( pos != -1 )
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if( audioService.isPlaying() )
                {
                    // The next tick is posted on the seek bar view itself and runs one second
                    // later on the UI thread.
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Reacts only to user drags. Changes made in code with setProgress arrive with fromUser false
     * and are ignored.
     */
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            // The service seeks only while it is on this playlist, so a drag cannot move another
            // list's track. The label still follows the thumb either way.
            if( fromUser && audioService != null )
            {
                if( isPlayingCurrentPlaylist() )
                {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
        }
    };
    
    /**
     * Builds the share text for one item. A title gets its album, artist and year in brackets,
     * joined by ", " in that order with empty ones skipped, and a remote item has its URI added
     * after a space. With no title the URI alone is used, and a null item gives an empty name. The
     * name is then put into the listening_to string.
     */
    private String trackDescription(AudioItem item)
    {
        String trackName = "";
        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if( haveAlbum || haveArtist || haveYear )
                {
                    // Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann,
                    // 1999)". With only a year it gives "Song (1999)". With none of the three, the
                    // title stays bare and no brackets are added.
                    String aa = title + " (";
                    if( haveAlbum )
                    {
                        aa += album;
                        if( haveArtist )
                        {
                            aa += ", " + artist;
                        }
                        if( haveYear )
                        {
                            aa += ", " + year;
                        }
                    }
                    else
                    {
                        if( haveArtist )
                        {
                            aa += artist;
                            if( haveYear )
                            {
                                aa += ", " + year;
                            }
                        }
                        else
                        {
                            if( haveYear )
                            {
                                aa += year;
                            }
                        }
                    }
                    aa += ")";
                    title = aa;
                }

                // Only remote items have their URI appended. Local and bundled items share just
                // the bracketed title.
                String url = "";
                if( item.isRemote() )
                {
                    if( title.length() > 0 )
                    {
                        title += " ";
                    }
                    url = item.uri;
                }

                trackName = title + url;
            }
            else
            {
                // With no title the URI is used as it is, even for remote items, and it is not
                // appended a second time.
                String name = item.uri;
                if( name != null && name.length() > 0 )
                {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }
    
    /**
     * Second step of the ringtone flow, after the write-settings grant. If storage write
     * permission is already granted, type 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM and setRingtone runs at once. Otherwise the permission is requested, through a
     * rationale dialog when the platform asks for one, with type as the request code so that
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestRingtoneSetPermission(int type, int track)
    {
        // Stored first, because the dialog listeners and onRequestPermissionsResult run after this
        // method has returned and read these fields.
        permissionRequestType = type;
        permissionTrackIndex = track;
        int permStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permStatus != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) 
                            {
                                switch(whichButton)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored action type, 1 to 3, which
                                    // matches the cases in onRequestPermissionsResult. A negative
                                    // answer or cancel drops the pending request.
                                    ActivityCompat.requestPermissions(
                                            Audio482337.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestType);
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestType = -1;
                                    permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else // permission has been granted
        {
            // A type outside 1 to 3 sets nothing, but still clears the pending request.
            switch (type)
            {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request for this screen's saved JSON playlist to the playlist manager service,
     * along with an age limit in milliseconds. onCreate passes one day or 0, and onRestart passes
     * one day. PlaylistManagerReceiver listens for the loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.action.LOAD",
                null, this, Audio482337_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME",
                "Audio482337_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Callback given to the metadata tasks that onPrepareDialog starts. Stream metadata goes
     * through showTrackInfo, and file tags through onTrackInfo. It keeps the activity and the item
     * it was made for, so the result is matched to the right track.
     */
    private class GetTrackInfoListener implements MetadataCallback, TrackInfoListener
    {
        Audio482337 me = null;
        AudioItem item = null;
        
        GetTrackInfoListener(Audio482337 act, AudioItem item)
        {
            super();
            this.me = act;
            this.item = item;
        }
        
        /**
         * showTrackInfo does its dialog work in a runnable posted to the activity's handler.
         */
        public void onResult(StreamMetadata result)
        {
            me.showTrackInfo(item, result);
        }

        /**
         * A bundled or local file gives its tags, not a stream status: they fill the artist,
         * album and year rows, blank when the file could not be read.
         */
        public void onTrackInfo(TrackInfo info)
        {
            // Clearing the task and the item marks the fetch as finished, so the progress dialog's
            // cancel listener and onSaveInstanceState no longer treat it as running.
            me.trackInfoTask = null;
            me.pendingItem = null;
            me.removeDialog(GET_TRACK_INFO_DIALOG);
            me.trackInfoTitle = item.title;
            me.trackInfoArtist = info != null ? info.artist : "";
            me.trackInfoAlbum = info != null ? info.album : "";
            me.trackInfoYear = info != null ? info.year : "";
            me.trackInfoShoutcast = "";
            me.trackInfoDescription = item.description;
            me.trackInfoScrollY = 0;
            // With showingTrackInfo true, onPrepareDialog fills the rows, and onSaveInstanceState
            // keeps the dialog's data across recreation.
            me.showingTrackInfo = true;
            me.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Fills the dialog for a live stream, or for any item shown without tags, and swaps the
     * progress dialog for the info dialog. Artist, album and year are always blanked here, and the
     * description comes from the item. All of the work is done in a runnable posted to the
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        trackInfoTask = null;
        pendingItem = null;

        if( handler != null )
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcastText = "";
                    // The comparison is by reference, so only the exact instance returned by
                    // StreamMetadata.empty() takes the plain-title branch.
                    if( result != null && result != StreamMetadata.empty() )
                    {
                        // With metadata, the song playing now is added under the item title after
                        // a blank line. For example, title "Radio" and song "Tune" give "Radio",
                        // an empty line, then "Tune". An empty song title leaves the item title
                        // alone.
                        String newline = System.getProperty("line.separator");
                        String text = result.getSongTitle();
                        trackInfoTitle = (text.length() > 0
                                ? item.title + newline + newline + text : item.title);

                        shoutcastText =
                            getString(result.status != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners,
                                      result.currentListeners,
                                      result.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners,
                                      result.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners,
                                      result.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate,
                                      result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream with no metadata is remembered, so the next info request for
                    // the same URI skips the fetch and shows the plain title at once.
                    if( (result == null || result == StreamMetadata.empty()) && item.type.isLiveStream() )
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the last one that returned no metadata. Only one URI is
     * kept, so asking for a different stream and then coming back fetches the first one again.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Class names of possible parent screens, read from the activity_000_classes string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Uses the static checker shared by every instance of this activity, with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio482337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    // Runs a fresh CacheSyncTask once both the playlist and the cache service are there
    private void startCacheSync()
    {
        // Both the playlist and the cache service are needed. An older run is cancelled first: its
        // loop checks isCancelled() on each item, and a cancelled AsyncTask skips onPostExecute,
        // so it cannot redraw the list with stale results.
        if( playlist != null && cacheService != null )
        {
            if( loadTask != null )
            {
                loadTask.cancel(true);
            }
            loadTask = new CacheSyncTask();
            // The activity is set before execute(), so doInBackground can read it from the worker
            // thread.
            loadTask.activity = this;
            loadTask.execute();
        }
    }

    /**
     * Walks the playlist on a worker thread and compares each track's cache entry with the files
     * on disk and with the player's state, writing corrections through cacheService. It returns
     * whether anything changed, so onPostExecute can redraw the list once instead of once per
     * item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio482337 activity;
        
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Go through all the tracks in the playlist and bring the cache
            // status of each item in line with the files that actually exist
            // and with what the audio service is doing.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            
            if( currentPlaylist != null && activity.cacheService != null )
            {
                // Storage and download policy are read once for each run. When storage is
                // unavailable, every downloaded entry counts as missing and is reset.
                boolean isCacheAllowed = NetworkPolicy.isStorageAvailable();
                boolean isQueueAllowed = NetworkPolicy.canDownload();
                
                if( activity.audioService != null )
                {
                    // isPlaying here means only that the service's playlist is this one. For
                    // another playlist the current item is AudioItem.empty(), and isSameAs against
                    // it decides isPlayingItem.
                    boolean isPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isPlaying
                                             ? activity.audioService.getCurrentItem()
                                             : AudioItem.empty());

                    int n = currentPlaylist.size();
                    
                    for (int ii = 0; ii < n && ! isCancelled(); ++ii)
                    {
                        AudioItem item = currentPlaylist.getItem(ii);
                        if( item == null )
                        {
                            continue;
                        }
                        
                        String url = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        if( activity.cacheService.containsItem(url) )
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A flag set without its file is cleared. A DOWNLOADED state without
                            // the flag gets the flag if the file exists, and otherwise goes back
                            // to NONE. The second case counts as a change either way.
                            if( cacheItem.downloaded )
                            {
                                boolean haveIt = isCacheAllowed && isCachedFile(activity, cacheItem.fileName);
                                if( !haveIt )
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                boolean haveIt = isCacheAllowed && isCachedFile(activity, cacheItem.fileName);
                                if( haveIt )
                                {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    // No longer in cache: say it isn't cached
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                                
                            // state is read from the CacheItem fetched before the updates above. A
                            // queued item starts downloading when policy allows. PLAYING or
                            // STREAMING on any track other than the service's current one on this
                            // list becomes STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if( isQueueAllowed && state == CacheItem.CacheState.QUEUED )
                            {
                                // Live streams and items that cannot be cached stay queued rather
                                // than start a download.
                                if( item.isCacheable() && ! item.type.isLiveStream() )
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                     (!isPlaying || ! isPlayingItem) )
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        
                        // For the track the service is on, the entry follows the player: STREAMING
                        // or PLAYING while it sounds, depending on isStreaming(), and PAUSED while
                        // paused. Any other player state leaves the entry alone and moves to the
                        // next item.
                        if( isPlaying && isPlayingItem )
                        {
                            CacheItem.CacheState newState;
                            if( activity.audioService.isPlaying() )
                            {
                                if( activity.audioService.isStreaming() )
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if( activity.audioService.isPaused() )
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            activity.cacheService.setStatus(url, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service only file presence is reconciled. Playback states
                    // are left as they are, because there is no player to compare them with.
                    int n = currentPlaylist.size();
                    for (int ii = 0; ii < n && ! isCancelled(); ++ii)
                    {
                        AudioItem item = currentPlaylist.getItem(ii);
                        if( item == null )
                        {
                            continue;
                        }
                        
                        String url = item.uri;

                        if( activity.cacheService.containsItem(url) )
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if( cacheItem.downloaded )
                            {
                                boolean haveIt = isCacheAllowed && isCachedFile(activity, cacheItem.fileName);
                                if( haveIt )
                                {
                                    // The entry agrees with the disk, so nothing is written and
                                    // changed keeps its old value.
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                {
                                    continue;
                                }
                                boolean haveIt = isCacheAllowed && isCachedFile(activity, cacheItem.fileName);
                                if( haveIt )
                                {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    // No longer in cache: say it isn't cached
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the two updates above, because both cases
                            // with nothing to change continue first.
                            changed = true;
                        }
                    }
                }
            }
            else if( currentPlaylist != null )
            {
                AudioCacheService service = activity.cacheService;
            }
            
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread. A cancelled task and an unchanged playlist both skip the
            // redraw.
            Boolean changed = (Boolean)result;
            if( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event": the type string in lower case followed by "_event".
     */
    private static String getEventName()
    {
        String type = "Audio";
        return type.toLowerCase() + "_" + "event";
    }
    
    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen. A null or empty
     * message shows nothing.
     */
    private void showToast(String msg)
    {
        if( msg != null && msg.length() > 0 )
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * A named preferences file that holds the shuffle and repeat modes. Unlike getPreferences,
     * whose file is tied to this activity class, any screen that opens the same name shares it.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row together with the playlist's player state and current
     * index. It runs in onPause and before a refresh, so that refreshAdapter can scroll back to
     * the same row. commit() writes synchronously on the calling thread.
     */
    private void savePlaylistState()
    {
        if( layoutManager != null )
        {
            // -1 comes back when no row is fully visible, for example with an empty list or a row
            // taller than the screen, and it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 )
            {
                listIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if( playlist != null )
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The stored preference wins. A missing key yields SEQUENTIAL through the default, so the
     * playlist and service fallbacks are reached only if getPrefs returns null. A stored name that
     * is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        
        if( prefs != null )
        {
             String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
             mode = Playlist.ShuffleMode.valueOf(name);
        }
        // Fallback order: this playlist's mode, then the service's, then SEQUENTIAL.
        if( mode == null )
        {
            if( playlist != null )
            {
                return playlist.shuffleMode;
            }
            if( audioService != null )
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same rule as getShuffleMode. A missing key gives OFF, the fallbacks are reached only without
     * preferences, and an unknown stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        
        if( prefs != null )
        {
             String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
             mode = Playlist.RepeatMode.valueOf(name);
        }
        if( mode == null )
        {
            if( playlist != null )
            {
                return playlist.repeatMode;
            }
            if( audioService != null )
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Sets the mode on the shown playlist and on the service's. Choosing SHUFFLE reorders both,
     * except that the service's list is not shuffled a second time when it matches ours. It then
     * repaints the icon, stores the name in preferences and shows msg as a toast when it is
     * non-empty. Menu choices pass null and show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if( playlist != null )
        {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        
        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if( svcPlaylist != null )
        {
            svcPlaylist.shuffleMode = mode;
            // When the two lists match, the shuffle above already covers both, so the service's
            // list is not reordered again.
            if( mode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null ? svcPlaylist.matches(playlist) : false) )
            {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if( msg != null && msg.length() > 0 )
        {
            showToast(msg);
        }
    }
    
    /**
     * SEQUENTIAL uses the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
     * icon with the active tint. Any other mode sets the inactive icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuf = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if( shuf != null )
        {
            int color = activeColor;
            
            switch(mode)
            {
            case SEQUENTIAL:
                shuf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                break;
            default:
                shuf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuf.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuf.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, and ONE_TRACK shows the repeat-one icon.
     * After the switch, the shared setColorFilter applies the active tint to every case except
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repItem = (ImageView)findViewById(R.id.indicator_repeat);
        if( repItem != null )
        {
            int color = activeColor;
            
            switch (mode)
            {
                case OFF:
                    repItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repItem.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repItem.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repItem.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by changing
     * its playlist object. The mode is then stored in preferences and shown on the icon, and msg
     * appears as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if( audioService != null )
        {
            audioService.setRepeatMode(mode);
        }
        if( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        
        if( msg != null && msg.length() > 0 )
        {
            showToast(msg);
        }
    }

    /**
     * Repaints both mode icons from the stored modes. onServiceConnected, the playlist receiver
     * and onToolbarSwatchReady call it after anything that may have changed the modes or the
     * tints.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * A cache entry counts as present only when the service turns its file name into a path that
     * exists on disk. A missing service, a null name or an empty name all count as absent. It is
     * static, so the background task passes the activity in.
     */
    private static boolean isCachedFile(Audio482337 activity, String path)
    {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * -1 means the active colour is taken from the foreground of the toolbar theme. If no theme
     * resolves, activeColor keeps its previous value, which is translucent white at first. Play,
     * pause, previous, next, the title and both time labels get the active colour, and shuffle and
     * repeat get the inactive one until updateModeIndicators repaints them by mode.
     */
    private void applyThemeColors(int color)
    {
        if( color == -1 )
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if( themeId != 0 )
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's derived
        // inactive shade when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if( themeId != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if( play != null )
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if( pause != null )
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if( trackTitle != null )
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if( timeCurrent != null )
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if( prev != null )
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if( next != null )
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if( shuffle != null )
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeat != null )
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if( timeTotal != null )
        {
            timeTotal.setTextColor(activeColor);
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if( "com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if( "com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action) )
            {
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
    
    /**
     * Follows the playlist manager. A loaded or expanded list replaces the shown playlist, and a
     * list that did not load falls back to expanding from resources. Only an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if( "com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Hand the loaded playlist to the service only if the service
                // isn't already playing a different playlist.
                boolean mustPlay = true;
                // mustPlay ends up true only when the service exists and holds either no playlist
                // or this same playlist. It is worked out against the old playlist, before the new
                // one replaces it.
                if( audioService == null ||
                    (audioService.getPlaylist() != null
                                        && !audioService.getPlaylist().isSamePlaylist(playlist)) )
                {
                    mustPlay = false;
                }
                
                // The modes are read before the swap, so the user's stored choices override
                // whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through the manager's static slot rather than
                // inside the broadcast intent.
                Playlist lastPlaylist = Audio482337_PlaylistManager.getLastPlaylist();
                if( lastPlaylist != null )
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    merge(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    // Sends the playlist, after merge has set its index and player state, back to
                    // the manager and asks it to save the same JSON file.
                    savePlaylist();

                    // mustPlay already implies a non-null service, so no further check is needed
                    // here.
                    if( mustPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateNowPlayingUi();
                    
                    if( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startBlink();
                    }
                }
            }
            else if( "com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No saved playlist came back, so the playlist is built again from the track
                // resources. The result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if( "com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same handover as the loaded case, with two differences: expandPlaylist already
                // asked the manager to save after expanding, so there is no save here, and the
                // refresh spinner is stopped instead of refreshing the now-playing controls.
                boolean mustPlay = true;
                if( audioService == null ||
                    (audioService.getPlaylist() != null
                                    && !audioService.getPlaylist().isSamePlaylist(playlist)) )
                {
                    mustPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio482337_PlaylistManager.getLastPlaylist();
                if( lastPlaylist != null )
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    merge(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    if( mustPlay )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if( "com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if( "com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String result = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if( result != null )
                {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has any effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch( status )
                    {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible. It does nothing until setCurrentTime has
     * found the label.
     */
    private void resetBlink()
    {
        if( blinkTimer != null )
        {
            if( currentTimeView != null )
            {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink()
    {
        if( blinkTimer != null )
        {
            blinkTimer.start();
        }
    }

    /**
     * Finds the seek bar if onStop or updateNowPlayingUi has not set it, then sets the seek bar
     * and the label back to zero.
     */
    private void resetSeekBar()
    {
        if( seekBar == null )
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if( seekBar != null )
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Turns the service's broadcasts into changes on the controls and the list. Every broadcast is
     * ignored unless the service is on this playlist, so playback started from another screen does
     * not show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If service active on another playlist, don't do anything.
            if( !isPlayingCurrentPlaylist() )
            {
                return;
            }
            
            // The extra is read for the STATE_CHANGED case. valueOf throws if STATE is missing or
            // is not a PlaybackState name.
            if( "com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action) )
            {
                String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state)
                {
                // Preparing shows the pause button before any audio and sets the position back to
                // zero, so the previous track's time does not linger.
                case Preparing:
                    if( audioService != null )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if( seekBar != null )
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped clears the title unless it is unset or already reads no_track, so a
                // status or error message stays on screen.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitle("");
                    }
                    break;
                // Playing reloads the duration, position and title, and updateNowPlayingUi starts
                // the once-a-second polling again.
                case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                
                // Every state change redraws the rows, so each row reflects the track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action) )
            {
                if( seekBar != null )
                {
                    int position = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if( "com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // Empty text becomes no_track. While the service is stopped, text that arrives is
                // blanked unless the title is unset or reads no_track, in which case it is shown.
                String anActionDetail = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                if( anActionDetail == null || anActionDetail.length() == 0 )
                {
                    anActionDetail = getString(R.string.no_track);
                }
                else if( audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    // Stream metadata keeps arriving after the stream was stopped;
                    // don't let it replace the status.
                    if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                    {
                        anActionDetail = "";
                    }
                }
                setTrackTitle(anActionDetail);
            }
            else if( "com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if( "com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action) )
            {
                String status = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                if( status != null )
                {
                    setTrackTitle(status);
                }
            }
        }
    }
    
    // Playlist item actions
    
    @Override
    public void onItemClick(int idx)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if( idx < 0 )
        {
            return;
        }
        playTrack(idx);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info, 11 to 13 and 19 the cache's, 14 to 18 playback) and the item id carries the track index. onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int idx)
    {
        // An invalid index or a missing playlist leaves the menu without entries. The track-info
        // entry appears only when the item itself exists.
        if( playlist != null && playlist.isValidIndex(idx) )
        {
            AudioItem item = playlist.getItem(idx);
            if( item != null )
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio. hasPhoneRadio counts a device with no
            // TelephonyManager as having one.
            if( ringtoneAllowed && hasPhoneRadio() )
            {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if( notificationAllowed )
            {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmAllowed )
            {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if( shareAllowed )
            {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }

            // The cache entries, by what the cache holds for the track
            if( item != null && item.isCacheable() && !item.type.isLiveStream() )
            {
                // Without the cache service, CacheItem.empty() decides. A downloaded item offers
                // delete, a queued or downloading one offers cancel, and anything else offers
                // download-and-play and download.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if( cacheItem.downloaded )
                {
                    menu.add(19, idx, 0, R.string.audio_context_menu_delete_download);
                }
                else if( cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING )
                {
                    menu.add(13, idx, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, idx, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, idx, 0, R.string.audio_context_menu_download);
                }
            }

            // The playback entries, each where its handler acts: pause and stop on this list's
            // current track only, reset also on a track the cache holds
            boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
            // Play is offered whenever the service exists, except for the track it is already
            // sounding on this list. Pause is offered only for that track, and stop for it while
            // it plays or is paused.
            if( audioService != null && !(playing && audioService.isPlaying()) )
            {
                menu.add(14, idx, 0, R.string.audio_context_menu_play);
            }
            if( playing && audioService.isPlaying() )
            {
                menu.add(16, idx, 0, R.string.audio_context_menu_pause);
            }
            if( playing && (audioService.isPlaying() || audioService.isPaused()) )
            {
                menu.add(17, idx, 0, R.string.audio_context_menu_stop);
            }
            // Reset is also offered for any track that has a cache entry, provided both services
            // are bound.
            if( playing || (audioService != null && cacheService != null && cacheService.containsItem(playlist.getUri(idx))) )
            {
                menu.add(18, idx, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * Final step of the ringtone flow. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused for every type, and TYPE_RINGTONE is refused without a phone
     * radio. The item, the playlist folder and the type go to SetRingtoneService, which does the
     * actual work.
     */
    private void setRingtone(int idx, int type)
    {
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            if( playlist != null )
            {
                AudioItem useItem = (playlist.isValidIndex(idx) ? playlist.getItem(idx) : null);
                if( useItem != null )
                {
                    if( useItem.type.isLiveStream() )
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if( !hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", useItem);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeId;

        switch( type )
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index. -1 marks an item not built by onCreateTrackMenu, so it
        // goes to super.
        int idx = menuItem.getItemId();
        if( idx == -1 )
        {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 3 start the ringtone flow. Without the write-settings grant, which exists
        // only from API 23, the settings screen comes first. Storage permission is then handled
        // inside requestRingtoneSetPermission. An action that is not allowed does nothing but
        // still counts as handled.
        int menuId = menuItem.getGroupId();
        switch( menuId )
        {
        case 1:
            if( ringtoneAllowed )
            {
                if( canWriteSettings() )
                {
                    requestRingtoneSetPermission(1, idx);
                }
                else
                {
                    requestWriteSettingsPermission(1, idx);
                }
            }
            break;
            
        case 2:
            if( notificationAllowed )
            {
                if( canWriteSettings() )
                {
                    requestRingtoneSetPermission(2, idx);
                }
                else
                {
                    requestWriteSettingsPermission(2, idx);
                }
            }
            break;
            
        case 3:
            if( alarmAllowed )
            {
                if( canWriteSettings() )
                {
                    requestRingtoneSetPermission(3, idx);
                }
                else
                {
                    requestWriteSettingsPermission(3, idx);
                }
            }
            break;

        // Shares the track's description as plain text with ACTION_SEND. An empty description
        // falls back to listening_to with the app name. A missing item or playlist shows an error
        // toast instead.
        case 4:
            if( shareAllowed )
            {
                Intent intent = null;
                int stringId = 0;

                if( playlist != null )
                {
                    AudioItem useItem = playlist.getItem(idx);
                    if( useItem != null )
                    {
                        String trackName = trackDescription(useItem);
                        
                        if( trackName.length() == 0 )
                        {
                            trackName = getString(R.string.listening_to, AppTheme.getAppName(this, defaultColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackName);
                    }
                    else
                    {
                        stringId = R.string.error_could_not_get_selected_item;
                    }
                }
                else
                {
                    stringId = R.string.error_no_playlist;
                }
                
                if( intent != null )
                {
                    startActivity(intent);
                }
                else if( stringId != 0 )
                {
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            }
            break;
            
        case 6:
            if( playlist != null )
            {
                AudioItem item = playlist.getItem(idx);
                if( item != null )
                {
                    item.type.isLiveStream();
                    // The track info is fetched when the progress dialog is prepared.
                    pendingItem = item;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            break;
            
        case 11:
            // Cache this track and then play it.
            if( playlist != null )
            {
                AudioItem item = playlist.getItem(idx);

                if( item != null && item.isCacheable() && !item.type.isLiveStream() )
                {
                    // Builds two PendingIntents. One sends PLAY for this index and playlist id to
                    // AudioService. The other wraps a load request for the saved playlist and is
                    // carried inside the first. Each gets a fresh IdGenerator request code: with
                    // flags 0, a PendingIntent that matches an earlier one by request code, action
                    // and component would reuse the old one's extras.
                    int requestCode = IdGenerator.next();

                    Playlist trackPlaylist = playlist;
                    String title = item.title;
                    Intent intent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                    if( trackPlaylist != null )
                    {
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", trackPlaylist.id);
                    }
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio482337_PlaylistManager.getActionPrefix());
                    if( title != null && !title.isEmpty() )
                    {
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
                    }
                    int flags = 0;
                    Intent loadIntent = Audio482337_PlaylistManager.createLoadIntent(this, "Audio482337_playlist.json");
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags));
                    PendingIntent msgIntent =
                            PendingIntent.getService(this, requestCode, intent, flags);

                    if( msgIntent != null )
                    {
                        boolean addAsNecessary = true;

                        // If the cache service is bound, the URI and the play intent go straight
                        // to download. Otherwise a DOWNLOAD intent starts the cache service,
                        // carrying the URI, AUTOPLAY true and the play intent as AUTOPLAY_INTENT.
                        if( cacheService != null )
                        {
                            cacheService.download(item.uri, false, addAsNecessary, msgIntent);
                        }
                        else
                        {
                            Intent msgIntent2 = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            msgIntent2.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item.uri);
                            msgIntent2.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                            msgIntent2.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", msgIntent);
                            startService(msgIntent2);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues the file the same two ways as download-and-play, but without a play intent, and
        // the intent path sends AUTOPLAY false.
        case 12:
            if( playlist != null )
            {
                AudioItem item = playlist.getItem(idx);
                
                if( item != null && item.isCacheable() && !item.type.isLiveStream() )
                {
                    // Add this item to the cache queue
                    if( cacheService != null )
                    {
                        cacheService.downloadFile(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item.uri);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }            
            break;
            
        // Cancelling needs the bound cache service. There is no intent path, so with no binding
        // the choice does nothing.
        case 13:
            if( playlist != null && cacheService != null )
            {
                AudioItem item = playlist.getItem(idx);
                
                if( item != null )
                {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;
            
        // Group 15 shares the play handler with group 14.
        case 14:
        case 15:
            playTrack(idx);
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
        case 16:
            // Pause, but only if this playlist is the one being played.
            if( audioService != null && playlist != null )
            {
                // Pause and stop check again, at the moment of selection, that the index is the
                // service's current track on this list. If not, nothing happens.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
                
                if( playing )
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            
        case 17:
            if( audioService != null && playlist != null )
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
                
                if( playing )
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            
        // For the current track, seek to 0 and also zero its cached progress. For any other track,
        // zero the cached progress only while the cache is bound. The rows are redrawn when either
        // of these happened.
        case 18:
            if( audioService != null && playlist != null )
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
                boolean needToPl = false;
                
                if( playing )
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if( cacheService != null )
                    {
                        cacheService.setProgress2(playlist.getUri(idx), 0);
                    }
                    needToPl = true;
                }
                else if( cacheService != null )
                {
                    cacheService.setProgress2(playlist.getUri(idx), 0);
                    needToPl = true;
                }
                
                if( needToPl )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            
        case 19:
            // Delete downloaded or queued items
            if( playlist != null )
            {
                AudioItem item = playlist.getItem(idx);
                
                if( item != null )
                {
                    // Without the bound cache service, a DELETE intent with the URI starts the
                    // service instead.
                    if( cacheService != null )
                    {
                        cacheService.deleteCache(item.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if( v == null )
        {
            return;
        }

        int viewId = v.getId();
        // Play always hands this playlist to the service before starting, so it takes over from
        // whatever list was playing. It starts at the current index, or at 0 when there is no
        // playlist.
        if( viewId == R.id.play )
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if( viewId == R.id.pause )
        {
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if( viewId == R.id.stop )
        {
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if( viewId == R.id.prev )
        {
            // With the service on this list, it is asked to move. Otherwise only this playlist's
            // current index moves and the rows are redrawn, and nothing is played.
            if( isPlayingCurrentPlaylist() )
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if( viewId == R.id.next )
        {
            if( isPlayingCurrentPlaylist() )
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if( playlist != null )
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if( viewId == R.id.indicator_shuffle )
        {
            // Switches between SEQUENTIAL and SHUFFLE, showing a toast. Any mode other than
            // SEQUENTIAL is treated as on and goes to SEQUENTIAL.
            Playlist.ShuffleMode curMode = getShuffleMode();
            if( curMode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if( viewId == R.id.indicator_repeat )
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // each new mode.
            Playlist.RepeatMode curMode = getRepeatMode();
            switch(curMode)
            {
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
     * The share item is pinned to the action bar when sharing is shown and removed otherwise. The
     * refresh item exists only when needRefresh is set, and a spinner that was requested before
     * the menu existed starts here through updateRefreshMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if( showShareAction )
        {
            MenuItem item = menu.findItem(R.id.share);

            if( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null )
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
        if( needRefresh )
        {
            refreshItem = menu.findItem(R.id.refresh);

            if( startProgressPending )
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs every time the menu opens and checks the submenu items that match the stored shuffle
     * and repeat modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if( subMenu != null )
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if( checkedItem != null )
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if( subMenu != null )
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch( mode )
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if( checkedItem != null )
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * goto_current_track only shows no_current_track. Refresh saves the scroll position and
     * expands the playlist again. The repeat choices act only when a playlist exists, and
     * otherwise go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            
        case R.id.repeat_mode_all:
            if( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_off:
            if( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            
        // Uses the service's now-playing text while a track is loaded, whichever playlist the
        // service is on, and adds the current item's URI for a remote item. Otherwise it describes
        // this playlist's current item. If nothing is found, it falls back to listening_to with
        // the app name.
        case R.id.share:
            {
                Intent intent;
                String text = "";
                
                if( audioService != null && audioService.isTrackLoaded() )
                {
                    String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if( current != null && current.isRemote() )
                    {
                        if( text.length() > 0 )
                        {
                            text += " ";
                        }
                        text += current.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    text = trackDescription(playlist.getCurrentItem());
                }
                
                if( text.length() == 0 )
                {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.stop:
            if( audioService != null )
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            break;
        }
        
        if( !handled )
        {
            if( super.onOptionsItemSelected(item) )
            {
                return true;
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * The check used throughout to decide whether the service's playback belongs to this screen.
     * It is false while either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Below API 23 (M) there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Stores the request, then shows a dialog. OK opens the system write-settings screen for this
     * package with SET_RINGTONE_REQUEST, and onActivityResult continues with
     * requestRingtoneSetPermission once the grant is given. Cancel, Back or a tap outside drops
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        permissionRequestType = type;
        permissionTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        switch(whichButton)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                            startActivityForResult(intent, SET_RINGTONE_REQUEST);
                            break;
                        }
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Dismissing
     * with Back or a tap outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create().show();
    }
    
    /**
     * Puts a playlist with this screen's fixed id and current modes in the manager's static slot,
     * then asks the manager to expand the four track resource arrays and save the result to the
     * JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR. It also starts the refresh
     * spinner.
     */
    private void expandPlaylist()
    {
        Intent msgIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482337_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio482337/playlist_909424_794654_482337";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio482337_PlaylistManager.setLastPlaylist(expander.build());
        msgIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482337_track_files);
        msgIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482337_track_titles);
        msgIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482337_track_descriptions);
        msgIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482337_track_types);
        msgIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482337_playlist.json");
        msgIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        
        updateRefreshMenuItem();
    }

    /**
     * The playlist reaches the manager through its static slot, which is set before the SAVE
     * request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.action.SAVE", null,
                this, Audio482337_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482337_playlist.json");
        Audio482337_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Creates the adapter the first time, or else gives the existing one the new playlist. It then
     * starts cache sync, scrolls back to the saved row, and handles autoplay when the service and
     * the playlist are both ready.
     */
    private void refreshAdapter()
    {
        if( recyclerView == null )
        {
            return;
        }

        if( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio482337));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null )
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null )
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if( layoutManager != null )
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if( playlist != null && audioService != null )
        {
            // Example: a requested index of 3 plays track 3 when the service is stopped, or paused
            // on another list. If the service is playing, nothing starts, and the index is dropped
            // either way.
            if( autoPlayTrack >= 0 )
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or paused on another playlist. A
                // requested track index is consumed either way.
                if( audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist) )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither kind of autoplay requested, it returns here. Otherwise track 0
                // starts under the same rule, and the flag is cleared below.
                if( !autoPlayPending )
                {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist) )
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Brings the newly loaded playlist in line with the playlist the service is playing.
    void merge(Playlist newPlaylist)
    {
        // If the service's playlist neither matches the shown one nor is the same playlist as the
        // new one, it returns and leaves the service alone. Otherwise it finds the service's
        // current track in the new list, copies the player state into it and hands it to the
        // service. A service with no playlist just receives the new one.
        if( audioService != null && newPlaylist != null )
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if( svcPlaylist != null )
            {
                Playlist.checkState();
                if( !svcPlaylist.matches(playlist) )
                {
                    if( !svcPlaylist.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }
                    // The service playlist's current index is kept only when its item is the one
                    // the service reports as current. Otherwise the service's item is looked up in
                    // the new list, first as an item and then by URI. A result of -1 leaves the
                    // new list's index unchanged.
                    int index = svcPlaylist.getCurrentIndex();
                    if( index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if( current != null )
                        {
                            index = newPlaylist.indexOf(current);
                            if( index == -1 )
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets savePlaylistState and later readers see whether the
                // service was playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Inflates the controls into the ViewStub, wires the buttons, restores the track-info and
     * refresh state, and reads AutoPlayTrack, then obtains a playlist. Expandable resources go
     * through the manager. Non-expandable ones are built here and shown at once. If the manager is
     * already expanding, only the flags and the spinner are set, and no load is requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio482337_activity_title);
        
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if( controlsStub != null )
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout's root keeps its own id. If inflating
            // returns nothing, the stub is hidden.
            controlsStub.setInflatedId(-1);
            if( controlsStub.inflate() == null )
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null )
        {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if( button != null )
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if( button != null )
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( button != null )
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if( button != null )
        {
            button.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( defaultColor == -1 )
        {
            defaultColor = AppTheme.getDefaultColor(this);
        }

        boolean gotTrackInfo = false;

        // Restores the dialog data and the flags. A non-null pendingItem means a fetch was
        // running, and it counts as track info being restored when the load age below is chosen.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            gotTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if( pendingItem != null )
            {
                gotTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if( statusText != null )
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);

            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Check if there is an intent we have to handle
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // A non-negative AutoPlayTrack extra selects a track to start once the service and the
            // playlist are both ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if( !Audio482337_PlaylistManager.isExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482337_track_types,
                        R.array.Audio482337_track_files);
            if( playlistExpandable )
            {
                // needRefresh keeps the refresh item in the menu. The load limit below is 24 × 60
                // × 60 × 1000 = 86,400,000 ms, one day, computed in long arithmetic.
                needRefresh = true;
                
                // Load the saved playlist right away when track info is being restored.
                loadPlaylist(!showingTrackInfo && !gotTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                // Builds the playlist from the four resource arrays, with the same fixed id as
                // expandPlaylist, so isSamePlaylist can recognise it in the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio482337/playlist_909424_794654_482337";
                expander = expander.fromResources(this,
                        R.array.Audio482337_track_files,
                        R.array.Audio482337_track_titles,
                        R.array.Audio482337_track_descriptions,
                        R.array.Audio482337_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start during expansion the flags are worked out here. A restored activity
            // keeps the flags from its bundle.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio482337_track_types,
                        R.array.Audio482337_track_files);
                needRefresh = playlistExpandable;
            }
            if( Audio482337_PlaylistManager.isLoadingOrExpanding(this) )
            {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null )
        {
            lastRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to take the active colour from the toolbar theme.
        // onToolbarSwatchReady may apply a different colour later.
        applyThemeColors(-1);
    }

    /**
     * Back from the write-settings screen. If the grant is now given and a request is still
     * pending, the flow continues to storage permission. Without the grant, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( requestCode == SET_RINGTONE_REQUEST )
        {
            if( canWriteSettings() )
            {
                if( permissionRequestType != -1 && permissionTrackIndex != -1 )
                {
                    requestRingtoneSetPermission(permissionRequestType, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills each row from the
     * trackInfo fields. For the progress dialog it starts the metadata task that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case TRACK_INFO_DIALOG:
            // trackInfoView exists only after onCreateDialog has inflated it. A dialog shown after
            // the info has been dismissed is left as it is.
            if( !showingTrackInfo || trackInfoView == null )
            {
                return;
            }

            {
                TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
                if( txt != null )
                {
                    // Each row that follows shows its heading, divider and text only when its
                    // field is non-empty, and hides all three otherwise.
                    String s = (trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    txt.setText(s);
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTxt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( artistHeading != null )
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if( artistLine != null )
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if( artistTxt != null )
                    {
                        artistTxt.setText(trackInfoArtist);
                        artistTxt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( artistHeading != null )
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if( artistLine != null )
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if( artistTxt != null )
                    {
                        artistTxt.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTxt = (TextView)trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( albumHeading != null )
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if( albumLine != null )
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if( albumTxt != null )
                    {
                        albumTxt.setText(trackInfoAlbum);
                        albumTxt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( albumHeading != null )
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if( albumLine != null )
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if( albumTxt != null )
                    {
                        albumTxt.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTxt = (TextView)trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( yearHeading != null )
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if( yearLine != null )
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if( yearTxt != null )
                    {
                        yearTxt.setText(trackInfoYear);
                        yearTxt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( yearHeading != null )
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if( yearLine != null )
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if( yearTxt != null )
                    {
                        yearTxt.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTxt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if( shoutcastTxt != null )
                    {
                        shoutcastTxt.setText(trackInfoShoutcast);
                        shoutcastTxt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if( shoutcastTxt != null )
                    {
                        shoutcastTxt.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTxt = (TextView)trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if( descriptionLine != null )
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if( descriptionTxt != null )
                    {
                        descriptionTxt.setText(trackInfoDescription);
                        descriptionTxt.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null )
                        {
                            // We must wait for text to be shown before scrolling...
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if( descriptionLine != null )
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if( descriptionTxt != null )
                    {
                        descriptionTxt.setVisibility(View.GONE);
                    }
                }
            }
            break;
            
        // A live stream has its stream metadata fetched unless this URI already failed, in which
        // case the plain info is shown. A bundled asset has its tags read through an
        // AssetFileDescriptor. Anything else is read by LocalMetadataTask from its URI. With no
        // pending item, the progress dialog is closed.
        case GET_TRACK_INFO_DIALOG:
            {
            AudioItem item = pendingItem;
            if( item != null )
            {
                if( item.type.isLiveStream() )
                {
                    String url = item.uri;
                    if( isNewHtml(url) )
                    {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new GetTrackInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                GetTrackInfoListener listener = new GetTrackInfoListener(this, item);
                
                if( item.isAsset() )
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                        // empty folder uses the uri alone.
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If openFd fails, the fetch is marked finished and DiaItem shows the
                        // plain info dialog. It is posted, so it runs after onPrepareDialog has
                        // returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        
                        if( handler != null )
                        {
                            handler.post(new DiaItem(this, item));
                        }
                        return;
                    }
                }

                LocalMetadataTask task = new LocalMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // The removal is posted, so it happens after this prepare call returns, not while the
            // dialog is being shown.
            if( handler != null )
            {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
            }
            break;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by requestRingtoneSetPermission, and the
     * sound is set only when the first result is granted. An empty grantResults array, as when the
     * request is interrupted, sets nothing. Either way, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The info dialog inflates trackInfoView and keeps it for onPrepareDialog and
     * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The progress dialog is
     * indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs stops the task and removes the dialog, so the next
                // showDialog builds it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and unregistering
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. hideRefreshSpinner puts the
     * item back.
     */
    private void updateRefreshMenuItem()
    {
        if( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        }
        else
        {
            // Start the progress once the menu item exists
            startProgressPending = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while audio plays and the service
     * is on this list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null )
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null )
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String text)
    {
        if( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if( totalTimeView != null )
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if( currentTimeView != null )
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the saved bundle and the
     * comparisons with no_track still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if( titleView == null )
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if( titleView != null )
        {
            titleView.setText(text);
        }
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears it. On this list with a
     * track loaded, it sets the maximum, position, times and title, and starts the one-second
     * polling while audio plays. Otherwise the controls are reset to 0:00 and no_track and the
     * rows are redrawn.
     */
    private void updateNowPlayingUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar == null )
        {
            return;
        }

        if( audioService != null && isPlayingCurrentPlaylist() )
        {
            seekBar.setEnabled(true);
            if( audioService.isTrackLoaded() )
            {
                seekBar.setMax(audioService.getDuration());
                if( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String currentTimeText;
                if( pos != -1 )
                {
                    seekBar.setProgress(pos);
                    currentTimeText = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if( audioService.isPlaying() )
                {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(seekbarListener);
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null )
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves this playlist to idx. If the adapter has an item there and the service exists, it
     * hands the playlist over and sends PLAY for that index. If the service is not bound yet, the
     * same intent is used to bind, and the controls refresh once the connection arrives.
     */
    private void playTrack(int idx)
    {
        if( playlist != null )
        {
            playlist.setCurrentIndex(idx);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(idx) : null);
        if( item != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", idx);
            startService(intent);
            // Clearing titleView makes updateNowPlayingUi write the new track's title. That method
            // overwrites the title only when the view is unset, or when the title is unset or
            // reads no_track.
            titleView = null;
            
            if( !serviceBound )
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }
    
    /**
     * Saves the scroll row and the track state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs when the activity comes back after being stopped. If the manager last expanded, the
     * playlist is expanded again. If it last saved, the playlist is reloaded with the one-day
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if( playlistExpandable )
        {
            AdManager.refreshAds();
            PlaylistStatus status = Audio482337_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state of both dialogs and the refresh flags. The description's scroll offset is
     * read from the live view only while the info dialog is open, and otherwise the last stored
     * value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if( pendingItem != null )
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // Reading the scroll offset here keeps it current for the bundle and for the posted
        // scrollTo in onPrepareDialog.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressPending);

        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    /**
     * Each start binds the audio service, with a START action, and the cache service, once each.
     * It registers the receivers for playback, ringtone and playlist broadcasts, then refreshes
     * the controls. onStop reverses every step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent bindIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null,
                                           this,
                                           AudioService.class);
            bindIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheBound && !cacheBindRequested )
        {
            cacheBindRequested = true;
            bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null )
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio482337.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only write the playlist out if it isn't already being saved or expanded.
        if( playlistExpandable && !Audio482337_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }
        
        if( loadTask != null )
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds whenever a bind was requested, even if it never connected, and clears both flags
        // so that the next onStart binds again.
        if( serviceBound || bindRequested )
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if( cacheBound || cacheBindRequested )
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the setters and updateNowPlayingUi look them up again
        // after a restart. Stopping the blinking leaves the time visible.
        titleView = null;
        seekBar = null;
        resetBlink();

        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is. The colours are still applied again
     * from textColor, where -1 means they come from the theme, and the mode icons are repainted
     * afterwards.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if( controls != null )
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
        updateModeIndicators();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A Runnable that shows the plain track info for one item. onPrepareDialog posts it when a
     * bundled file cannot be opened.
     */
    public static class DiaItem implements Runnable
    {
        Audio482337 activity = null;
        AudioItem item = null;

        DiaItem(Audio482337 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }
}
