/*
 * Shows a list of audio tracks with playback controls, and plays them through a bound AudioService
 * while a bound AudioCacheService handles downloads. The list is either built straight from
 * resource arrays or loaded, expanded and saved as a JSON file by Audio482388_PlaylistManager,
 * which hands results back through its static last-playlist slot and a local broadcast. onStart
 * binds both services and registers three local receivers, and onStop saves the list and undoes
 * all of that. Long-pressing a track opens a menu for ringtone, share, track info, download and
 * playback actions. Setting a ringtone needs the write-settings grant and then the storage
 * permission, and the pending request is carried between those steps in two fields.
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
import android.media.AudioManager;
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
 * The activity itself receives clicks on the control buttons, and PlaylistAdapter calls it back
 * for row taps (onItemClick) and for building a row's context menu (onCreateTrackMenu).
 */
public class Audio482388 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not set yet; onCreate fills it from AppTheme.getDefaultColor, and it is later
     * passed to AppTheme.getAppName to build the fallback share text.
     */
    int appId = -1;
    /**
     * Inflated only by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, and both skip the work while it is null.
     */
    private View trackInfoView;
    /**
     * Set by onToolbarSwatchReady and used as the background colour of the music controls.
     */
    private int toolbarColor;

    // Runs a fresh CacheSyncTask once both the playlist and the cache service are there
    private void startCacheSync() {
        // Both the cache-service connection and refreshPlaylistAdapter call this, and the two can
        // arrive in either order, so whichever call finds both objects present is the one that
        // starts the sync.
        if (playlist != null && audioCacheService != null) {
            // The previous task is cancelled first so that only one sync loop is walking the
            // playlist; cancel(true) makes its loop stop at the next isCancelled check and makes
            // its onPostExecute skip the adapter refresh.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task has no constructor arguments; it reads the playlist and both services
            // through this reference, so it must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs in the background to reconcile the cache service's records with the files on disk and
     * with live playback state. It returns whether any record changed, and onPostExecute uses that
     * to decide whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio482388 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // These activity fields are read from the background thread; the playlist is captured
            // once here, so a list swapped in later is picked up only by a new task.
            Playlist tracks = activity.playlist;
            boolean updated = false;
            if (tracks != null && activity.audioCacheService != null) {
                // When this is false, every record counts as having no file: downloaded flags are
                // cleared and DOWNLOADED states fall back to NONE.
                boolean autoCacheEnabled = NetworkPolicy.isStorageAvailable();
                // Gates only the start of queued downloads below; the on-disk reconciliation runs
                // whatever this returns.
                boolean queueEnabled = NetworkPolicy.canDownload();
                if (activity.audioService != null) {
                    // When the service is playing a different list, no row of this list is treated
                    // as current: the comparison item becomes AudioItem.empty(), and the
                    // current-track branch further down also requires isCurrentPlaylist.
                    boolean isCurrentPlaylist = tracks.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = tracks.size();
                    // The isCancelled check lets a newer sync or onStop end this loop early;
                    // changes already made stay in the cache service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = tracks.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);
                            // Only tracks the cache service already has a record for are
                            // reconciled in this block; other tracks can still get a state below
                            // if they are the one playing.
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Two mismatches are repaired. If a record is flagged downloaded
                                // but its file is missing, the flag is cleared. If a record is in
                                // state DOWNLOADED but not flagged, it is flagged when the file
                                // exists and otherwise reset to NONE. Either repair marks the
                                // result as changed.
                                if (cacheItem.downloaded) {
                                    if (!(autoCacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading only when downloads are
                                // allowed and the track is cacheable and not a live stream. This
                                // does not mark the list as changed, because the cache service is
                                // the one that moves the state on.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // For the current track, the live service state is written over the
                            // cache status: STREAMING or PLAYING, chosen by isStreaming, while
                            // playing, and PAUSED while paused. A stopped service writes nothing
                            // here.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded-flag repair runs. The
                    // continue statements skip tracks that need no change, so only a real repair
                    // reaches updated = true.
                    int count2 = tracks.size();
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem item2 = tracks.getItem(i2);
                        if (item2 != null) {
                            String url2 = item2.uri;
                            if (activity.audioCacheService.containsItem(url2)) {
                                CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(url2);
                                if (cacheItem2.downloaded) {
                                    if (autoCacheEnabled && activity.cacheFileExists(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCacheEnabled && activity.cacheFileExists(cacheItem2.fileName)) {
                                        activity.audioCacheService.setDownloaded(url2, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask hands onPostExecute an Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Runs on the UI thread; the list is redrawn only if this task was not cancelled,
            // something changed, and the view still exists.
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not read; the grant is checked
        // directly. If it is granted, the saved menu group and track go on to the
        // storage-permission step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether later updates may overwrite the title.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the playback connection is made and cleared in onDestroy; nearly every caller
     * checks it for null, because it is null until the connection arrives.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It can be replaced by a loaded or expanded list, or by the
     * service's own instance when both are the same list.
     */
    private Playlist playlist;
    /**
     * onStart sets this right after calling bindService, before the connection arrives, so it
     * means that a bind was requested; onStop and a disconnect clear it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Together with the next field, this carries the menu group (1 to 3) and the track index
     * across the permission dialogs, the settings screen and the permission callback; -1 means
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarTint, which onCreate calls, before the indicators
     * are drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    protected RecyclerView playlistView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together with the fields below, this holds the text of the track-info dialog. The fields are
     * filled by the metadata callbacks and saved and restored across recreation, so the dialog can
     * be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll of the track-info dialog; it is saved while the dialog shows and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state, so a recreated
     * activity knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it and
     * clear it.
     */
    MetadataTask trackInfoTask;
    /**
     * The URI of the last live stream whose metadata fetch gave empty metadata; hasNewHtml uses it
     * to skip fetching that stream again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be showing; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheManager pendingCacheItem;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either one is set, so a bind still in flight is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * These flags decide which entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each tick of the blink timer, so the current time alternates between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread; metadata callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * A track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * The service connection or refreshPlaylistAdapter consumes it once, whichever first finds
     * both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482388_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries the service in serviceReference; the cast to ServiceBinder
            // assumes that AudioService is the one answering this bind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // If the service is paused on this same list, the current time starts blinking as soon
            // as the connection is made.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // If the service already holds a non-empty instance of the same list, the activity
            // adopts that instance so it shows the service's current index and state. If the
            // service holds nothing or an empty list, it is handed this one. A different non-empty
            // list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index from the launch intent wins over autoPlayPending, which would
                // start track 0; both are cleared so auto-play happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redraws the shuffle and repeat indicators from the stored modes, now that the
            // service can also answer for them.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects "audio_cache.dat" as the cache file and then merges in and deletes
            // "Audio482388_cache.dat"; the sync then runs against the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio482388_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingCacheItem is cleared on disconnect; audioCacheService itself keeps its last
            // value.
            pendingCacheItem = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text and flips the flag; startTimeBlink and
     * stopTimeBlink run it while playback is paused.
     */
    private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and the time text to the service position and posts itself again 1000 ms
     * later while the service is playing. The loop ends when playback stops or when onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows "0:00" as the time text.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * True when the resource arrays must be expanded through the playlist manager instead of being
     * built directly; it is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh item of the options menu, or null when the menu was built without it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner is wanted while no menu item exists yet;
     * onCreateOptionsMenu applies it once the item is there.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play request, so a play
                    // pressed while the service holds another list switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    // The action string and class come from the bound service, so startService
                    // reaches the same service instance.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the list's own current index moves and the rows are redrawn, and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent4 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent4);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent5 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent5);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = playlistView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Repeat cycles through three modes: OFF goes to ONE_TRACK, then ALL_TRACKS, then
                // back to OFF, with a toast at each step.
                switch (currentRepeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem audioItem;
        // The group id of the menu item picks the action and the item id carries the track index,
        // as set by onCreateTrackMenu. An id of -1 goes straight to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = false;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm. The
            // write-settings grant is checked first and the storage permission after it; when the
            // grant is missing, the user is sent to system settings and the flow resumes in
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem3 = playlist.getItem(itemId);
                        if (audioItem3 != null) {
                            // The text is built from the track's own fields; if it comes out
                            // empty, a "listening to" line with the app name is shared instead.
                            String shareText = describeTrack(audioItem3);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, this.appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;
            // Stores the track and shows the progress dialog; onPrepareDialog then starts the
            // metadata fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play. A PLAY intent for AudioService is wrapped in a PendingIntent for
            // the cache service to fire when the download ends. It carries the track index, the
            // playlist id, the manager's action prefix, the title, and a PendingIntent that loads
            // the saved playlist JSON.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // the system does not treat the two, or those made for other tracks, as
                        // the same PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist mainPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                        if (mainPlaylist != null) {
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", mainPlaylist.id);
                        }
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482388_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio482388_PlaylistManager.newLoadIntent(this, "Audio482388_playlist.json");
                        playIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // A bound cache service is called directly; otherwise the same download is
                        // requested by starting the service with the DOWNLOAD action and the
                        // PendingIntent as an extra.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 only downloads: the direct call, or a DOWNLOAD intent with AUTOPLAY set to
            // false.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one, nothing is
            // cancelled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the service's current track of this same list; any
                // other track falls through without sending a request.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent3);
                    return true;
                }
                break;
            // Reset position. On the playing track the service seeks to 0 and the cached progress
            // is zeroed; on any other track only the cached progress is zeroed, which needs a
            // bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter3 = playlistView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the downloaded file, directly when the cache service is bound or by starting
            // it with the DELETE action otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent intent4 = new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                        startService(intent4);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group ends here or returns earlier, so groups 1 to 19 always report the
        // item as handled; only unknown groups and id -1 reach the superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482388_activity_title);
        // The controls layout is inflated into the stub; passing -1, which is View.NO_ID, lets the
        // inflated root keep its own id. If inflation returns null, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons may already have been looked up, so they are fetched only
        // when still null.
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
        // The recycler is expected in the layout, since it is used without a null check; a fixed
        // size lets RecyclerView skip re-measuring when the data changes.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppTheme.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the info dialog was showing or a fetch was still
        // pending. The bundle keys must match those written in onSaveInstanceState, "LastBad7Html"
        // included.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no auto-play index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not busy loading, an expandable list is loaded from the JSON file with
        // a maximum age of 86400000 ms (one day), or with 0 when the track-info dialog is being
        // restored. A non-expandable list is built at once from the four resource arrays, with the
        // stored modes.
        if (!Audio482388_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482388_track_types, R.array.Audio482388_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L
                        : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio482388/playlist_909424_794654_482388";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio482388_track_files,
                        R.array.Audio482388_track_titles, R.array.Audio482388_track_descriptions,
                        R.array.Audio482388_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading, for example after recreation, so no second load
            // starts; the flags are recomputed only when there is no saved state, and the spinner
            // shows if an expansion is running.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio482388_track_types,
                        R.array.Audio482388_track_files);
            }
            if (Audio482388_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTint to take the colour from the toolbar theme.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog 2 is the track-info dialog, whose content view is kept in trackInfoView. Both OK
        // and cancel clear showingTrackInfo, so the dialog is not brought back after recreation.
        if (i == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        } else if (i == 3) {
            // Dialog 3 is the indeterminate "getting track info" progress dialog. Cancelling it
            // aborts the fetch and removes the dialog, so the next showDialog(3) builds it afresh.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });

            return progressDialog;
        } else {
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; if a spinner was requested before
        // the menu existed, it is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not touch the dialogs after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and playback state, then re-expands the playlist from the
            // resource arrays; the result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat items act only when a playlist exists; without one they pass to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The shuffle items apply the mode and then still pass the item on to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Shares the service's now-playing text when a track is loaded, followed by the URI if
            // the item is remote; otherwise the description of the list's current track. Empty
            // text falls back to a line with the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and the playlist state to the activity's preferences each time
        // the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Fills the info dialog section by section. Each of artist, album, year, stream info
            // and description shows its heading, divider and text only when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the "track has no title" string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is applied in a posted runnable so it runs after the
                        // new text has been laid out; scrolling earlier would be limited by the
                        // old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == 3) {
            // Dialog 3 is being prepared, so the fetch for the stored track starts here.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is fetched with MetadataFetchTask unless its URI is the one
                    // whose last fetch gave nothing; in that case the dialog shows empty metadata
                    // at once.
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataCallback fetcherListener = new MetadataCallback() {

                            @Override
                            public final void onResult(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(fetcherListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                // For files and assets, the callback clears the task, removes the progress dialog
                // and fills each field from the metadata, falling back to the item's own field
                // when the metadata value is null or empty. For example, a metadata title "" and
                // an item title "Intro" give "Intro".
                TrackInfoListener assetFetcherListener = new TrackInfoListener() {

                    @Override
                    public final void onTrackInfo(TrackInfo audioMetadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        String title = audioMetadata != null ? audioMetadata.title : null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        String artist = audioMetadata != null ? audioMetadata.artist : null;
                        trackInfoArtist = artist != null && artist.length() > 0 ? artist : audioItem.artist;
                        String album = audioMetadata != null ? audioMetadata.album : null;
                        trackInfoAlbum = album != null && album.length() > 0 ? album : audioItem.album;
                        String year = audioMetadata != null ? audioMetadata.year : null;
                        trackInfoYear = year != null && year.length() > 0 ? year : audioItem.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened through the asset manager and read with AssetMetadataTask;
                // every other URI goes to LocalMetadataTask as a string.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(assetFetcherListener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String name = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With a playlist folder of "music" and a URI of "a.mp3", the asset path
                        // is "music/a.mp3"; an empty or missing folder leaves the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = audioItem.artist;
                                    trackInfoAlbum = audioItem.album;
                                    trackInfoYear = audioItem.year;
                                    trackInfoShoutcast = "";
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
                LocalMetadataTask localMetadataTask = new LocalMetadataTask(assetFetcherListener);
                trackInfoTask = localMetadataTask;
                localMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no stored track, the progress dialog is removed and an error toast is shown,
            // again from a posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio482388.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entries that match the stored shuffle and repeat modes; a
                // repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
                int i = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem findItem2 = subMenu.findItem(i);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode3 = getRepeatMode();
                int i2 = R.id.repeat_mode_off;
                switch (repeatMode3) {
                    case ONE_TRACK:
                        i2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i2 = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i2);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // The request code is the menu group, 1 to 3, passed by requestStoragePermissionAndSet. A
        // grant (0, PERMISSION_GRANTED) sets the sound with types 1, 2 and 4, the codes
        // getTypeLabel names as ringtone, notification and alarm.
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        // The pending request is cleared whatever the outcome, and also for request codes handled
        // by the superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. A manager status of EXPANDED expands again, and SAVED
        // reloads the file with a one-day maximum age; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus playlistStatus = Audio482388_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no
        // scroll value is written, and the restore side falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first connection is still on its
        // way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set right away, before the connection arrives, so repeated starts do not
        // bind twice.
        if (!cacheBound) {
            bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop nulls the fields on unregistering, so every receiver is registered once
        // per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter(
                    "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter3);
            }
        }
        // Until the service connects, this shows the idle state: a disabled seek bar, zero times
        // and the no-track title.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop, unless the manager is already in the middle
        // of a save.
        if (playlistExpandable && !Audio482388_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The playback service is unbound even when only a bind request is outstanding, and both
        // flags are reset.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopTimeBlink();
        // Dropping these views makes the next start look them up again; a null seekBar also ends
        // the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // -1 for the first colour leaves the controls background unchanged; the second colour is
        // passed on to applyToolbarTint, where -1 means "derive from the theme".
        if (i != -1) {
            toolbarColor = i;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the request, then either asks for the storage permission or, if it is already granted
     * (0), sets the sound at once. Asking ends in onRequestPermissionsResult, with the menu group
     * as the request code.
     */
    private void requestStoragePermissionAndSet(int i, int i2) {
        pendingType = i;
        pendingTrackIndex = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, a confirm dialog explains the request
            // first; only its OK button (-1, BUTTON_POSITIVE) goes on to ask, while any other
            // button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == -1) {
                            ActivityCompat.requestPermissions(Audio482388.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                        } else if (which != -2) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        } else {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // Group 3 maps to type 4, the alarm type in getTypeLabel; groups 1 and 2 keep their own
        // number.
        switch (i) {
            case 1:
                setRingtoneFromItem(i2, 1);
                break;
            case 2:
                setRingtoneFromItem(i2, 2);
                break;
            case 3:
                setRingtoneFromItem(i2, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // True when there is no TelephonyManager or when the device reports any phone type other
        // than PHONE_TYPE_NONE; it decides whether the ringtone entry is offered and whether
        // setting a ringtone is refused.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist() {
        // The list is handed to the manager through its static setLastPlaylist slot before the
        // SAVE request starts, because the intent itself carries only the file name.
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.action.SAVE", null, this, Audio482388_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482388_playlist.json");
        Audio482388_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long j) {
        // The maximum age in milliseconds is passed to the manager together with the file name.
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.action.LOAD", null, this, Audio482388_PlaylistManager.class);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482388_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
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

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(str)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int i, int i2) {
        pendingType = i;
        pendingTrackIndex = i2;
        // OK opens the system screen that lets this package modify system settings, with request
        // code 50; the result resumes the flow in onActivityResult, and any other choice drops the
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (which == -1) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                            startActivityForResult(intent, 50);
                        } else if (which != -2) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        } else {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    }

                }
                , new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created on the first call and gets a new playlist on later calls, so
        // scroll state and the listeners stay attached to the same adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482388));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // A new list needs its cache records checked, so a sync starts here.
        startCacheSync();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the first fully visible row saved by savePlaybackState, 0 when nothing was
            // saved.
            int lastTrackIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastTrackIndex);
            }
        }
        if (!(playlist == null || audioService == null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or is paused on another
                // playlist, so a track already playing from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                // The launch index is consumed even when the service was busy and nothing started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The repeat and shuffle modes live in this named preferences file; the scroll position
        // and player state go to the activity's own preferences from getPreferences.
        return getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // A stored name is turned back into the enum, and the default is OFF when none is
            // stored. Enum.valueOf never returns null and throws for a name that no constant has,
            // so the fallback chain below runs only if getPrefs gives null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            ));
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

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same scheme as the repeat mode, with SEQUENTIAL as the default under the
            // "PLAYLIST_MODE" key.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // If no row is fully visible (-1), 0 is stored.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this lifecycle
                    // step returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean hasNewHtml(String str) {
        // False for a null URI; otherwise true unless this URI is the one recorded after an empty
        // metadata result.
        return str != null && !str.equals(lastBadHtml);
    }

    private void setRingtoneFromItem(int i, int i2) {
        // The sound can be set only while external storage is mounted and the index is valid. Live
        // streams are refused for any type, and a ringtone (type 1) is refused on devices without
        // telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(i2)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && i2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(i2)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private String getTypeLabel(int i) {
        // Callers pass only 1, 2 or 4 here; any other value throws.
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTotalTime(String str) {
        // The time and title views are looked up lazily and cached. onStop nulls trackTitleView
        // and playTrackAt nulls it too, which makes refreshPlaybackUi rewrite the title.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTrackTitle(String str) {
        // statusText is updated even when the view is missing, so the text survives until the view
        // is found or the activity is saved.
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    @Override
    public final void onItemClick(int i) {
        // A negative index is ignored; other values go to playTrackAt.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int i) {
        // Every entry uses the track index as its item id, so onContextItemSelected can find the
        // track again. Entries appear only for a valid index, and the ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            // The cache entries, by what the cache holds for the track
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                }
            }
            // The playback entries, each where its handler acts: pause and stop on this list's
            // current track only, reset also on a track the cache holds
            boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(i);
            // Play is offered whenever the service is bound, unless this very track is the one
            // playing.
            if (audioService != null && !(isCurrentTrack && audioService.isPlaying())) {
                contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentTrack && audioService.isPlaying()) {
                contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
            }
            if (isCurrentTrack || (audioService != null && audioCacheService != null
                    && audioCacheService.containsItem(playlist.getUri(i)))) {
                contextMenu.add(18, i, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    // Builds the "listening to" text from the title, artist, album, year and, when shareable, the track address.
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extra fields go in parentheses, separated by commas. For example, title "Song"
                // with artist "A", no album and year "1999" gives "Song (A, 1999)", and album "B"
                // alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item gets its URI appended after a space; a track with no title is
                // described by its URI alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setShoutcastTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // Non-empty metadata makes the title the item title, a blank line and the current song,
        // when there is one. The stream text lists status, listeners, peak, maximum listeners and
        // bitrate, one per line; status reads online for any non-zero value.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle()
                    : item.title;
            shoutcastText = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + property
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + property
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so the dialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch is finished, so the task and the pending item are cleared before the dialog
        // work is posted.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posted to the handler made on the main thread, so removing and showing dialogs
            // happens there whichever thread delivers the metadata.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Empty metadata records the URI, so reopening info for this stream skips the
                    // fetch until another stream's fetch comes back empty.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // Sequential tints the shuffle icon with the inactive colour and shuffle uses the
            // active colour.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Both the activity's list and the service's list get the mode. The activity's list is
            // reshuffled, and the service's list is reshuffled only when it does not match the
            // activity's, so the same list is not shuffled twice.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name; getShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK uses its own icon and the active colour; ALL_TRACKS uses the plain repeat
            // icon in the active colour; OFF uses the plain icon in the inactive colour.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the activity's list, the indicator and the stored preference all get the
        // new mode, so later reads from any of them agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when the caller reports playing and the service
        // holds this list; exactly one of the two is visible afterwards.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the cache service knows a file for the given path and it exists on disk.
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one. When they differ and are the same logical list,
                // the service's current track is carried over into the new list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while its item still equals the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, and it is then given to
                // the service with a fresh error count.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTint(int color) {
        // With -1, the active colour becomes the foreground colour of the toolbar theme; if no
        // theme resolves, the previous active colour stays. The inactive colour is derived from
        // the active one through the theme, or equals it when no theme resolves.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Play, pause, title, times, previous and next get the active colour, while the shuffle
        // and repeat icons start in the inactive colour until their indicators are updated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    private void playTrackAt(int i) {
        if (playlist != null) {
            // The list's index moves even when no service is bound, so the row is marked current
            // and a later play starts there.
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Playback starts only if the adapter has an item at this index and the service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(i) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482388_PlaylistManager.class);
        // A playlist with only id, source, modes and owner class is stored as the manager's last
        // playlist; the manager expands it from the resource arrays named in the extras, saves it
        // to the file, and reports PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio482388/playlist_909424_794654_482388";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio482388_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482388_track_files);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482388_track_titles);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482388_track_descriptions);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482388_track_types);
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME", "Audio482388_playlist.json");
        intent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service is bound and holds this same list, whatever its playback state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showRefreshAction() {
        boolean pending;
        // Without a menu item yet, the spinner is only marked as pending, and onCreateOptionsMenu
        // applies it later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this list, the bar is enabled and set to the track's duration
            // and position, the times are shown, and the progress loop starts while playing. Any
            // other case resets the controls to the idle state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status text exists, or
                    // it still shows the no-track string, so text set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags are acted on. The service seeks only when it holds this
                        // list, but the time text follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // Rows are redrawn in the idle state so that no row keeps showing playback.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startTimeBlink() {
        if (timeBlinkTimer != null) {
            timeBlinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also makes the time visible, so a blink cannot leave it hidden; without a
        // cached time view the timer keeps running.
        if (timeBlinkTimer != null && currentTimeView != null) {
            timeBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results: a load, a failed load, an expansion and
            // errors.
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is decided before the list is replaced, so it compares the
                // service's list with the previous one; an unbound service or a service on another
                // list keeps its own list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the stored modes, is synced with the service, shown, and
                // saved again; if the service was on the previous version, it is handed the new
                // one too.
                Playlist loaded = Audio482388_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // No saved list could be loaded, so the list is built by expanding the resource arrays
            // instead.
            if ("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // An expanded list is adopted like a loaded one, but not saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                Playlist expanded = Audio482388_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts with a status are examined, and only ERROR_EXPANDING has an
            // effect: it hides the spinner. PlaylistStatus.valueOf throws for a status name that
            // no constant has.
            if (!"com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.drasaren.Media.aghani.zaman.Audio482388.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored while the service plays another list, so this
            // screen only follows its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with zeroed progress. Stopped
                // resets progress and clears a real title. Playing refreshes the whole control
                // area. Paused shows play and blinks the time. Any state change then redraws the
                // rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast without the extra moves the bar to 0.
                    int position = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; non-empty text is blanked when the service
                // is stopped and a real title is already shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast's message replaces the title; a null message leaves it as it is.
            if (!"com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)
                    && "com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
