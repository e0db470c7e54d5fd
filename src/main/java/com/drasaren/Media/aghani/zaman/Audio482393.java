/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or, when
 * it needs expansion, loaded and expanded by Audio482393_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist handed to the service through
 * alignPlaylist. AudioServiceReceiver, the one-second progressUpdater loop and the BlinkTimer keep
 * the controls in step with the service. Shuffle and repeat modes live in a shared preferences
 * file and are reapplied to every rebuilt playlist. Row context menus set ringtones through a
 * permission chain, share text, fetch track metadata and drive the cache service.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import com.drasaren.Media.aghani.zaman.Playlist.PlaylistExpander;
import com.drasaren.Media.aghani.zaman.Playlist.PlaylistSource;

/**
 * Acts as its own click listener for the transport buttons (onClick), as the adapter's row tap
 * listener (onItemClick) and as the adapter's context menu builder (onCreateTrackMenu).
 * Menu choices come back through onContextItemSelected. In that path the group id picks the action
 * and the item id carries the row index.
 */
public class Audio482393 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks "not yet chosen"; onCreate replaces it with AppTheme.getDefaultColor, and the share
     * paths turn it into a label when no track text is available.
     */
    int accentColor = -1;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo fills them
     * and onPrepareDialog copies them into the views. onSaveInstanceState and onCreate carry them
     * over so a recreated activity can show the same dialog again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo" so a recreated activity knows a fetch was in flight, and it is cleared
     * when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; each listener callback sets it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * Last URI or status text that produced a metadata error; isNewErrorHtml compares against it
     * so a live stream that already failed is not fetched again. It is volatile, so a write made
     * on any thread is seen by all others.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the track resources need expansion by the playlist manager. Only then does onStop
     * save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the service connection and the playlist exist;
     * whichever of onServiceConnected or refreshPlaylistView handles it clears the flag.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * refreshMenuItem exists only when needRefreshAction kept the refresh item in the menu.
     * startProgressPending records a showRefreshAction call made before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Ringtone request carried across the permission dialogs and the system settings screen; -1
     * means nothing pending. The type is the context menu group (1 ringtone, 2 notification, 3
     * alarm) and doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced in applyToolbarTheme; primary tints the buttons and labels, secondary tints the
     * shuffle and repeat indicators when those modes are off.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect. bindRequested
     * stops a second bindService while a bind is already in flight. onStop clears both after
     * unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. The metadata callbacks
     * use it to move UI work onto that thread.
     */
    private final Handler mainHandler = new Handler();
    private PlaylistCacheTask cacheTask;
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView first sees both the service
     * and a playlist.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private AudioCacheManager cacheManager;
    /**
     * Player service connection. On connect it refreshes the UI, reconciles the activity's
     * playlist with the one the service already holds, and then starts any pending autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through reference.get(); every later step checks
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so the controls first reflect
            // whatever the service is already doing.
            updatePlayerUi();
            // A pause that began before binding produces no new state broadcast here, so blinking
            // is started directly when the service is paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // The service holds no tracks, so it takes this playlist. errorCount 0 and
                // auto-resume off keep playback from starting just because a playlist arrived.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    // Same tracks: the activity adopts the service's instance so both share one
                    // current index and player state. The adapter is rebound so row highlighting
                    // follows the service.
                    playlist = service_playlist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // An explicit row from the launch intent wins over playFirstPending. Both are
                // cleared so the request fires only once even if the connection is re-established.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, because the service may have
            // been created with different modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference, which onDestroy
            // drops.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection; nothing is done with cacheManager on connect, it is only cleared
     * on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // selectCache is given the shared cache file name before mergeAndDelete is given this
            // activity's own cache file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio482393_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible is the visibility applied on this tick and is then flipped, so
                // successive ticks alternate VISIBLE and INVISIBLE; stopBlink later forces the
                // label back to VISIBLE.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling progress loop started by updatePlayerUi. Each run copies the service
     * position into the seek bar and time label and posts itself again after 1000 ms only while
     * the service is playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // onStop sets seekBar to null, so a run already posted before stopping exits here
                // instead of touching released views.
                if (seekBar == null) {
                    return;
                }
                int now = audioService.getPosition();
                // -1 means the service has no position yet; the label then shows 0:00. Otherwise a
                // position such as 75000 ms is formatted by TimeFormatter.
                if (now != -1) {
                    seekBar.setProgress(now);
                    setCurrentTime(TimeFormatter.format(now));
                } else {
                    seekBar.setProgress(now);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. With title "Song", no album, artist "Band" and year
     * "1999" the detail part is "Song (Band, 1999)". A remote item also gets a space and its URI
     * appended. The result is always passed through R.string.listening_to, and a null item formats
     * an empty text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumValid = album != null && album.length() > 0;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean yearValid = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. Within them the fields keep the order album, artist, year, joined by
                // ", ".
                if (albumValid || artistValid || yearValid) {
                    String details = title + " (";
                    if (albumValid) {
                        details += album;
                        if (artistValid) {
                            details = details + ", " + artist;
                        }
                        if (yearValid) {
                            details = details + ", " + year;
                        }
                    } else if (artistValid) {
                        details += artist;
                        if (yearValid) {
                            details = details + ", " + year;
                        }
                    } else if (yearValid) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Remote items carry their URI so the recipient gets something playable. Local
                // items share only the title, because their URI names a file on this device.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the URI alone is used, and an item with neither gives an empty
                // text inside the formatted sentence.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, after canWriteSettings or the settings screen. The
     * pending fields are stored first so the rationale dialog and onRequestPermissionsResult can
     * recover the request. Without storage permission the request code is the ringtone type
     * itself, 1 to 3, which onRequestPermissionsResult maps back.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the storage write
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE, which asks the system for the
                            // permission; any other button drops the pending request so a later
                            // result cannot act on it.
                            case -1:
                                ActivityCompat.requestPermissions(Audio482393.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system dialog is shown directly, with the ringtone type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Menu types map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
        // (2) and 3 to TYPE_ALARM (4), which is also what getRingtoneTypeLabel expects. An unknown
        // type sets nothing.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }
        // Permission was already granted, so the request is finished and the pending state is
        // cleared here rather than in onRequestPermissionsResult.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. The max age is forwarded
     * unchanged: onCreate passes 0 when restoring a track info dialog, otherwise 86400000 ms (24
     * hours). The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.action.LOAD", null, this, Audio482393_PlaylistManager.class);
        loadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482393_playlist.json");
        loadIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a metadata fetch. Clearing trackInfoTask and pendingTrackInfoItem first means a
     * later onSaveInstanceState does not save the item as still loading. The dialog work is posted
     * to mainHandler so it runs on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    // The progress dialog (id 3) is removed, not just dismissed, so the next
                    // request builds a fresh one through onCreateDialog.
                    Audio482393.this.removeDialog(3);
                    // With no metadata, or the shared empty instance, the title is the item title
                    // alone and the stream section stays empty, so onPrepareDialog hides it.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        shoutcast = "";
                        Audio482393.this.trackInfoTitle = item.title;
                    } else {
                        // The stream name goes below the title after a blank line, for example
                        // "Title", empty line, "Stream name". Each statistic of the stream section
                        // sits on its own line, and only the last one, bitrate, has no trailing
                        // separator.
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio482393.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            Audio482393.this.trackInfoTitle = item.title;
                        }
                        shoutcast = Audio482393.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcast += Audio482393.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + separator;
                        shoutcast += Audio482393.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + separator;
                        shoutcast += Audio482393.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + separator;
                        shoutcast += Audio482393.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    Audio482393.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so those sections are hidden
                    // whatever the item carries; the description comes from the item itself.
                    Audio482393.this.trackInfoArtist = "";
                    Audio482393.this.trackInfoAlbum = "";
                    Audio482393.this.trackInfoYear = "";
                    Audio482393.this.trackInfoDescription = item.description;
                    Audio482393.this.trackInfoScrollY = 0;
                    Audio482393.this.showingTrackInfo = true;
                    Audio482393.this.showDialog(2);
                    Audio482393.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on gets the primary tint and keeps its current drawable. Sequential or any other
     * mode restores the shuffle icon with the secondary tint. The method does nothing when the
     * indicator is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
     * indicator, stores the mode and shows the toast. getShuffleMode reads the mode back, so every
     * later playlist rebuild picks it up.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist svcPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when it does not already contain all of the
            // local playlist's items, which avoids shuffling the same tracks twice in one call.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !svcPlaylist.matches(this.playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so a getShuffleMode call that follows at once already sees
        // the new name.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat-one gets its own icon. Repeat-all and repeat-one use the primary tint, while off and
     * unknown modes use the plain repeat icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service is updated first, so the next track change already follows the new mode. The
     * mode is then stored under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener object is registered for both choices, so each caller must branch on the which
     * argument it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A play request counts only when the service is playing this activity's playlist. Exactly one
     * of the play and pause buttons is visible. The views are looked up lazily because the music
     * controls are inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks the
     * path the cache service reports for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from the last recorded error. While lastBadHtml is
     * still null, every non-null value counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Null or empty text is ignored. The Toast is created on first use with empty text and then
     * only has its text swapped.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * First step of the ringtone chain when the app may not modify system settings. A positive
     * answer opens the system WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult resumes with setRingtoneWithPermission once the permission is granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        // MANAGE_WRITE_SETTINGS takes a package: URI so the settings screen opens
                        // directly on this app's toggle.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                        Audio482393.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void alignPlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service or a new playlist. When the service holds no
        // playlist, the new one is handed over without any index matching.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // If the service's playlist is neither equal to the old local playlist nor the
                // same tracks as the new one, the service is playing something else and is left
                // untouched.
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by URI. Example: the service plays b.mp3, which moved from row
                    // 3 to row 5 in the new list, so the new list's current index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so row highlighting and savePlaybackState see what
                // the service is actually doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            // errorCount is reset after the handover, as every other setPlaylist call in the
            // activity does.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Tints the transport controls. An argument of -1 means no swatch colour is available, so the
     * primary colour comes from the toolbar_theme attribute; if that attribute is absent too,
     * primaryIconColor keeps its previous value.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryIconColor = primaryColor;
            }
        } else {
            this.primaryIconColor = primaryColor;
        }
        // Secondary starts equal to primary and is replaced by the theme's accent when a toolbar
        // theme exists; accentColor receives primary as its fallback.
        this.secondaryIconColor = this.primaryIconColor;
        int themeRes2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes2), this.primaryIconColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv2 = (ImageView) findViewById(R.id.pause);
        if (iv2 != null) {
            iv2.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryIconColor);
        }
        TextView tv2 = (TextView) findViewById(R.id.time_current);
        if (tv2 != null) {
            tv2.setTextColor(this.primaryIconColor);
        }
        ImageView iv3 = (ImageView) findViewById(R.id.prev);
        if (iv3 != null) {
            iv3.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv4 = (ImageView) findViewById(R.id.next);
        if (iv4 != null) {
            iv4.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv5 != null) {
            iv5.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv6 != null) {
            iv6.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv3 = (TextView) findViewById(R.id.time_total);
        if (tv3 != null) {
            tv3.setTextColor(this.primaryIconColor);
        }
    }

    /**
     * Takes a RingtoneManager type (1, 2 or 4). External storage must be mounted ("mounted" is
     * Environment.MEDIA_MOUNTED). Live streams cannot become ringtones, and a phone ringtone needs
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        AudioItem item = null;
        // Every path inside this block returns, so the no-storage toast at the end is reached only
        // when storage is not mounted.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // Checked before the telephony test, so a live stream always gets the
                    // live-stream message, whatever the type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The folder goes along because item URIs may be relative to the playlist
                        // folder, as in the asset lookup of onPrepareDialog.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // getRingtoneTypeLabel throws for types other than 1, 2 and 4, so callers must pass the
        // mapped RingtoneManager type.
        String ringtoneType = getRingtoneTypeLabel(type);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneType}), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Starts a row. The local index is moved first so the list highlights it at once. The item is
     * read through the adapter, and nothing happens without an adapter item or a connected
     * service. That is why early autoplay requests wait in autoPlayTrack or playFirstPending.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The adapter's item is used to decide whether the row exists; an adapter without that
        // index returns no item and the call stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            // The service gets the full playlist with autoplay off, and the play action then names
            // the row through TRACK_INDEX.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes setTrackTitle look it up again on the next
                // update.
                this.trackTitleView = null;
                // If the service is not yet bound, binding is started and the UI refresh is left
                // to onServiceConnected.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updatePlayerUi();
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager types 1, 2 and 4 and throws IllegalArgumentException for
     * anything else, including the menu group 3 before it is mapped to 4.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is kept even when the view is missing: it is saved in instance state, and
     * updatePlayerUi and the receiver compare it with the no-track text to decide whether to
     * overwrite the title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The manager
     * receives a base playlist (storage key, stored modes, class name as id) and the four resource
     * array ids, and saves the result to the JSON file when done. PLAYLIST_EXPANDED then installs
     * the playlist and hides the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482393_PlaylistManager.class);
        // The storage key must match the one used when onCreate builds the playlist directly, so
        // both paths share stored data.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio482393/playlist_909424_794654_482393";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The base playlist is handed over through the manager's static slot before the intent
        // starts the service.
        Audio482393_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482393_track_files);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482393_track_titles);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482393_track_descriptions);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482393_track_types);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482393_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or records it in startProgressPending when the menu does not
        // exist yet.
        showRefreshAction();
    }

    /**
     * Shows the current playlist and then consumes a deferred autoplay request. The adapter is
     * created once and afterwards only given the new playlist. Does nothing when the RecyclerView
     * is missing.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio482393));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        startCacheSync();
        // Scrolls back to the row savePlaybackState stored as "listIndex", or to row 0 when none
        // was stored.
        SharedPreferences savedState = getPreferences(0);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts only if the service is active, or paused on a different playlist.
        // Example: the service is paused on these same tracks, so nothing is started, which keeps
        // the user's paused position.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameQueue = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // autoPlayTrack is cleared whether or not it played; playFirstPending is cleared
                // at the end of this block once a decision was made.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameQueue)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.playFirstPending) {
                boolean sameQueue2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameQueue2)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.playFirstPending = false;
        }
    }

    /**
     * Fixed file name, so the shuffle and repeat modes are shared by every activity that uses this
     * name.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
     * apply only when getAudioPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode under "PLAYLIST_MODE", defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Remembers the first fully visible row for refreshPlaylistView and, when a playlist exists,
     * its player state and current index. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a single row taller than the screen;
            // row 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences savedState = getPreferences(0);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same tracks as this activity, whatever its playback state.
     * Playing, paused and stopped all count.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before API 23 apps may write system settings without asking, so only newer releases consult
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE (0) reports none, which
     * hides the ringtone menu entry and refuses phone ringtones in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * When the menu item already exists the progress is shown on it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        // Without a menu item yet, the request is remembered so onCreateOptionsMenu can replay it.
        this.startProgressPending = this.refreshMenuItem == null;
    }

    /**
     * Clears startProgressPending as well, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressPending = false;
    }

    /**
     * Redraws the transport bar from the service. The seek bar is looked up on every call because
     * onStop drops it. When the service is not on this playlist, everything resets to a no-track
     * state and blinking stops.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Also refreshes the rows, because their highlighting depends on whether the service
            // plays this playlist.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Without a loaded track only the progress is reset and the seek bar stays enabled at
            // its old maximum.
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the label only when none is shown or the no-track
                // text is shown, so a NOW_PLAYING_TEXT title is not overwritten on every refresh.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Restarts the progressUpdater loop, which keeps running on its own while playback
                // continues.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed again on every refresh; only the latest one stays on the
            // seek bar.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service is on this playlist;
                    // programmatic setProgress calls from the updater pass fromUser false and are
                    // ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The save intent carries only the file name; the playlist itself goes through the manager's
     * static slot, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.action.SAVE", null, this, Audio482393_PlaylistManager.class);
        saveIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482393_playlist.json");
        Audio482393_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Forces the label back to VISIBLE so blinking never stops on the hidden phase. Nothing
     * happens before the label has been found.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id chooses the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info, 11 to 13 and 19 the cache's, 14 to 18 playback) and the item id carries the row
     * index back to onContextItemSelected. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; a null item gets the
                    // generic menu title instead.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only on devices with telephony, matching the check
                // setRingtone makes later.
                if (this.ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
                // The cache entries, by what the cache holds for the track
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(item.uri) : CacheItem.empty();
                    if (cacheItem.downloaded) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                // The playback entries, each where its handler acts: pause and stop on this list's
                // current track only, reset also on a track the cache holds
                boolean isCurrentTrack = this.audioService != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                if (this.audioService != null && !(isCurrentTrack && this.audioService.isPlaying())) {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack && this.audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                if (isCurrentTrack || (this.audioService != null && this.cacheService != null
                        && this.cacheService.containsItem(this.playlist.getUri(index)))) {
                    menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482393_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the permission is now granted
     * and a request is pending, the chain continues with the storage permission step; otherwise
     * the pending request is dropped. super is always called as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A granted permission with either pending field at -1 does nothing, since there is no
            // row or type to act on.
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
                        setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                        break;
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport bar clicks. Play hands the playlist to the service and starts its current row, or
     * row 0 without a playlist. Prev and next go through the service when it plays this playlist
     * and otherwise only move the local cursor. Shuffle toggles, and repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the playlist over each time, so the service plays this list even
                    // if it held another one; autoplay is left as it was.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is elsewhere, previous and next only move the highlighted row
                // and start no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it agrees with the
                // indicator drawn from the same preference.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches row context actions by group id with the row index as item id. Groups 1 to 3 and
     * 6 come from onCreateTrackMenu, and groups 11 to 19 drive downloads, playback and cache
     * entries. Every listed group consumes the click even when its preconditions fail; unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row, so it is left to the framework.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Ringtone groups first ensure the app may write system settings, then go through the
        // storage permission step.
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, position);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, position);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, position);
                        break;
                    }
                }
                break;
            case 4:
                // Shares the row's describeTrack text as plain text through the system chooser,
                // with a toast instead when the row or the playlist is missing.
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            String toShare = describeTrack(item2);
                            if (toShare.length() == 0) {
                                // Fallback sentence built from the accent colour's label when the
                                // track text is empty.
                                toShare = getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.accentColor)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Track info: the row is remembered and progress dialog 3 is shown; onPrepareDialog
            // starts the matching metadata fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(position);
                    if (item3 != null) {
                        item3.type.isLiveStream();
                        this.pendingTrackInfoItem = item3;
                        showDialog(3);
                        return true;
                    }
                }
                break;
            // Download then play. Only downloadable, non-live rows qualify. The PendingIntent
            // later sends a PLAY action to AudioService with the row, playlist id, manager prefix
            // and title. It also carries a nested load intent so the playlist can be reloaded from
            // its file first.
            case 11:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(position);
                    if (!(item4 == null || !item4.isCacheable() || item4.type.isLiveStream())) {
                        // Distinct request codes from IdGenerator keep the two PendingIntents from
                        // matching each other or earlier ones, since the system reuses a
                        // PendingIntent with equal intent and request code.
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = this.playlist;
                        String title = item4.title;
                        Intent afterIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, this, AudioService.class);
                        afterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", position);
                        afterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            afterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", playlist2.id);
                        }
                        afterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio482393_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            afterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio482393_PlaylistManager.createLoadIntent(this, "Audio482393_playlist.json");
                        afterIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // With flags 0 an existing matching PendingIntent would be returned as is;
                        // a null result means none could be made, and the user is told the service
                        // cannot start.
                        PendingIntent afterDownload = PendingIntent.getService(this, requestCode, afterIntent, 0);
                        if (afterDownload == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        } else if (this.cacheService != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the cache service and carries the
                            // same PendingIntent.
                            this.cacheService.download(item4.uri, false, true, afterDownload);
                        } else {
                            Intent downloadIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item4.uri);
                            downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", afterDownload);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    break;
                } else {
                    break;
                }
            // Download only: same filters as group 11, with autoplay off and no follow-up intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem item5 = this.playlist.getItem(position);
                    if (item5 != null && item5.isCacheable() && !item5.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item5.uri);
                            return true;
                        }
                        Intent i = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item5.uri);
                        i.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the click is consumed and
            // nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item6 = this.playlist.getItem(position);
                    if (item6 != null) {
                        this.cacheService.cancelDownload(item6.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the row, like a row tap.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the service's active row in this same
            // playlist; otherwise the click is consumed silently.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Restart from the beginning. For the active row the service seeks to 0 and the cache
            // position is zeroed; for any other row only the cached position is zeroed. The rows
            // are redrawn only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    // Autoplay is turned off before seeking so the seek does not start playback on
                    // its own.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                        positionReset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when the service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item7 = this.playlist.getItem(position);
                    if (item7 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item7.uri);
                            return true;
                        }
                        Intent i2 = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i2.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", item7.uri);
                        startService(i2);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached after a break in any listed group, so those groups always report the click as
        // handled.
        return true;
    }

    /**
     * Sets up the screen, restores saved dialog and refresh state, and picks how to obtain the
     * playlist. When the manager is idle, expandable tracks are loaded asynchronously, and other
     * tracks are built at once from resources and shown. When the manager is already busy, no new
     * job starts and its broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean autoShowTrack = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482393_activity_title);
        // The music controls live in a ViewStub; if inflating yields nothing, the stub is hidden
        // and the lazy lookups elsewhere simply find no views.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            musicStub.setInflatedId(-1);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when only row contents change,
        // which the frequent notifyDataSetChanged calls rely on.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppTheme.getDefaultColor(this);
        }
        // Keys here mirror onSaveInstanceState. A restored open dialog or in-flight fetch sets
        // autoShowTrack, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            boolean isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingTrackInfo;
            autoShowTrack = isShowingTrackInfo;
            // "LastBad7Html" must match the key written in onSaveInstanceState exactly, or the
            // last error is lost on rotation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                autoShowTrack = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The AutoPlayTrack extra is read on every creation, including recreation after rotation,
        // since getIntent returns the same launch intent.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always reset here; only the service connection or refreshPlaylistView acts on it.
        this.playFirstPending = false;
        // Starting a second load while the manager is loading or expanding would race with the
        // pending broadcast, so a new job starts only when the manager is idle.
        if (!Audio482393_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482393_track_types, R.array.Audio482393_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // needRefreshAction keeps the refresh menu item for expandable playlists.
                loadPlaylist(autoShowTrack ? 0L : 86400000L);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the stored modes, so the list appears without waiting for a broadcast.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio482393/playlist_909424_794654_482393";
                PlaylistExpander configured = expander.fromResources(this, R.array.Audio482393_track_files, R.array.Audio482393_track_titles, R.array.Audio482393_track_descriptions, R.array.Audio482393_track_types);
                configured.source = PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                this.playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // After rotation the flags came from the saved state. On a fresh start with the
            // manager busy they are computed again from the resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482393_track_types, R.array.Audio482393_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If an expansion is running, its progress is shown now, or deferred until the menu
            // exists.
            if (Audio482393_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take colours from the theme until a toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * metadata fetch; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Closing the info dialog by button or by cancel clears showingTrackInfo, so it is
                // not restored after rotation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, but only
                // while a task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is kept as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) unless disabled. The
     * refresh item stays only for playlists that need expansion, and a progress request made
     * before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                // The share item is made an always-shown action with its icon, or removed when
                // sharing is disabled.
                shareMenu.setShowAsAction(2);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(2);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When no refresh action is needed the field is cleared, so showRefreshAction and
        // hideRefreshAction later only touch the pending flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ads are attached again once the delayed ad load signals readiness.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callbacks do not show dialogs on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll position and expands the playlist again.
     * Share describes the service's current track, or the local current row, or falls back to the
     * accent label. Repeat entries need a playlist. The shuffle entries leave handled false, so
     * super is still asked about them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshPlaylistView can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's title is used unless it is empty or the no-track text. For a
                // remote item the URI follows after a space, or stands alone when there was no
                // title.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    // Without a service track, the local current row is described when there is
                    // one.
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                // Fallback sentence when neither the service nor the playlist yields text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, this.accentColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries are ignored without a playlist and then fall through to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // Stop is handled even without a service, so the menu entry never reaches super.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they appear. Dialog 2 shows each section only when its text is
     * non-empty. Dialog 3 starts the metadata fetch that matches the pending item's kind: live
     * stream, asset or local file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Views are filled only while showingTrackInfo is set and the view exists; a stale dialog
        // 2 shown otherwise keeps its old contents.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of a section are hidden or shown together, so no empty
                // heading is left on screen.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown,
                        // the only section expected to need scrolling.
                        final ScrollView sv2 = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv2 != null) {
                            // Posted to the scroll view rather than applied at once, so it runs
                            // after the current pass has set the new text.
                            sv2.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Read into a final local so the listener callbacks keep the item even after the field
            // is cleared.
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                // Live streams query the stream server for listener statistics, unless this URI is
                // the last one that failed.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewErrorHtml(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        MetadataCallback liveListener = new MetadataCallback() {
                            // A status error records the failing value as the last bad one and
                            // shows a toast; onResult then shows the info without statistics.
                            @Override
                            public final void onError(String html, int code) {
                                trackInfoTask = null;
                                removeDialog(3);
                                showToast(getString(R.string.error_html_status, new Object[]{html}));
                                if (isNewErrorHtml(html)) {
                                    lastBadHtml = html;
                                }
                            }

                            // Success shows the statistics; pendingTrackInfoItem is cleared inside
                            // showTrackInfo.
                            @Override
                            public final void onResult(StreamMetadata metadata) {
                                trackInfoTask = null;
                                removeDialog(3);
                                showTrackInfo(pendingItem, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(liveListener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    // The stream failed before, so no network request is made and the info is
                    // shown at once without statistics.
                    showTrackInfo(pendingItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = pendingItem;
                // Shared listener for the asset and local file fetches: a file gives its tags, not a
                // stream status, and they fill the artist, album and year rows (blank when the
                // file could not be read).
                TrackInfoListener mdl = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = pendingItem.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = pendingItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are opened inside the playlist folder when one is set. Example:
                // folder "music" and URI "a.mp3" open "music/a.mp3"; an empty folder opens
                // "a.mp3".
                if (pendingItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(mdl);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetName = pendingItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // The asset cannot be opened, so the task is dropped and, on the main
                        // thread, the dialog shows the item without metadata.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showToast(getString(R.string.error_cant_get_metadata));
                                    removeDialog(3);
                                    showTrackInfo(pendingItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining items are read as local files by URI.
                LocalMetadataTask localTask = new LocalMetadataTask(mdl);
                this.trackInfoTask = localTask;
                localTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // No pending item, for instance after recreation without a saved one: a toast explains
            // and the progress dialog is removed.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        showToast(getString(R.string.error_cant_get_metadata));
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (!(item == null || (subMenu = item.getSubMenu()) == null)) {
            // Sequential ticks "off"; any other shuffle mode ticks "on".
            MenuItem item2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item2 != null) {
                item2.setChecked(true);
            }
        }
        MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (!(item3 == null || (subMenu = item3.getSubMenu()) == null)) {
            int checked_item = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    checked_item = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checked_item = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem item4 = subMenu.findItem(checked_item);
            if (item4 != null) {
                item4.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. A grant (0) sets the pending row
     * with the mapped type, 3 becoming 4, TYPE_ALARM. The pending fields are cleared for every
     * result, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
     * SAVED reloads with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio482393_PlaylistManager.readStatus(this);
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

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The pending item is written only when non-null, so
     * its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset of an open info dialog is captured here so onPrepareDialog can
        // scroll back after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service unless bound or a bind is in flight; flag 1 is BIND_AUTO_CREATE.
     * Each receiver is registered only while its field is null, and onStop unregisters and nulls
     * them so every start registers exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action and PLAYER_TYPE 0 travel with the bind intent.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts arrive through LocalBroadcastManager, so they come only from inside
        // this process.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        // Runs before the connection arrives, so the bar first shows the no-track state until
        // onServiceConnected refreshes it.
        updatePlayerUi();
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache task is cancelled, the service unbound, the receivers
     * unregistered, and the cached views dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving while the manager is busy could write the file at the same time as its own job,
        // so it is skipped then.
        if (this.playlistExpandable && !Audio482393_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in flight is unbound too, and both flags are reset so the next onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // A null seekBar makes any posted progressUpdater run exit, and both views are looked up
        // again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        hideRefreshAction();
    }

    /**
     * Called with toolbar swatch colours; -1 marks a missing colour. The background tints the
     * music controls, and the foreground goes to applyToolbarTheme, where -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player service broadcasts. Every broadcast is ignored unless the service is on this
     * playlist, so events from another screen's playback do not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                    intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws
                    // for a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button right away and resets
                        // the bar to 0:00 before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (Audio482393.this.seekBar != null) {
                                Audio482393.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar; the title is blanked only when a real title was
                        // shown, so the no-track text stays.
                        case Stopped:
                            if (Audio482393.this.seekBar == null) {
                                Audio482393.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Audio482393.this.seekBar != null) {
                                Audio482393.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Blanking rather than showing the no-track text leaves updatePlayerUi
                            // free to keep the empty label until a new title arrives.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused keeps the position and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the active row's icon follows
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored when the bar is not available; the seek position is shown as both
                    // progress and formatted time.
                    if (Audio482393.this.seekBar != null) {
                        int position = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                        Audio482393.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track message. While stopped, a new text is
                    // blanked when a real title is already shown, matching the Stopped case.
                    String trackTitle = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)
                        && "com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title with the service's message, when it sends
                    // one.
                    String errorMessage = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, align it with the service and redraw; LOADED also saves it back.
     * NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when there is no service,
                // when the service has no playlist, or when the service holds the same tracks as
                // the old local playlist.
                boolean isSamePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands results back through its static slot, the same slot
                // savePlaylist and expandPlaylist fill.
                Playlist savedPlaylist = Audio482393_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligning before the view refresh means refreshPlaylistView sees the service
                    // already on the new list when it decides about autoplay.
                    alignPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Loaded playlists are saved again right away through the same static slot.
                    savePlaylist();
                    // When the service was on the old copy it is moved to the new instance, so
                    // both share one current index.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved or too old: the playlist is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist2 = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist savedPlaylist2 = Audio482393_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist2 != null) {
                    playlist = savedPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    alignPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist2) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Expansion is over, with or without a result, so the refresh progress is hidden.
                hideRefreshAction();
            } else if (!"com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.drasaren.Media.aghani.zaman.Audio482393.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors change the UI; loading and saving errors are ignored.
                String statusValue = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Runs a fresh PlaylistCacheTask once both the playlist and the cache service are there
    private void startCacheSync() {
        if (this.playlist != null && this.cacheService != null) {
            if (this.cacheTask != null) {
                this.cacheTask.cancel(true);
            }
            this.cacheTask = new PlaylistCacheTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * Background pass that reconciles the cache service's record of every playlist row with the
     * cached files, the wifi-only and connection policy, and the service's current track. It
     * returns whether anything changed, and onPostExecute then redraws the rows unless the task
     * was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio482393 activity;

        PlaylistCacheTask() {
        }

        /**
         * Returns false at once without a playlist or a cache service. Cancellation is checked
         * before each row, so onStop's cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentItem;
            boolean hasChanges = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
                return new Boolean(false);
            }
            // The network policy is read once per pass, so every row is judged against the same
            // wifi-only and connection state.
            boolean wifiOnly = NetworkPolicy.isStorageAvailable();
            boolean isConnected = NetworkPolicy.canDownload();
            if (activity.audioService != null) {
                // Only when the service holds the same tracks is its current item used; otherwise
                // the rows are compared with a placeholder item.
                boolean isSame = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (isSame) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int size = playlist.size();
                // For each cached row the downloaded flag and state are brought in line with
                // cacheFileExists. Queued rows start downloading when connected, and stale PLAYING
                // or STREAMING marks on rows other than the current one become STOPPED.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(wifiOnly && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    hasChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }
                            // The state read here was fetched before the updates above, so the
                            // queued and playing checks use the row's earlier state.
                            CacheItem.CacheState state = cacheItem.state;
                            if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The current row's cache state follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; this runs even for rows the cache
                        // does not list yet.
                        if (isSame && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                hasChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service only the downloaded flags and DOWNLOADED states are
                // reconciled; no play states change.
                int size2 = playlist.size();
                for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                    AudioItem item2 = playlist.getItem(i2);
                    if (item2 != null) {
                        String uri2 = item2.uri;
                        if (activity.cacheService.containsItem(uri2)) {
                            CacheItem cacheItem2 = activity.cacheService.getCacheItem(uri2);
                            if (cacheItem2.downloaded) {
                                if (!(wifiOnly && activity.cacheFileExists(cacheItem2.fileName))) {
                                    activity.cacheService.setDownloaded(uri2, false);
                                    hasChanges = true;
                                }
                            } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiOnly && activity.cacheFileExists(cacheItem2.fileName)) {
                                    activity.cacheService.setDownloaded(uri2, true);
                                } else {
                                    activity.cacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            // True when any row's cache record was changed, which makes onPostExecute redraw the
            // rows.
            return new Boolean(hasChanges);
        }

        /**
         * Skips the redraw after cancellation or when nothing changed, and when the activity's
         * list is gone.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean hasChanged = (Boolean) obj;
            if (!isCancelled() && hasChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
