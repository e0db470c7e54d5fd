/*
 * Plays one fixed audio playlist and shows it as a list, with a control bar for play, pause,
 * previous, next, shuffle and repeat, and a context menu on each track. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved through the
 * Audio479201_PlaylistManager service, whose results come back as local broadcasts. Playback runs
 * in a bound AudioService: the activity hands it its Playlist, sends it action intents, and
 * updates the seek bar, title and buttons from the service's broadcasts and a once-a-second poll.
 * A bound AudioCacheService holds download state for each track; CacheSyncTask checks those
 * entries against files on disk and the current playback state. onStart binds both services and
 * registers three receivers, and onStop undoes all of them, so no service reference or receiver is
 * used outside that window. Shuffle and repeat modes live in a shared preferences file and
 * override whatever a loaded playlist carries.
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
 * This activity shows / plays audio playlist 479201
 */

public class Audio479201 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * reached under the key "material" can be opened.
     */
    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; it is saved with the instance state
     * and posted back after the description text is set, and every newly shown info resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts of the info dialog; they are filled just before
     * showDialog(DIALOG_TRACK_INFO) and kept in the saved state, and a null or empty value hides
     * that row (the title shows a placeholder instead).
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the context menu's info entry before the progress
     * dialog opens, read by onPrepareDialog to start the fetch, and cleared when a result arrives
     * or the fetch is cancelled; it is saved so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task now running, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * URL of the last stream whose metadata fetch reported an error; hasChangedHtml compares each
     * new request with it so that stream is not fetched again. Being volatile, a write made on any
     * thread is seen by the thread that later reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * chooses the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present, in
     * the connection callback or in refreshPlaylistAdapter, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is handed over and cleared again on each pause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found, and the flag survives recreation through the saved
     * state.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists only.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item of the options menu; null before the menu is built and whenever
     * needRefreshAction is false, in which case animation requests are deferred.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 means not yet chosen; onCreate replaces it with the theme's default color, and the share
     * fallback passes it when looking up the app name.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Ids for the managed dialogs: the track info dialog and the indeterminate progress dialog
     * shown while its data is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_GET_PROGRESS = 3;

    /**
     * Keys of the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO  = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Unlike the other keys, this one names an extra of the launching intent, not a bundle entry.
     */
    private static final String KEY_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Sound type and track index waiting for a permission answer; -1 means nothing is waiting, and
     * every outcome of the permission flow puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Each code serves both as the runtime permission request code and as the selector for the
     * sound type passed to setAudioAs.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Request code of the system write-settings screen; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the info dialog is meant to be on screen; its OK button and cancel clear it,
     * onPrepareDialog fills the dialog only while it is set, and the file tag listener drops
     * results while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTitleText, kept even when no title view exists; several checks
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * One toast reused for every message, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both colors are recomputed by applyToolbarColors; shuffle and repeat indicators use
     * normalColor when their mode is on and activeColor when it is off.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Set when the player service connects and dropped in onDestroy; every use checks it for null
     * because the connection arrives asynchronously after bindService.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not bind a second time while the first
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService from onStart, so it is already true while the
     * connection is still pending.
     */
    private boolean cacheServiceBound;
    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager;
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context menu and options menu entries; each entry and its handler check the
     * same flag.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Current phase of the blinking time label, flipped on each blink tick.
     */
    private boolean indicatorVisible = false;

    private Playlist playlist;
    private AudioCacheManager cacheServiceHolder;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread, so runnables posted to it can touch dialogs
     * and views.
     */
    private final Handler handler = new Handler();
    /**
     * View references looked up lazily on first use; onStop nulls titleView and seekBar so they
     * are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to play once playlist and service are both ready, taken from the launching
     * intent; -1 means none, and it is cleared after its first use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connection the service is adopted, the controls are redrawn, the two playlists are
     * reconciled and any pending auto-play is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the later null checks allow its reference to
            // yield no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is redrawn first, from whatever playlist the service already holds; the
            // playlist reconciliation below may change which list is current.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service without tracks is given this activity's playlist, with its error count
                // reset and auto-resume turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.isSamePlaylist(serviceList)) {
                    // For the same playlist the service's own instance is adopted, so the current
                    // index and player state are shared by the list rows and the service.
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit index from the intent wins over autoPlayPending; both are cleared so
                // auto-play fires only once. Here it plays whatever the service is doing, unlike
                // refreshPlaylistAdapter, which only starts when the service is stopped or paused
                // on another list.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from preferences rather than from the service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects it is pointed at the shared cache file, given this
     * playlist's own cache file name for mergeAndDelete, and a cache sync is started because the
     * cache was the last missing input.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio479201_cache.dat");
            startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };


    /**
     * Each tick toggles the current-time label, so it blinks while playback is paused;
     * stopBlinking ends this and leaves the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // The label takes the current phase and the phase then flips, so ticks alternate
                // visible and invisible.
                currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Polls the service once a second and moves the seek bar and time label to its position; it
     * reposts itself only while the service is playing, so a pause or stop ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // getPosition returns -1 when no position is available; the label then shows
                // "0:00".
                int position = audioService.getPosition();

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
     * Builds the share text for a track: its title, then a parenthesised list of whichever of
     * artist, album and year are present, then the URI for remote items; with no title only the
     * URI is used, and a null item gives an empty description. For title "Song", artist "Ann", no
     * album and year "1999" the text becomes "Song (Ann, 1999)", which is then wrapped in the
     * listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDesc = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackTitle = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the present parts are joined with ", ", so no empty slot or stray comma
                // appears.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;

                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Remote items get their URI after a space, so shared text carries a link to the
                // track.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                trackDesc = trackTitle;

            } else if (item.uri != null && item.uri.length() > 0) {
                // A track without a title is described by its URI alone.
                trackDesc = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Starts SetRingtoneService with the track, the playlist folder and the sound type, after
     * checking that external storage is mounted, that the index is valid, that the track is not a
     * live stream, and that a ringtone is only set on a device with a phone radio. It is called
     * only once both permission steps have passed; each failed check shows a toast and starts
     * nothing.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {

        // Check external storage state
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio479201.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio479201.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;

                } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Notification and alarm sounds are still allowed on devices without a phone
                    // radio; only the ringtone type is refused here.
                    Toast.makeText(Audio479201.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Tell the SetRingtoneService to set the ringtone
                Intent intent = new Intent(Audio479201.this, SetRingtoneService.class);
                // The item is passed whole in the intent, so AudioItem must be parcelable or
                // serializable for this extra.
                intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);

            } else {
                Toast.makeText(Audio479201.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Audio479201.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio479201_activity_title); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names of the possible parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file with the given maximum age;
     * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.action.LOAD", null, Audio479201.this, Audio479201_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479201_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Saves the playlist through the manager service; the intent carries only the file name, so
     * the playlist is handed over through the static setter, which must be called before
     * startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.action.SAVE", null, Audio479201.this, Audio479201_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479201_playlist.json");
        Audio479201_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences; refreshPlaylistAdapter scrolls back to that row. When no row is
     * fully visible the position is -1 and 0 is stored instead.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleItemPosition == -1) {
            firstVisibleItemPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemPosition);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity goes
                // on pausing.
                editor.commit();
            }
        }
    }

    /**
     * Colors the control bar; -1 means no palette swatch, in which case the toolbar theme's
     * foreground color is used, or normalColor is kept when the theme attribute is missing.
     * activeColor starts equal to normalColor and becomes the theme's inactive variant of the text
     * color when a toolbar theme exists.
     */
    private void applyToolbarColors(int swatchTextColor) {
        int textColor;

        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                normalColor = textColor;
            } else {
                textColor = normalColor;
            }

        } else {
            textColor = normalColor = swatchTextColor;
        }

        // activeColor is reset to normalColor first, so it never keeps a color from an earlier
        // call when no toolbar theme is found.
        activeColor = normalColor;

        // The theme is resolved again on its own, so a swatch color also gets its inactive
        // counterpart from the toolbar theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageButton button = (ImageButton)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageButton)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the off color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for their current modes.
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control bar's background as it is; the text colors are
        // applied in both cases.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * A named preferences file rather than getPreferences, so shuffle and repeat modes are stored
     * under a fixed name and not tied to this activity's class, unlike the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if an unknown name is stored. The fallback to the playlist, then
     * the service, then SEQUENTIAL is reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffle on only recolors with normalColor and keeps the drawable; the other
                // cases reset the drawable and use the off color.
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE, and to
     * the playlist the service holds, then redraws the indicator, stores the mode and shows the
     * toast if one is given. The service's list is changed directly through its field; no setter
     * is called on the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist.ShuffleMode shuffleModePlaylist = shuffleMode;

        if (playlist != null) {
            playlist.shuffleMode = shuffleModePlaylist;

            if (shuffleModePlaylist == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist shufflePlaylist = null;

        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
        }

        // When the service holds the same instance as the local list, the first shuffle already
        // reordered it, and the matches test keeps it from being shuffled twice.
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleModePlaylist;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service list too unless it has the same order as the local list
                if (playlist == null || !shufflePlaylist.matches(playlist)) {
                    shufflePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleModePlaylist);

        // Save shuffle mode in preferences
        SharedPreferences prefs = getPrefs();

        // The stored mode is what getPlaylistMode and the menus read afterwards, so it takes
        // effect for playlists loaded later as well.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleModePlaylist.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat drawable and color: ONE_TRACK shows the repeat-one icon, ONE_TRACK and
     * ALL_TRACKS use the on color, OFF and any other value use the off color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF; as with the shuffle mode, the
     * fallback chain runs only when no preferences object is returned, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Sets the repeat mode on the service through its setter, then on the local playlist, redraws
     * the indicator, stores the mode and shows the toast if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode in preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when the view cannot be found, so later comparisons with the
        // no_track string still see the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // The toast is made once with empty text and reused, with setText changing the message
        // each time.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state; the play/pause
     * buttons, seek handling and broadcast filtering all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing =
                this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist());

        return playing;
    }

    /**
     * The label is left visible, so a stop never leaves it hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons; pause appears only if the caller reports
     * playing and the service holds this playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        // Play button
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

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameResourceId);
    }

    /**
     * Second permission step for setting a sound: the request and track are stored, then the
     * storage write permission is checked. When it is missing, either a rationale dialog is shown
     * first or the system request is made at once, and the answer arrives in
     * onRequestPermissionsResult with the same code; when it is already granted, the stored
     * request is carried out at once and cleared.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check for permission to save file
        if (ContextCompat.checkSelfPermission(Audio479201.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio479201.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button asks with the stored request code, so the result
                        // handler can tell the sound type apart.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio479201.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Cancelling the rationale dialog or pressing its negative button drops the stored
                // request, so nothing runs later.
                showPermissionDialog(message, onClickListener, onCancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio479201.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted
            switch (pendingRequestCode) {
                // The stored code picks the sound type; an unknown code does nothing and is still
                // cleared below.
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasCellularPhone() {

        TelephonyManager manager = (TelephonyManager) Audio479201.this
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Defaults to true when no telephony service is returned, so the ringtone entry stays
        // offered in that case.
        boolean hasCellularPhone = true;

        if (manager != null) {
            hasCellularPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasCellularPhone;
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) writing system settings needs no runtime grant, so only newer
        // versions ask Settings.System.canWrite.
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * First permission step for setting a sound: after the user accepts a warning, the system
     * screen for managing write-settings access is opened for this package, and onActivityResult
     * picks up the stored request when the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show a warning
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This screen returns no permission result, so onActivityResult checks
                        // canWriteSettings again instead of trusting the result code.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));

                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Shows the indeterminate progress view in the refresh item; without a menu item yet it only
     * records the request, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressStartPending = false;

        } else {
            this.progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a deferred start is dropped as
     * well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        this.progressStartPending = false;
    }

    /**
     * Redraws the seek bar, time labels, title and play/pause buttons from the service; when the
     * service does not hold this playlist, the controls are reset to an idle look and the list
     * rows are redrawn. The seek bar is looked up again on every call because onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) Audio479201.this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // Set seek bar for current song
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet, no status text,
                    // or the no-track text, so a message set earlier, such as an error, stays
                    // visible.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    setCurrentTimeText(currentText);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    String formattedDuration = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(formattedDuration);

                    // If playing, keep updating the seek bar
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll; progressRunnable keeps reposting itself
                        // while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh; a user drag seeks only
                // while the service holds this playlist, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Disabled so the user cannot drag a seek bar that belongs to no track of this
                // list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value; back or a
     * touch outside triggers the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(Audio479201.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays: an expander
     * carrying only the id, source, stored modes and owner class is handed over through the static
     * setter, and the intent names the arrays for files, titles, descriptions and types. The
     * manager saves the result because SAVE_AFTER_EXPANDING is set, and its PLAYLIST_EXPANDED or
     * ERROR broadcast ends the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479201_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio479201/playlist_909424_794654_479201";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio479201.this.getClass().getName();

        // Must be set before startService, since the intent carries only resource ids and the file
        // name.
        Audio479201_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479201_track_files);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479201_track_titles);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479201_track_descriptions);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479201_track_types);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio479201_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use or swaps the playlist into the existing one, starts a
     * cache sync for the new list, scrolls to the saved row, and finally handles any pending
     * auto-play. Auto-play starts only if the service is stopped, or paused on a different list,
     * so it never interrupts playback of this list; the auto-play request is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio479201);
            this.recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Every new playlist gets its cache states checked; startCacheSync does nothing until the
        // cache service is connected as well.
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // The row saved by savePlaybackState; 0 when nothing was saved.
            int startIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(startIndex);
            }
        }

        if (playlist != null && this.audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {

                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {

                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the state was saved while a track info fetch was running; with
        // showingTrackInfo it makes the playlist load below use a maximum age of 0.
        boolean canceling = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio479201_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID leaves the inflated root with the id
        // from its own layout, and the stub is hidden when inflation yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The same variable is reused for the previous and next buttons; this activity handles all
        // the control clicks in onClick.
        ImageButton stopButton = (ImageButton)findViewById(R.id.prev);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.next);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // recyclerView should be visible before calling refreshAdapter
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppTheme.getDefaultColor(this);
        }

        // Restores the track info texts, the fetch marker, the status text and the refresh flags,
        // so a recreated activity shows the same dialog contents and menu state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            canceling = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTitleText(statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // The auto-play index comes from the launching intent, not from the saved state, so it is
        // read on every creation.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(KEY_AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, no second load is started and the activity waits
        // for its broadcast; the expandable flags are recomputed only on a fresh start, since
        // otherwise they come from the saved state.
        if (Audio479201_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(Audio479201.this, R.array.Audio479201_track_types, R.array.Audio479201_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            final boolean expanding = Audio479201_PlaylistManager.isExpanding(this);

            if (expanding) {
                startRefreshAnimation();
            }

        } else {
            // Try to load playlist from file or assets
            this.playlistExpandable = Playlist.isExpandable(Audio479201.this, R.array.Audio479201_track_types, R.array.Audio479201_track_files);

            // Expandable playlists are loaded from the JSON file with a maximum age of 86400000,
            // or 0 when the info dialog is showing or a fetch was running.
            if (this.playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || canceling ? 0 : 86400000);

            } else {
                // A playlist without expansion is built at once from the four resource arrays and
                // the stored modes, and the list is filled right away instead of waiting for a
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio479201.this);

                expander.id = "Audio479201/playlist_909424_794654_479201";
                expander = expander.fromResources(Audio479201.this, R.array.Audio479201_track_files,
                        R.array.Audio479201_track_titles,
                        R.array.Audio479201_track_descriptions,
                        R.array.Audio479201_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio479201.this.getClass().getName();

                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default colors apply until onToolbarSwatchReady supplies palette colors.
        applyToolbarColors(-1);
    }

    /**
     * On coming back from the stopped state an expandable playlist is refreshed by the manager's
     * last status: EXPANDED runs the expansion again and SAVED reloads the file; other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio479201_PlaylistManager.getStatus(Audio479201.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playback state are saved on every pause, so they are kept even if
     * the process is killed later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only if not
     * already done, then redraws the playback controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; the UI is completed in the
        // connection callback once the service is bound.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // These are local broadcasts, so only senders in this process reach the receivers.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and stops blinking and the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio479201_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An unbind is needed even when only a bind was requested, since bindService has already
        // been called for that connection.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        // Dropping these references makes the next start look the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track context menu; each entry uses the track's position as its item id and a
     * group id that onContextItemSelected maps to an action. Only valid positions get a menu, and
     * the info entry is offered only when the track item exists.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);

            // Group ids are handled in onContextItemSelected
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAudioAs.
            if (this.showRingtoneOption && hasCellularPhone()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
            // The cache entries, by what the cache holds for the track
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a cache service an empty CacheItem is used, which is neither downloaded
                // nor queued, so both download entries are offered.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, adapterPosition, 0, R.string.audio_context_menu_download);
                }
            }
            // The playback entries, each where its handler acts: pause and stop on this list's
            // current track only, reset also on a track the cache holds
            boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
            // Play is offered whenever the service is bound, except for this list's current track
            // while it is playing.
            if (audioService != null && !(isCurrentTrack && audioService.isPlaying())) {
                menu.add(14, adapterPosition, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentTrack && audioService.isPlaying()) {
                menu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
            }
            // Reset is also offered for tracks the cache has an entry for, since the handler can
            // clear their saved progress without the service.
            if (isCurrentTrack || (audioService != null && audioCacheService != null && audioCacheService.containsItem(playlist.getUri(adapterPosition)))) {
                menu.add(18, adapterPosition, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * Handles the context menu: the item id is the track position and the group id selects the
     * action. Most cases return at once; only the play group, and the download-and-play path once
     * it has queued its download, break out to the trailing code. Items with id -1 and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        int groupId = item.getGroupId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // Downloads the track and plays it when ready: a PLAY intent for the audio service is
            // wrapped in a PendingIntent and handed to the cache service, which can start it after
            // the download completes.
            case 11: {
                // Download the track and play it when ready
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not merged with an earlier one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist list = this.playlist;
                        String originalTrackTitle = item2.title;

                        Intent playIntent =
                                new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, Audio479201.this, AudioService.class);

                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio479201_PlaylistManager.getActionPrefix());

                        if (originalTrackTitle != null && !originalTrackTitle.isEmpty()) {
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", originalTrackTitle);
                        }

                        Intent preLoadIntent = Audio479201_PlaylistManager.createLoadIntent(Audio479201.this, "Audio479201_playlist.json");
                        // A second PendingIntent that loads the playlist file is attached, so the
                        // service can get this playlist even if the activity is gone when playback
                        // starts.
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio479201.this, IdGenerator.next(), preLoadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio479201.this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise an AUTOPLAY DOWNLOAD intent carrying the same
                            // PendingIntent goes to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, autoPlayIntent);

                            } else {
                                final Intent downloadIntent =
                                        new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }

                        } else {
                            Toast.makeText(Audio479201.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        break;
                    }
                }
                return true;
            }

            // Download only: the same bound and unbound paths, with AUTOPLAY false and no
            // PendingIntent.
            case 12: {
                // Download only
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        } else {
                            final Intent downloadIntent =
                                    new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: {
                // Cancel a download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(position);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            }

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                // Delete the cached file
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);

                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            final Intent deleteIntent =
                                    new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item2.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            // Plays the chosen track, then breaks out to the trailing code below the switch.
            case 14:
            case 15: {
                playTrack(position);
                break;
            }

            // Pause acts only when the service holds this list and the chosen track is its current
            // one, the same condition that offered the entry.
            case 16: {
                // Pause the current track
                if (audioService != null && this.playlist != null) {
                    Playlist list = audioService.getPlaylist();
                    boolean startPending = this.playlist.isSamePlaylist(list) && this.playlist.isCurrentIndex(position);

                    if (startPending) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, Audio479201.this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }

                return true;
            }

            // Stop uses the same current-track condition as pause.
            case 17: {
                // Stop the current track
                if (audioService != null && this.playlist != null) {
                    Playlist list = audioService.getPlaylist();
                    boolean startPending = this.playlist.isSamePlaylist(list) && this.playlist.isCurrentIndex(position);

                    if (startPending) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, Audio479201.this, audioService.getClass());

                        startService(stopIntent);
                    }
                }

                return true;
            }

            // For this list's current track the service seeks to 0 and the cached progress is
            // reset; for any other track only the cached progress is reset, which needs the cache
            // service. The rows are redrawn when something changed.
            case 18: {
                // Rewind the track and reset its saved progress
                if (audioService != null && this.playlist != null) {
                    Playlist list = audioService.getPlaylist();
                    boolean startPending = this.playlist.isSamePlaylist(list) && this.playlist.isCurrentIndex(position);
                    boolean refresh = false;

                    if (startPending) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }

                        refresh = true;

                    } else if (audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            // Records the track and shows the progress dialog; onPrepareDialog of that dialog
            // starts the actual fetch.
            case 6: {
                // Track info
                if (playlist != null) {

                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        boolean isLiveStream = item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(DIALOG_TRACK_INFO_GET_PROGRESS);
                    }
                }

                return true;
            }

            // Setting a sound takes two steps: the write-settings permission first, then the
            // storage permission through setAudioWithPermission, which ends in setAudioAs.
            case 1:
                if (this.showRingtoneOption) {

                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        return true;

                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        return true;
                    }
                }
                return true;

            case 2:
                if (this.showNotificationOption) {

                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                        return true;

                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                        return true;
                    }
                }
                return true;

            case 3:
                if (this.showAlarmOption) {

                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                        return true;

                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                        return true;
                    }
                }
                return true;

            // Shares a plain-text description of the track; when the description is empty the
            // listening_to text with the app name is sent instead.
            case 4: {
                // Share
                if (this.showShareOption) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);

                        if (item2 != null) {
                            String desc = buildTrackDescription(item2);
                            String text =
                                    desc.length() == 0 ?
                                            getString(R.string.listening_to, AppTheme.getAppName(this, this.accentColor)) : desc;
                            intent =
                                    new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch above.
        getAudioEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Creates the two managed dialogs; the activity keeps each one after creation and reuses it,
     * calling onPrepareDialog before every show, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent; the view is kept in trackInfoView so onPrepareDialog
                // and onSaveInstanceState can reach its rows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Audio479201.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so neither the saved
                            // state nor onPrepareDialog brings the dialog back.
                            public void onClick(DialogInterface di, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        });

                AlertDialog dialog = builder.create();

                return dialog;
            }

            case DIALOG_TRACK_INFO_GET_PROGRESS: {
                ProgressDialog localProgressDialog = new ProgressDialog(Audio479201.this);
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    // With a task running, cancel stops it, forgets the pending track and discards
                    // this dialog, so the next request builds a new one.
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GET_PROGRESS);
                        }
                    }
                };

                localProgressDialog.setOnCancelListener(onCancelListener);

                return localProgressDialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Prepares a dialog before it is shown: the info dialog is filled from the trackInfo fields,
     * and the progress dialog starts the fetch for pendingTrackItem. For a live stream, stream
     * metadata is fetched unless its URL matches the last failure; for a file, its tags are read
     * from an asset or local path. Every path ends by clearing the pending state and removing the
     * progress dialog, either directly or through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        AudioItem trackItem;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows a placeholder instead of being hidden like the
                        // other rows.
                        text.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // For each optional field, its heading, divider line and text are hidden or
                    // shown together; the artistLine variables are reused for the album, year,
                    // stream and description rows.
                    View artistLine = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine2 = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }

                    } else {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    artistLine = trackInfoView.findViewById(R.id.album_heading);
                    artistLine2 = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)  {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }

                    } else {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    artistLine = trackInfoView.findViewById(R.id.year_heading);
                    artistLine2 = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }

                    } else {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    artistLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    artistLine2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }

                    } else {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    artistLine = trackInfoView.findViewById(R.id.description_heading);
                    artistLine2 = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }

                    } else {
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLine2 != null) {
                            artistLine2.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted so it is applied after the dialog
                            // has laid out its text; it is applied only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;

            } case DIALOG_TRACK_INFO_GET_PROGRESS: {
                trackItem = pendingTrackItem;

                if (trackItem != null) {
                    boolean isLiveStream = trackItem.type.isLiveStream();

                    if (isLiveStream) {
                        // hasChangedHtml is false for a null URI or the URI of the last failed
                        // fetch; such a stream is shown with empty metadata and is not fetched
                        // again. For example, after a failed fetch of "u", lastBadHtml is "u", and
                        // the next info request for "u" skips the network.
                        if (hasChangedHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            MetadataCallback metadataHandler = new MetadataCallback() {

                                // onError stores the stream's URL, which hasChangedHtml() later
                                // compares against the source.
                                public final void onError(String url, int code) {
                                    lastBadHtml = url;
                                }

                                // A successful result goes through showTrackInfo, which posts the
                                // dialog switch to the main thread.
                                public final void onResult(StreamMetadata result) {
                                    showTrackInfo(trackItem, result);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(metadataHandler);
                            // Kept so the progress dialog's cancel listener can stop this fetch.
                            pendingTask = task;
                            task.execute(new String[] { trackItem.uri });

                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }

                        // Returns instead of breaking; nothing follows the switch, so the effect
                        // is the same.
                        return;

                    } else {
                        // A file has tags, not a stream status: they fill artist, album and year,
                        // which are empty when the file can't be read.
                        TrackInfoListener metadataHandler = new TrackInfoListener() {

                            // Results are dropped while an info dialog is already showing;
                            // otherwise the progress dialog is removed and the tag values fill the
                            // rows, with a null info giving empty strings so those rows are
                            // hidden.
                            public final void onTrackInfo(TrackInfo info) {
                                if (!showingTrackInfo) {
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_GET_PROGRESS);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                        };

                        // Assets are opened through the asset manager's file descriptor; other
                        // files go to the local task by their URI.
                        boolean isAsset = trackItem.isAsset();

                        if (isAsset) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataHandler);
                            pendingTask = task;

                            try {
                                String suffix = "";
                                String assetFileName = null;
                                // Asset path: the playlist folder and the URI joined by "/", or
                                // the URI alone when no folder is set; for folder "tracks" and URI
                                // "a.mp3" the path is "tracks/a.mp3".
                                String assetFolderNameOrEmpty = playlist != null ? playlist.folder : null;

                                suffix = trackItem.uri;

                                if (assetFolderNameOrEmpty != null && !"".equals(assetFolderNameOrEmpty)) {
                                    assetFileName = assetFolderNameOrEmpty + "/" + suffix;

                                } else {
                                    assetFileName = suffix;
                                }

                                // openFd throws IOException, for instance when the asset is
                                // missing; the catch below then ends the fetch.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
                                task.execute(new AssetFileDescriptor[] { descriptor });

                            } catch (IOException e) {
                                // On failure the pending state is cleared and the progress dialog
                                // removal is posted, so it runs after the current showDialog call
                                // has returned.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_GET_PROGRESS);
                                        }
                                    });
                                }
                            }

                        } else {
                            LocalMetadataTask task = new LocalMetadataTask(metadataHandler);
                            pendingTask = task;
                            task.execute(new String[] { trackItem.uri } );

                        }
                    }

                } else {
                    // Without a pending track, for example after a cancel, the progress dialog is
                    // removed once the current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_GET_PROGRESS);
                            }
                        });
                    }
                }

                break;
            } default:
                break;
        }
    }

    /**
     * True only for a non-null URL that differs from the last stream URL reported as failing.
     */
    private boolean hasChangedHtml(String sourceUrl) {
        boolean hasChanged = sourceUrl != null && !sourceUrl.equals(this.lastBadHtml);

        return hasChanged;
    }

    /**
     * Ends a stream info fetch: the pending state is cleared at once, and the posted runnable
     * removes the progress dialog, builds the title and status text from the metadata and shows
     * the info dialog. Artist, album and year are always empty here, since streams carry only the
     * status fields.
     */
    private void showTrackInfo(AudioItem trackItem, StreamMetadata metaData) {
        this.pendingTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_GET_PROGRESS);

                    // Metadata counts as present when it is non-null and not the same object as
                    // StreamMetadata.empty(); the comparison is by reference.
                    boolean hasMetadata = metaData != null && metaData != StreamMetadata.empty();

                    if (hasMetadata) {
                        // With a song title the dialog title becomes the track title, a blank line
                        // and the song, e.g. "Radio", blank line, "Song".
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle =
                                metaData.getSongTitle().length() > 0 ? trackItem.title + newLine + newLine + metaData.getSongTitle() : trackItem.title;

                        // A nonzero status is shown as online.
                        int statusMessageId = metaData.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;

                        String status = getString(statusMessageId);
                        // The status text is five lines: online or offline, current and unique
                        // listeners, peak, maximum listeners and bitrate.
                        String currentListenersLine = getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
                        String peakListenersLine = getString(R.string.metadata_peak_listeners, metaData.peakListeners);
                        String maxListenersLine = getString(R.string.metadata_max_listeners, metaData.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate, metaData.bitrate);
                        String shoutcast =
                                status +
                                        newLine +
                                        currentListenersLine +
                                        newLine +
                                        peakListenersLine +
                                        newLine +
                                        maxListenersLine +
                                        newLine +
                                        bitrateLine;

                        trackInfoShoutcast = shoutcast;

                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Handles the control bar: play hands the service this playlist and plays its current track,
     * pause and stop send the service's actions, previous and next move either the service or only
     * the local selection, and the two indicators change the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play always replaces the service's playlist with this one before starting; without a
            // bound service the click does nothing.
            case R.id.play:
                if (this.audioService == null) {
                    break;

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, Audio479201.this, audioService.getClass());

                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

            case R.id.pause: {
                if (this.audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, Audio479201.this, audioService.getClass());

                    startService(pauseIntent);
                    break;
                } else {
                    break;
                }
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, Audio479201.this, audioService.getClass());

                    startService(stopIntent);
                }
                break;
            }

            // When the service holds this list it moves to the previous track itself; otherwise
            // only the local selection moves and the rows are redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, Audio479201.this, audioService.getClass());

                    startService(prevIntent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio479201.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Next works like previous, with the move marked as MANUAL.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, Audio479201.this, audioService.getClass());

                    startService(nextIntent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(Audio479201.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE using the stored mode and shows the matching
            // toast.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other
            // stored value leaves the mode as it is.
            case R.id.indicator_repeat:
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

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Finishes the storage permission request: a grant for one of the three codes runs setAudioAs
     * with the stored track. The result arrays are empty when the request was interrupted, and the
     * stored request is cleared for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {

                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {

                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_PERMISSION_SET_ALARM_SOUND: {

                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen: any other request code goes to the base class; for
     * this one, the stored request is dropped if access is still missing, or continues with the
     * storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!(requestCode == REQUEST_CODE_WRITE_SETTINGS)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (!canWriteSettings()) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        } else {
            // Both values must still be set, since a cancel while the settings screen was open
            // clears them.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the options menu: the share item always shows as an action with its icon when sharing
     * is enabled, and the refresh item stays only when needRefreshAction is set, replaying a
     * deferred refresh animation. The base class gets the menu through its three-argument
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before startRefreshAnimation, which otherwise only records
        // the request again.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout as onCreate once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The metadata task is cancelled so no result reaches a finished activity; service unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu: refresh, share and stop act at once, the mode items change shuffle
     * or repeat, and the current-track item only shows a toast. The shuffle items leave handled
     * false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem item2;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The scroll position is saved first so the refreshed list can scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                // Save current playlist position
                savePlaybackState();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                return true;

            case R.id.share: {
                String shareText = "";
                String desc;
                String text;
                Intent intent;

                // The service's now-playing text is preferred; the no-track text counts as empty,
                // and the URI of a remote track is appended after a space.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    desc = this.audioService.getNowPlayingText();

                    if (desc != null && desc.length() > 0 && !desc.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, desc);
                    }

                    item2 = this.audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }

                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no loaded track in the service, the local current track is described
                    // instead.
                    shareText = buildTrackDescription(this.playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string with the app name.
                text = shareText.length() == 0 ?
                        getString(R.string.listening_to, AppTheme.getAppName(this, this.accentColor)) : shareText;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                return true;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, Audio479201.this, audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Checks the shuffle and repeat entries that match the stored modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                int selectedMenuItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = shuffleMenu.findItem(selectedMenuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeMenuItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        modeMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = modeMenu.findItem(modeMenuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that a non-configuration instance was handed over.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything the activity needs after recreation: the pending info track, the failed
     * stream URL, the info dialog fields and scroll offset, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running; its presence is what makes onCreate set canceling.
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view so the info dialog reopens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);

        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);

        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_REFRESH_PROGRESS, this.progressStartPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Plays one track: the local selection moves first, the track is read from the adapter, and
     * with a bound service it receives this playlist and a PLAY intent for that index. If the
     * service is not bound yet, the same intent is used to bind, and the connection callback
     * redraws the UI; without a service or a track nothing is played.
     */
    private void playTrack(int atPosition) {
        if (playlist != null) {
            // Set currently selected track index of playlist
            playlist.setCurrentIndex(atPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(atPosition) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);

                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, Audio479201.this, audioService.getClass());

                playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", atPosition);
                startService(playIntent);

                // Dropping the title view makes the redraw look it up again and replace the title
                // with the new track's text.
                titleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;

                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);

                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a newly loaded playlist to the service while keeping its current track: if the
        // service's list differs from the local one and is another playlist altogether, the
        // service is left alone. Otherwise the service's current item is looked up in the loaded
        // list, first as an item, then by URI, and selected there, and the service's player state
        // is copied over. For example, if the service plays URI "b" and the loaded list has "b" at
        // index 1, the loaded list's current index becomes 1.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service list's own index is trusted only while it still points at the
                    // item the service is playing; otherwise the item is searched for again.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the loaded list, -1, leaves its selection unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service holds no playlist, which then simply receives the
            // loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    // BroadcastReceiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns audio service broadcasts into UI updates, ignoring all of them unless the service
         * holds this playlist. State changes set the buttons, blinking and title, followed by a
         * row redraw; position changes move the seek bar, text changes set the title, and errors
         * show their message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateString = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                int playerType = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // While preparing, the pause button already shows and the position is reset to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up here too, since a stop can arrive before the next
                    // refresh has found it.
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

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    // Playing redraws the whole control bar, which also starts the position poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause starts the blinking of the time label, which stays on until a play,
                    // prepare or stop ends it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the track list shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                // An empty text is shown as the no-track string; while the service is stopped, any
                // other title is blanked, as in the Stopped case above.
                String updatedText =
                        intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");

                if (updatedText == null || updatedText.length() == 0) {
                    updatedText = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    updatedText = "";
                }

                setTitleText(updatedText);

            } else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(actionName)) {

            } else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(actionName)) {
                // Error messages replace the title until the next title change.
                String errorMessage =
                        intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the playlist manager: a loaded or expanded playlist replaces the local one, gets the
     * stored modes, is reconciled with the service and shown; a failed load triggers an expansion;
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it tells whether the service
                // held the old local list or none at all.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio479201_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Every load is saved again through the manager.
                    savePlaylist();

                    // A service that held the old list, or none, is switched to the new instance
                    // with its error count reset.
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from the file is built from the resource
                // arrays instead.
                expandPlaylist();

            } else if ("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expansion was requested with
                // saving enabled; the refresh animation stops even when no playlist is returned.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio479201_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.drasaren.Media.aghani.zaman.Audio479201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; save and load errors are ignored here.
                String status = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Runs a fresh CacheSyncTask once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // Any earlier sync is cancelled, so only the newest one can redraw the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Checks cache entries against this playlist on a background thread and reports whether
     * anything changed; onPostExecute then redraws the rows on the main thread. It reads the
     * activity's fields directly, so it sees whichever playlist and services are set while it
     * runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio479201 activity;

        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // wifiMode enables the check for the cached file on disk; removeOnObsolete enables
                // restarting downloads that are still queued.
                boolean wifiMode = NetworkPolicy.isStorageAvailable();
                boolean removeOnObsolete = NetworkPolicy.canDownload();
                boolean error;
                String sourceUrl;

                // With the service present, each track's cache entry is checked against its file,
                // stale playing marks are cleared and the service's current track gets its live
                // state; without it only the file checks run.
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            sourceUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);

                            if (activity.audioCacheService.containsItem(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUrl);

                                // The downloaded flag is kept only when wifiMode is on, a file
                                // name is recorded and that file exists; in every other case it is
                                // cleared and the rows are redrawn.
                                if (cacheItem.downloaded) {
                                    error = false;

                                    if (wifiMode &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {

                                        // Verify that target file exists
                                        File file = new File(activity.audioCacheService.getFilePath((cacheItem.fileName)));

                                        if (file.exists()) {
                                            error = true;
                                        }
                                    }

                                    if (!error) {
                                        activity.audioCacheService.setDownloaded(sourceUrl, false);
                                        refresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag is either
                                    // marked downloaded, when the same file check finds the file,
                                    // or reset to NONE; the rows are redrawn either way.
                                    error = false;

                                    if (wifiMode &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {

                                        // Verify that target file exists
                                        File file = new File(activity.audioCacheService.getFilePath((cacheItem.fileName)));

                                        if (file.exists()) {
                                            error = true;
                                        }
                                    }

                                    if (!error) {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);

                                    } else {
                                        activity.audioCacheService.setDownloaded(sourceUrl, true);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are started again only when removeOnObsolete is
                                // set, and only for cacheable tracks that are not live streams.
                                if (removeOnObsolete && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED unless the
                                    // track is the service's current track in this same list.
                                    if (!samePlaylist) {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                        refresh = true;

                                    } else if (!isCurrentTrack) {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in other states its mark is left as
                            // it is.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                        refresh = true;

                                    } else {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the service only the downloaded flags and DOWNLOADED states are
                    // checked against the files, with the same rules as above.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            sourceUrl = item.uri;

                            if (activity.audioCacheService.containsItem(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceUrl);

                                if (cacheItem.downloaded) {
                                    error = false;

                                    if (wifiMode &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {

                                        // Verify that target file exists
                                        File file = new File(activity.audioCacheService.getFilePath((cacheItem.fileName)));

                                        if (file.exists()) {
                                            error = true;
                                        }
                                    }

                                    if (!error) {
                                        activity.audioCacheService.setDownloaded(sourceUrl, false);
                                        refresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    error = false;

                                    if (wifiMode &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {

                                        // Verify that target file exists
                                        File file = new File(activity.audioCacheService.getFilePath((cacheItem.fileName)));

                                        if (file.exists()) {
                                            error = true;
                                        }
                                    }

                                    if (!error) {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);

                                    } else {
                                        activity.audioCacheService.setDownloaded(sourceUrl, true);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag is the task's result, which onPostExecute unboxes.
            Boolean result = new Boolean(refresh);
            return result;
        }

        protected final void onCancelled() {

        }

        /**
         * A cancelled task does not redraw, so a superseded sync cannot touch the list.
         */
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean refresh = ((Boolean)result).booleanValue();

                if (refresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
