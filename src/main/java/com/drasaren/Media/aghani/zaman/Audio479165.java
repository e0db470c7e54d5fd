/*
 * Shows a playlist of audio tracks in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The playlist comes from one of two places.
 * Audio479165_PlaylistManager can load, expand and save it in answer to started-service intents,
 * replying with local broadcasts. Otherwise onCreate builds it directly from resource arrays.
 * onStart binds both services and registers three broadcast receivers, and onStop unbinds,
 * unregisters and saves, so the bindings and receivers last from start to stop. Shuffle and repeat
 * modes are stored in shared preferences and pushed into both the local playlist and the service's
 * playlist. Each per-track context menu entry puts its action in the menu group id and the track
 * index in the item id; the entries cover ringtone setting behind permission prompts, sharing,
 * caching, playback and a track info dialog filled by background metadata tasks.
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
 * The activity is its own click listener for the transport buttons, and its own item-click and
 * track-menu listener for the playlist adapter. That is why refreshPlaylistAdapter passes this
 * three times when it builds the adapter.
 */
public class Audio479165 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Returns "audio_event", the lower-cased type name with a suffix. It is static, so it needs no
     * instance state.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;

    // Request code used when asking the user to allow writing system settings.
    private static final int MANAGE_SYSTEM_SETTINGS = 50;

    // General activity members
    int appIconId = -1;
    /**
     * Primary toolbar color from onToolbarSwatchReady, painted onto the music controls bar so the
     * controls match the toolbar.
     */
    private int toolbarColor;

    // Audio service members
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt uses it to
     * choose between binding now and refreshing the UI at once.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * issue a second bind while the first is pending. onStop unbinds when either this or
     * serviceBound is set, because an outstanding bind also needs unbindService.
     */
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcasts from audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcasts from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * While a permission prompt is outstanding, permissionRequestCode holds the ringtone kind 1 to
     * 3 and pendingRingtoneType holds the track index. -1 in both means nothing is pending, and
     * the paths that finish or abandon a request reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Broadcasts from PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;

    // Broadcasts in general
    private LocalBroadcastManager broadcastManager;

    // Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It can be a different object from the service's playlist;
     * isSamePlaylist decides whether the two count as the same list, and onServiceConnected
     * replaces this field with the service's object when they do.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the
     * PlaylistManager. It gates reloading in onRestart and saving in onStop, and it is carried in
     * the instance state so a recreated activity keeps the decision.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter refresh or service connection starts track 0. Both clear it once
     * they have acted on it, and onCreate sets it false.
     */
    private boolean refreshOnResume;
    /**
     * Set when the activity retains state across a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists,
     * which can be expanded again from resources on demand.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner that came before the options menu existed,
     * so onCreateOptionsMenu can show it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh action item, or null when the menu is not built yet or has no refresh action.
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Receives the PlaylistManager's answers to LOAD, EXPAND and SAVE requests. The resulting
     * playlist is not carried in the broadcast; it is read from the manager's getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list. The service is switched to the new list only when
                // it had no list or was already playing this one; playback of some other list is
                // left alone.
                boolean shouldPlay = audioService != null &&
                                     ((audioService.getPlaylist() == null) ||
                                      (audioService.getPlaylist().isSamePlaylist(Audio479165.this.playlist)));

                // The stored modes win over whatever modes the loaded file carried, because they
                // are copied onto the new playlist object below.
                Playlist.RepeatMode order = Audio479165.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio479165.this.getShuffleMode();

                // A null result leaves the current list, the UI and the service untouched.
                Playlist updatedPlaylist = Audio479165_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    Audio479165.this.playlist = updatedPlaylist;
                    Audio479165.this.playlist.repeatMode = order;
                    Audio479165.this.playlist.shuffleMode = mode;

                    // Moves the service's current position into the new object and hands that
                    // object to the service before the adapter redraws, so the highlighted row
                    // matches what is playing.
                    syncWithServicePlaylist(Audio479165.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back with the stored modes applied, so the saved file
                    // agrees with the preferences.
                    savePlaylist();

                    // Hands the list over again only when the earlier check allowed it; errorCount
                    // restarts at zero for the new list.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    // A paused current track restarts the blinking of the elapsed time, which the
                    // UI update just above does not do by itself.
                    if (audioService != null && Audio479165.this.isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded copy, the list is rebuilt from the resource arrays. That
                // request ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean shouldPlay = audioService != null && (
                    (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(Audio479165.this.playlist)));

                Playlist.RepeatMode order = Audio479165.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio479165.this.getShuffleMode();
                Playlist savedPlaylist = Audio479165_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    Audio479165.this.playlist = savedPlaylist;
                    Audio479165.this.playlist.repeatMode = order;
                    Audio479165.this.playlist.shuffleMode = mode;

                    syncWithServicePlaylist(Audio479165.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs whether or not a playlist came back, ending the spinner that expandPlaylist
                // started.
                hideRefreshProgress();
            } else if ("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Of the error kinds, only a failed expand changes
                    // anything, by stopping the refresh spinner; failed loads and saves are
                    // ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track position over into a reloaded playlist
    // and hands that playlist to the audio service.
    private void syncWithServicePlaylist(Playlist updatedPlaylist) {
        if ((audioService != null) && (updatedPlaylist != null)) {
            Playlist currentAudioPlaylist = audioService.getPlaylist();

            if (currentAudioPlaylist != null) {
                Playlist.checkState();

                // The index transfer is skipped when the service's list already matches the old
                // local list. Otherwise the position is carried over only if the service's list is
                // the same playlist as the new one; a different playlist returns here, and the
                // service keeps the list it has.
                if (!currentAudioPlaylist.matches(playlist)) {
                    if (!currentAudioPlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only when the item at it is the item
                    // the service reports as current. Otherwise the current item is looked up in
                    // the new list, first as an item and then by URI; with no current item the
                    // index becomes -1.
                    int updatedIndex = currentAudioPlaylist.getCurrentIndex();
                    if ((updatedIndex == -1) ||
                        !AudioItem.areSame(currentAudioPlaylist.getItem(updatedIndex), audioService.getCurrentItem())) {
                        // Couldn't find previously playing track by index, so try
                        // to find by item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            updatedIndex = updatedPlaylist.indexOf(currentItem);
                            if (updatedIndex == -1)
                                updatedIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            updatedIndex = -1;
                        }
                    }

                    // A failed lookup gives -1, which isValidIndex rejects, so the new list then
                    // keeps its own current index.
                    if (updatedPlaylist.isValidIndex(updatedIndex))
                        updatedPlaylist.setCurrentIndex(updatedIndex);
                }
                // Copies the player state so that savePlaylistState and the saved file record what
                // the service is doing.
                updatedPlaylist.playerState = audioService.getState();
            }

            // Reached for any non-null service and list except through the early return above,
            // including when the service had no list at all. errorCount is cleared with each
            // hand-over.
            audioService.setPlaylist(updatedPlaylist);
            audioService.errorCount = 0;
        }
    }

    // Playlist selectors
    private Playlist.RepeatMode getRepeatMode() {
        // The preference read defaults to OFF, so the result can stay null only when getPrefs
        // returns null; then the local list, the service and finally OFF are tried in turn.
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String orderName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(orderName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, with the
     * same fallbacks and the same exception on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String orderName = prefs.getString("PLAYLIST_MODE",
                                               Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(orderName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, the local player state and the current track in the
     * activity's own preference file, which is separate from the named file getPrefs opens for the
     * modes. It is called from onPause and before a refresh, so refreshPlaylistAdapter can scroll
     * back to the same row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example while no row is completely visible, is stored as row 0.
            topItem = (topItem != RecyclerView.NO_POSITION) ? topItem : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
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
     * The manager takes the playlist from its static slot, so the slot is filled before the SAVE
     * intent is started. The file name is the same one that LOAD and EXPAND use.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
            new Intent("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.action.SAVE", null,
                       this, Audio479165_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME",
                                    "Audio479165_playlist.json");
        Audio479165_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to load the saved file, passing maxMillisec as the maximum age. Callers
     * pass one day, 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening to long,
     * or 0 while track info is pending. The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR.
     */
    private void loadPlaylist(long maxMillisec) {
        Intent loadPlaylistIntent =
            new Intent("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.action.LOAD", null,
                       this, Audio479165_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME",
                                    "Audio479165_playlist.json");
        loadPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    maxMillisec);
        startService(loadPlaylistIntent);
    }

    // Asks the PlaylistManager to fill our playlist with the track data from the resources.
    private void expandPlaylist() {
        Intent createPlaylistIntent =
            new Intent("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Audio479165_PlaylistManager.class);
        // An empty shell carrying the id, source, modes and owner class goes into the manager's
        // static slot. The intent then tells the manager which resource arrays hold the file
        // names, titles, descriptions and track types to fill it with.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio479165/playlist_909424_794654_479165";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio479165_PlaylistManager.setCurrentPlaylist(expander.build());
        createPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILES_RES_ID",
                                      R.array.Audio479165_track_files);
        createPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TITLES_RES_ID",
                                      R.array.Audio479165_track_titles);
        createPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                      R.array.Audio479165_track_descriptions);
        createPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                      R.array.Audio479165_track_types);
        createPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.FILENAME",
                                      "Audio479165_playlist.json");
        // Saving right after expanding is why the PLAYLIST_EXPANDED handler does not save.
        createPlaylistIntent.putExtra("com.drasaren.Media.aghani.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                      true);

        startService(createPlaylistIntent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshProgress();
    }

    /**
     * Builds the adapter on the first call and afterwards swaps the playlist into the existing
     * adapter. It then starts a cache sync, scrolls to the row saved by savePlaylistState and may
     * start playback. It does nothing before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistAdapter() {
        PlaylistAdapter adapter;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                                          playlist, R.layout.audio_list_row_audio479165);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Row states depend on cache records, so each adapter refresh starts a sync. The sync runs
        // only once the cache service is bound.
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // A track requested through the AutoPlayTrack launch extra is played only if the
            // service is stopped, or paused on a different list, so a list already playing is not
            // restarted. Either way the request is used up.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !(playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                    (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (refreshOnResume) {
                // Same rule for the refresh flag, starting at track 0. When neither request is
                // pending, the method returns without touching the flag.
                boolean playlistChanged = !(playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                    (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
            } else
                return;

            // Cleared after either request, so a later refresh does not start playback again.
            refreshOnResume = false;
        }
    }

    // Utility functions
    private SharedPreferences getPrefs() {
        // The named shared file that holds REPEAT_MODE and PLAYLIST_MODE. Its name does not depend
        // on this class, so the stored modes are shared with any code that opens the same name.
        return getSharedPreferences("com.drasaren.Media.aghani.zaman.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * cache service maps it to. It is static so the background task can call it with its activity.
     */
    private static boolean isFileAlreadyDownloaded(Audio479165 audioActivity, String path) {
        return (audioActivity.cacheService != null) && (path != null) && (path.length() > 0) &&
            new File(audioActivity.cacheService.getFilePath(path)).exists();
    }

    /**
     * Background reconciliation of the cache service's records with the files on disk and with
     * what the audio service is playing. It reads the activity's playlist and services through its
     * activity field, and onPostExecute redraws the list on the main thread when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio479165 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set whenever a record is changed, so onPostExecute knows whether a redraw is needed.
            boolean hasModified = false;
            Audio479165 audioActivity = activity;
            Playlist playlist = audioActivity.playlist;

            // Only do a cache sync if we have a real playlist and cache manager.
            if ((playlist != null) && (audioActivity.cacheService != null)) {
                // Downloaded flags are trusted only while storage is available, and queued
                // downloads start only when NetworkPolicy allows downloading now.
                boolean allowDownloads = NetworkPolicy.isStorageAvailable();
                boolean allowQueue = NetworkPolicy.canDownload();

                if (audioActivity.audioService != null) {
                    boolean currentPlaylistIsPlaying =
                        playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), and the
                    // playing-state branch below also requires currentPlaylistIsPlaying.
                    AudioItem currentItem = currentPlaylistIsPlaying ?
                        audioActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = playlist.size();
                    // Checks isCancelled before each item, so a cancel(true) from startCacheSync
                    // or onStop stops the walk at the next row.
                    for (int j = 0; (j < length) && !isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }

                        String uriString = item.uri;

                        boolean isItemTheCurrentItem = item.isSameAs(currentItem);

                        // Only do something if we're tracking this in the cache manager.
                        if (audioActivity.cacheService.containsItem(uriString)) {
                            CacheItem itemInfo = audioActivity.cacheService.getCacheItem(uriString);
                            // A record marked downloaded loses that flag when its file is gone or
                            // storage is unavailable.
                            if (itemInfo.downloaded) {
                                if (!(allowDownloads && isFileAlreadyDownloaded(audioActivity, itemInfo.fileName))) {
                                    audioActivity.cacheService.setDownloaded(uriString, false);
                                    hasModified = true;
                                }
                            } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is settled by the file: a
                                // present, usable file sets the flag, otherwise the state drops to
                                // NONE. Either way a change is reported.
                                if (allowDownloads && isFileAlreadyDownloaded(audioActivity, itemInfo.fileName)) {
                                    audioActivity.cacheService.setDownloaded(uriString, true);
                                } else {
                                    audioActivity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                hasModified = true;
                            }

                            // Queued remote tracks that are not live streams go to downloadFile
                            // when downloads are allowed. Rows still marked PLAYING or STREAMING
                            // that are not the service's current item are set to STOPPED.
                            CacheItem.CacheState state = itemInfo.state;
                            if (allowQueue &&
                                state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioActivity.cacheService.downloadFile(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                       (!currentPlaylistIsPlaying || !isItemTheCurrentItem)) {
                                audioActivity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                hasModified = true;
                            }
                        }

                        // Reflect the playing or paused state of the current item.
                        if (currentPlaylistIsPlaying && isItemTheCurrentItem) {
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. Other service states leave its record as it
                            // is.
                            if (audioActivity.audioService.isPlaying()) {
                                if (audioActivity.audioService.isStreaming()) {
                                    audioActivity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioActivity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                }
                                hasModified = true;
                            } else if (audioActivity.audioService.isPaused()) {
                                audioActivity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                hasModified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag and file presence are
                    // reconciled. Playing states are left as they are, because nothing here says
                    // what is playing.
                    int length = playlist.size();

                    for (int j = 0; (j < length) && !isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }

                        String uriString = item.uri;

                        if (audioActivity.cacheService.containsItem(uriString)) {
                            CacheItem itemInfo = audioActivity.cacheService.getCacheItem(uriString);
                            // An item whose file is still on disk is skipped with continue, so it
                            // is not counted as a change.
                            if (itemInfo.downloaded) {
                                if (allowDownloads && isFileAlreadyDownloaded(audioActivity, itemInfo.fileName)) {
                                    continue;
                                }
                                audioActivity.cacheService.setDownloaded(uriString, false);
                            } else {
                                // Records that are neither downloaded nor in the DOWNLOADED state
                                // need no change and are skipped.
                                if (itemInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowDownloads && isFileAlreadyDownloaded(audioActivity, itemInfo.fileName)) {
                                    audioActivity.cacheService.setDownloaded(uriString, true);
                                } else {
                                    audioActivity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            hasModified = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService temp = audioActivity.cacheService;
            }

            return new Boolean(hasModified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when a record changed, the task was not cancelled and the list view
            // exists.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The most recent sync task. startCacheSync cancels it before starting another, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Runs a fresh CacheSyncTask once both the playlist and the cache service are there.
    private void startCacheSync() {
        // Needs both the playlist and the bound cache service, so it is called from
        // refreshPlaylistAdapter and from the cache connection; whichever of the two completes the
        // pair starts the sync.
        if (playlist != null && cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Puts an indeterminate progress view in place of the refresh action. Before the menu exists,
     * the request is kept in startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also drops any request that was waiting for the menu, so a later menu build does not show a
     * stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    // Buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors start with the same value and are replaced in applyThemeColors. activeColor
     * tints the transport controls and time texts; inactiveColor tints the shuffle and repeat
     * indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Seekbar
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Audio cache service monitoring.
    AudioCacheService cacheService;
    private AudioCacheManager pendingCacheItem;
    /**
     * True while bound. onStart binds only when it is false and stores bindService's result, so a
     * bind that fails is tried again on the next start.
     */
    private boolean cacheBound;

    /**
     * On connection, selects the shared cache file, passes this activity's own cache file name to
     * mergeAndDelete, and starts a sync, which runs only if a playlist is already there.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio479165_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode show the shuffle icon tinted with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            int newColor;
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;
                case SHUFFLE:
                    newColor = activeColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and, separately, to the service's list, then redraws the
     * indicator, stores the mode and shows the message. Switching to SHUFFLE reshuffles the local
     * list on each call.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist theService = null;
        if (audioService != null) {
            theService = audioService.getPlaylist();
        }
        if (theService != null) {
            theService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    // The service list is shuffled only when it does not match the local list that
                    // was just shuffled; when there is no local list, it is always shuffled.
                    shouldShuffle = (!theService.matches(playlist));
                }
                if (shouldShuffle) {
                    theService.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored so that getShuffleMode, which reads the preference first, returns the new mode
        // from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active color. Any other value falls back to the
     * off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode order) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int newColor;
            switch (order) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its own setter and the local list directly. The stored
     * preference is what getRepeatMode returns from now on, so the indicator and menus follow it.
     */
    private void setRepeatMode(Playlist.RepeatMode order, String message) {
        if (audioService != null)
            audioService.setRepeatMode(order);

        if (playlist != null) {
            playlist.repeatMode = order;
        }

        updateRepeatIndicator(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", order.name());
                prefsEdit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Progress and status update
    private BlinkTimer blinker =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips the elapsed-time view, and titleBlinkVisible holds the phase for
                // the next tick. The receivers and the service connection start the blinker while
                // paused, and stopTitleBlink ends it.
                if (currentTimeView != null) {
                    if (titleBlinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

    /**
     * Phase of the blink. It starts false, so the first tick hides the time view.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Leaves the time visible, so stopping during the hidden phase does not leave it blank.
     * Nothing happens before the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last text given to setTrackTitle. Comparisons with the no_track string decide whether later
     * updates may replace it, and it is saved and restored with the instance state.
     */
    private String statusText;

    // Look up the current playback position if possible and initiate
    // an update to the seek bar.
    private final Handler handler = new Handler();
    /**
     * Polls the service position and reschedules itself through the seek bar every 1000 ms while
     * the service is playing, so the loop ends on its own when playback stops. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable =
        new Runnable() {
            @Override public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

    // Ensure pause button is visible.
    private void updatePlayPauseButtons(boolean paused) {
        // Callers pass whether playback is active: true for Preparing and Playing, isPlaying()
        // from updatePlaybackUi, and false for Paused and Stopped. The pause button shows only
        // when that holds and this list is the service's list; otherwise the play button shows.
        // Both buttons are looked up lazily.
        boolean allowPause = paused && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (allowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (allowPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The view is cached after the first lookup. onStop does not clear this one, unlike the title
     * view and the seek bar.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives until the
     * view exists and is saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Null text counts as not new. Any other value is new unless it equals lastMetadataHtml, which
     * showTrackInfo sets to a stream's URI when it had no metadata to show.
     */
    private boolean hasNewMetadata(String metadata) {
        boolean newMetadata = ((metadata != null) && (!metadata.equals(lastMetadataHtml)));
        return newMetadata;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the answer there is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device counts as having telephony unless the manager exists and reports PHONE_TYPE_NONE; a
     * null manager counts as telephony. The ringtone menu entry and setRingtone depend on this.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephony != null) && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }

        return result;
    }

    /**
     * Builds the share text from the title, with any of artist, album and year in parentheses.
     * Title T, artist A and year Y give "T (A, Y)"; album B alone gives "T (B)". A remote item
     * appends a space and its URI. Without a title the URI is used, and the result is wrapped in
     * the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Artist leads when present; album comes after the artist or alone; year follows
                // either with a comma. T with A, B and Y gives "T (A, B, Y)".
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
                // Only remote items carry their URI, so the text for a local track holds just the
                // title.
                text = item.isRemote() ?
                    ((title.length() > 0) ? title + " " : title) + item.uri :
                    title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // getString formats the text into listening_to even when it is empty, so callers still get
        // the surrounding wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then either asks for storage write permission or, when it is
     * already granted, sets the sound at once. The ringtone kind 1 to 3 is used as the permission
     * request code, so onRequestPermissionsResult can tell which sound was meant.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingRingtoneType = trackIndex;

        // When the platform says a rationale should be shown, a confirm dialog explains first. OK
        // asks for permission; Cancel or dismissal drops the pending request.
        if (ContextCompat.checkSelfPermission(this,
                                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  (new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              switch (which) {
                                                  case DialogInterface.BUTTON_POSITIVE:
                                                      ActivityCompat.requestPermissions(Audio479165.this,
                                                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                        permissionRequestCode);
                                                      break;
                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                  default:
                                                      permissionRequestCode = -1;
                                                      pendingRingtoneType = -1;
                                                      break;
                                              }
                                          }
                                      }),
                                  (new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                              permissionRequestCode = -1;
                                              pendingRingtoneType = -1;
                                          }
                                      }));
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
            // Returns with the pending values still set, because the permission callback needs
            // them.
            return;
        }

        // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm.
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

            default:
                break;
        }

        // Cleared after a direct call, so a later unrelated permission result finds nothing
        // pending.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The request codes are the ringtone kinds from setRingtoneWithPermission. pendingRingtoneType
     * holds the track index there, so it is the value that reaches setRingtone's trackIndex
     * parameter. An empty result array, as on a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Both pending values are cleared for each code, including codes handed to super.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Back from the system write-settings screen. If writing is now allowed, the stored request
     * goes through setRingtoneWithPermission, which may still ask for storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only setRingtone calls this, passing the RingtoneManager type it was given. The exception
     * branch is reached only by other values.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts onto the controls. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so playing a different playlist does not
            // move this activity's seek bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.STATE");
                intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared: show its title from the service, show the
                    // pause button, and reset the position to zero before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again when onStop has cleared it or it was
                        // never found.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list, so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED".equals(action)) {
                // The position in the broadcast defaults to 0. It updates the seek bar and elapsed
                // time at once, without waiting for the polling runnable.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.drasaren.Media.aghani.zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track: after a stop that
                // left "Song A" showing, a new text "Song B" yields an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) &&
                    (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.drasaren.Media.aghani.zaman.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String text = intent.getStringExtra("com.drasaren.Media.aghani.zaman.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Popup menu creation (for mobile contextual menus)
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Invalid track indices get no menu. Each entry's group id names the action and its item
        // id carries the track index, which onContextItemSelected decodes. Group FIRST+5 opens
        // track info; FIRST to FIRST+3 set a ringtone, notification or alarm sound, or share.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony, matching the
            // check setRingtone makes.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                menu.add(Menu.FIRST + 1, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(Menu.FIRST + 2, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(Menu.FIRST + 3, trackIndex, 0, R.string.audio_context_menu_share);

            // The cache entries, by what the cache holds for the track
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(Menu.FIRST + 18, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(Menu.FIRST + 12, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(Menu.FIRST + 10, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(Menu.FIRST + 11, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }

            // The playback entries, each where its handler acts: pause and stop on this list's
            // current track only, reset also on a track the cache holds
            boolean isCurrentTrack = (audioService != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            // Play is offered whenever a service reference exists, except for the current track
            // while it plays, where pause takes its place.
            if ((audioService != null) && !(isCurrentTrack && audioService.isPlaying()))
                menu.add(Menu.FIRST + 13, trackIndex, 0, R.string.audio_context_menu_play);
            if (isCurrentTrack && audioService.isPlaying())
                menu.add(Menu.FIRST + 15, trackIndex, 0, R.string.audio_context_menu_pause);
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                menu.add(Menu.FIRST + 16, trackIndex, 0, R.string.audio_context_menu_stop);
            if (isCurrentTrack || ((audioService != null) && (cacheService != null) &&
                                   cacheService.containsItem(playlist.getUri(trackIndex))))
                menu.add(Menu.FIRST + 17, trackIndex, 0, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * Moves the local current index, hands the list to the service with errorCount cleared and
     * auto resume off, and starts PLAY with the track index. Without a service reference nothing
     * is sent, although the local index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken through the adapter, so an index the adapter does not know, or a
        // missing adapter, sends nothing.
        AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
                startService(audioServiceIntent);

                // The service changes tracks, so the title view gets looked up again.
                trackTitleView = null;

                // Binding with the play intent lets onServiceConnected refresh the UI once the
                // connection arrives. With a bound service, the UI is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only when a service is connected, a local list exists and isSamePlaylist accepts the
     * service's list. The controls act on the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up afresh on each call. With the service on this list, the bar is
     * enabled and set from the service's duration and position, polling starts while playing, and
     * a new drag listener is attached. Otherwise all controls reset to the no_track state and the
     * list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view was cached, no
                    // title was set or the title is no_track, so an error text shown by the
                    // receiver is kept.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Polling restarts here after each UI refresh while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call. Only drags by the user seek, and only while this list is
                // playing; the elapsed time follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // isPlaying() decides which of play and pause shows.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or with another list playing, the seek bar is disabled so it
                // cannot seek a track this list does not own.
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
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The transport buttons and the shuffle and repeat indicators share this handler and are told
     * apart by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        // Play starts at the list's current index, or at 0 without a local list,
                        // and the service plays the list handed to it just before.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        audioServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                        startService(audioServiceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Previous and next go to the service only when this list is playing.
                    // Otherwise they just move the local index and redraw, starting no playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The indicator toggles between SEQUENTIAL and SHUFFLE, and the toast names
                    // the new state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // announcing each step.
                    Playlist.RepeatMode order = getRepeatMode();
                    switch (order) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The same listener receives both OK and Cancel and tells them apart by the button constant.
     * Closing the dialog any other way goes to onCancel.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener onConfirm,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onConfirm)
            .setNegativeButton(android.R.string.cancel, onConfirm)
            .setOnCancelListener(onCancel);
        dialog.create().show();
    }

    /**
     * One Toast is created lazily and reused, so successive messages update that toast instead of
     * creating new ones.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created on the first message by showToast.
     */
    private Toast toast = null;

    /**
     * Adopts the bound service, refreshes the controls, then reconciles the playlists and performs
     * any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar reflects the service before any playlist
            // swap below.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            // A non-empty service list that is the same playlist replaces the local object, so the
            // adapter and the service share one list and its current index. A null or empty
            // service list receives the local one. A different non-empty list is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist theService = audioService.getPlaylist();
                if ((theService != null) && (theService.size() != 0)) {
                    if (Audio479165.this.playlist.isSamePlaylist(theService)) {
                        Audio479165.this.playlist = theService;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(theService);
                        }
                    }
                } else {
                    // The bound service has nothing to play, so hand it our playlist.
                    audioService.setPlaylist(Audio479165.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Pending autoplay runs here without the stopped or paused checks that
                // refreshPlaylistAdapter applies.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshOnResume = false;
                } else if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Metadata
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the pending fetch at once, then posts the dialog work to the handler. When the
        // metadata has a song title, it follows the item title after two line separators: "Radio"
        // and "Song" give "Radio", a blank line, then "Song". Status, listener counts and bitrate
        // fill the stream section.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                        String shoutcastInfo = "";
                        // An identity comparison with StreamMetadata.empty() marks the no-metadata
                        // case, which then shows only the item title and description.
                        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                            String newline = System.getProperty("line.separator");
                            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + newline + newline + metadata.getSongTitle() :
                                item.title;
                            // A non-zero status reads as online, and zero as offline.
                            shoutcastInfo = (getString((metadata.status != 0) ?
                                                       R.string.metadata_status_online :
                                                       R.string.metadata_status_offline) + newline +
                                             getString(R.string.metadata_current_listeners,
                                                       metadata.currentListeners, metadata.uniqueListeners) + newline +
                                             getString(R.string.metadata_peak_listeners,
                                                       metadata.peakListeners) + newline +
                                             getString(R.string.metadata_max_listeners,
                                                       metadata.maxListeners) + newline +
                                             getString(R.string.metadata_bitrate,
                                                       metadata.bitrate));
                        } else {
                            trackInfoTitle = item.title;
                        }
                        Audio479165.this.trackInfoShoutcast = shoutcastInfo;
                        Audio479165.this.trackInfoArtist = "";
                        Audio479165.this.trackInfoAlbum = "";
                        Audio479165.this.trackInfoYear = "";
                        Audio479165.this.trackInfoDescription = item.description;
                        Audio479165.this.trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        // The stream URI stored here is what hasNewMetadata compares the next
                        // request against.
                        if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                            lastMetadataHtml = item.uri;
                        }
                    }
                });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleModeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(shuffleModeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode order = getRepeatMode();
                int orderId = R.id.repeat_mode_off;
                switch (order) {
                    case ONE_TRACK: {
                        orderId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        orderId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem orderItem = repeatSubMenu.findItem(orderId);
                if (orderItem != null)
                    orderItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the bar or removed, and the refresh action is kept only with
     * needRefreshAction. A spinner requested before the menu existed is shown now that
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries leave result false and so also reach super. The repeat entries count as
     * handled only when there is a local list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The scroll position is saved first, so the rebuilt list scrolls back to it when the
            // adapter refreshes.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                String currentTrack = "";
                // With a loaded track, the text is listening_to with the service's now-playing
                // text, plus the URI for remote items. Otherwise the local current item goes
                // through buildShareText.
                if ((audioService != null) &&
                    (audioService.isTrackLoaded())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                        currentTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem extraItem = audioService.getCurrentItem();
                    if ((extraItem != null) && (extraItem.isRemote())) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += extraItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    currentTrack = buildShareText(playlist.getCurrentItem());
                }

                // Falls back to the app name when neither the service nor the list produced a
                // text.
                if (currentTrack.length() == 0) {
                    currentTrack =
                        getString(R.string.listening_to,
                                  AppTheme.getAppName(this, appIconId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);

                startActivity(shareIntent);

                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                result = true;
            }
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    // Context Menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackMenu. -1 goes to super, as do unknown
        // groups below.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackEventPending = false;
        int mainGroup = item.getGroupId();
        // Groups FIRST to FIRST+2 need the write-settings grant first and then storage permission.
        // Without the grant, the system settings screen is offered and onActivityResult resumes
        // the request.
        switch (mainGroup) {
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case (Menu.FIRST + 1):
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case (Menu.FIRST + 2):
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case (Menu.FIRST + 3):
                if (shareMenuEnabled) {
                    Intent actionIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String currentTrack = buildShareText(audioItem);
                            if (currentTrack.length() == 0) {
                                currentTrack =
                                    getString(R.string.listening_to,
                                              AppTheme.getAppName(this, appIconId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
                            actionIntent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;
            case (Menu.FIRST + 5):
                // Shows the progress dialog; its onPrepareDialog starts the metadata fetch for
                // pendingTrackItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case (Menu.FIRST + 10):
                // Download and play. A PLAY intent for this track and playlist, with a pending
                // LOAD intent for the saved playlist file attached, is wrapped as a PendingIntent
                // and given to the cache service as the download's autoplay intent. Only remote
                // items that are not live streams qualify.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() &&
                        (!audioItem.type.isLiveStream())) {
                        // Distinct request codes from IdGenerator keep the two PendingIntents
                        // apart, since intents that differ only in extras match the same
                        // PendingIntent.
                        int intentId = IdGenerator.next();
                        Playlist theCurrentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent actionIntent =
                            new Intent("com.drasaren.Media.aghani.zaman.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TRACK_INDEX", position);
                        actionIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                        if (theCurrentPlaylist != null) {
                            actionIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_ID", theCurrentPlaylist.id);
                        }
                        actionIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_MANAGER_PREFIX",
                                              Audio479165_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            actionIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.TITLE", title);
                        }

                        Intent loadIntent =
                            Audio479165_PlaylistManager.createLoadIntent(this, "Audio479165_playlist.json");
                        actionIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYLIST_LOAD_INTENT",
                                              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent audioPendingIntent =
                            PendingIntent.getService(this, intentId, actionIntent, 0);
                        if (audioPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, audioPendingIntent);
                            } else {
                                // Without a bound cache service, the same download goes out as a
                                // started-service DOWNLOAD intent carrying the URI and the
                                // autoplay intent.
                                Intent newCacheIntent =
                                    new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
                                newCacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                                newCacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", true);
                                newCacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                startService(newCacheIntent);
                            }
                            trackEventPending = true;
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case (Menu.FIRST + 11):
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() &&
                        (!audioItem.type.isLiveStream())) {
                        // Plain download: the same eligibility, without autoplay, through the
                        // bound service or a started DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent newCacheIntent =
                                new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                            newCacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                            newCacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.AUTOPLAY", false);
                            startService(newCacheIntent);
                        }
                    }
                }
                break;
            case (Menu.FIRST + 12):
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups start the track and count as a track event.
            case (Menu.FIRST + 13):
            case (Menu.FIRST + 14):
                playTrackAt(position);
                trackEventPending = true;
                break;
            // Pause and stop repeat the menu's check and act only on this list's current track.
            case (Menu.FIRST + 15):
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position))) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case (Menu.FIRST + 16):
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(position))) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case (Menu.FIRST + 17):
                // For the current track, reset seeks to 0 and clears its stored progress. For
                // another track, only the progress stored in the cache is cleared. The list is
                // redrawn when either happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean canReset = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(position))) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        canReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        canReset = true;
                    }

                    if (canReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, without one, through a started
            // DELETE intent.
            case (Menu.FIRST + 18):
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent newCacheIntent =
                                new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                            newCacheIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.FROM_URI", audioItem.uri);
                            startService(newCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Play and download-and-play entries count as track events.
        if (trackEventPending) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio479165_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to play once the service and the list are ready, taken from the AutoPlayTrack launch
     * extra. -1 means none, and refreshPlaylistAdapter or onServiceConnected resets it after
     * acting.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A primary color of -1 leaves the controls background as it is. The text colors are applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * onCreate passes 0xffffffff, which makes this method take the foreground color of the toolbar
     * theme. With no such theme, activeColor is left unchanged; any other text color is used as
     * given. The inactive color is derived from the active one through the toolbar theme, or
     * equals it when there is no theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // The transport buttons and time texts take the active color, and both indicators the
        // inactive one. updateShuffleIndicator and updateRepeatIndicator later retint an indicator
        // that is on.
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
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Coming back from stopped, an expandable list is refreshed. An expanded one is expanded again
     * from resources; a saved one is reloaded with a one-day maximum age of 86,400,000 ms.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio479165_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll row and the track state whenever the activity loses the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * The keys here are read back in onCreate. The dialog scroll offset is read from the live
     * dialog view only while the info dialog shows; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, registers the three
     * local receivers once each, and refreshes the controls. If no service is connected yet, that
     * refresh shows the no_track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when the service is neither bound nor requested, so repeated starts do not
        // stack bindings.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.drasaren.Media.aghani.zaman.audio.action.START", null, this,
                                                AudioService.class);
                startIntent.putExtra("com.drasaren.Media.aghani.zaman.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // bindService's result becomes cacheBound, so a failed bind is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.drasaren.Media.aghani.zaman.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so a start
        // never registers the same kind twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.broadcast.STATE_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.POSITION_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.TRACK_CHANGED");
            filter.addAction("com.drasaren.Media.aghani.zaman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drasaren.Media.aghani.zaman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drasaren.Media.aghani.zaman.Audio479165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves the list, stops the sync task, unbinds both services, unregisters the receivers, stops
     * blinking and forgets the cached views, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is busy.
        if (playlistExpandable) {
            if (!Audio479165_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // Cancelled here, while it could still be reading the cache service that is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when a bind was only requested, then clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        stopTitleBlink();

        // The title view and seek bar are looked up again on next use; the lazy setters and
        // updatePlaybackUi handle null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views and restores saved state, then decides where the playlist comes from: the
     * PlaylistManager when the resource list is expandable, direct construction otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart registers the receivers; onCreate runs
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio479165_activity_title);

        // The music controls are inflated from a stub. setInflatedId(-1), the value of View.NO_ID,
        // keeps the inflated layout's own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // A fixed size lets the list skip re-measuring itself when adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from AppTheme.getDefaultColor, then passed to AppTheme.getAppName in the
        // share fallbacks.
        if (appIconId == -1)
            appIconId = AppTheme.getDefaultColor(this);

        Intent intent;

        boolean gettingTrackInfo = false;
        // Restores the dialog and refresh state saved in onSaveInstanceState. A saved
        // pendingTrackItem means a fetch was under way, which lowers the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track to start.
        if ((intent = getIntent()) != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        Audio479165.this.refreshOnResume = false;

        // isBusy decides the path. When it is false, the playlist source is decided here; when it
        // is true, the activity waits for the manager's broadcast and shows the spinner.
        boolean isPlaylistSaved = Audio479165_PlaylistManager.isBusy(this);

        if (!isPlaylistSaved) {
            boolean isExpandableFromResources = Playlist.isExpandable(this, R.array.Audio479165_track_types,
                                                    R.array.Audio479165_track_files);
            playlistExpandable = isExpandableFromResources;

            // No saved playlist. An expandable playlist is loaded, otherwise it is built here.
            if (isExpandableFromResources) {
                needRefreshAction = true;
                // A track info dialog that is showing or being fetched passes 0 as the maximum age
                // instead of one day.
                loadPlaylist(((!showingTrackInfo && !gettingTrackInfo) ? 1000*60*60*24 /* one day */ : 0));
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio479165/playlist_909424_794654_479165";
                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(this, R.array.Audio479165_track_files, R.array.Audio479165_track_titles,
                                           R.array.Audio479165_track_descriptions,
                                           R.array.Audio479165_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start, the expandable flag and the refresh action are recomputed; a
            // recreated activity keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio479165_track_types,
                                          R.array.Audio479165_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio479165_PlaylistManager.isBusy(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Starting with 0xffffffff makes applyThemeColors use the toolbar theme's foreground until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(0xffffffff);
    }

    // Track info display
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Dialog ids for showDialog: the info dialog here, and the progress dialog shown while
     * fetching.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // A file's tags: the task answers on the main thread, and never once cancelled.
    class TrackInfoCallback implements TrackInfoListener {
        TrackInfoCallback(Audio479165 audioActivity, AudioItem item) {
            this.audioActivity = audioActivity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Clears the pending request, closes the progress dialog and fills the info fields
            // from the file tags, using empty strings when no tags came back. The stream section
            // is left empty for files.
            audioActivity.metadataTask = null;
            audioActivity.pendingTrackItem = null;
            audioActivity.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            audioActivity.trackInfoTitle = item.title;
            audioActivity.trackInfoArtist = (info != null) ? info.artist : "";
            audioActivity.trackInfoAlbum = (info != null) ? info.album : "";
            audioActivity.trackInfoYear = (info != null) ? info.year : "";
            audioActivity.trackInfoShoutcast = "";
            audioActivity.trackInfoDescription = item.description;
            audioActivity.trackInfoScrollY = 0;
            audioActivity.showingTrackInfo = true;
            audioActivity.showDialog(DIALOG_TRACK_INFO);
        }
        Audio479165 audioActivity;
        AudioItem item;
    }

    /**
     * Hands a stream metadata result to showTrackInfo, which closes the progress dialog and opens
     * the info dialog.
     */
    class StreamMetadataCallback implements MetadataCallback {
        StreamMetadataCallback(Audio479165 audioActivity, AudioItem item) {
            this.audioActivity = audioActivity;
            this.item = item;
        }

        // A cancelled task calls nobody, so only the result is left to show.
        @Override
        public void onResult(StreamMetadata metadata) {
            audioActivity.showTrackInfo(item, metadata);
        }
        Audio479165 audioActivity;
        AudioItem item;
    }

    /**
     * Contents of the info dialog, kept in fields so onPrepareDialog can draw them and
     * onSaveInstanceState can carry them over a recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched, or null. It is saved as a parcelable, so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last stream shown without metadata. hasNewMetadata compares against it, and it is
     * saved under the LastBad7Html key.
     */
    volatile String lastMetadataHtml;

    /**
     * onPrepareDialog runs each time a dialog is shown, so the info dialog is refilled from the
     * fields, and showing the progress dialog starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream and description) shows its heading,
                // divider and text only when its text is non-empty, and is hidden entirely
                // otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null) &&
                                           (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                          getString(R.string.track_has_no_title));
                    }

                    View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView text =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.album_heading);
                    line =
                        trackInfoView.findViewById(R.id.album_line);
                    text =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.year_heading);
                    line =
                        trackInfoView.findViewById(R.id.year_line);
                    text =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    text =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.description_heading);
                    line =
                        trackInfoView.findViewById(R.id.description_line);
                    text =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, which runs
                            // after the dialog has laid out its content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
            } break;

            // Chooses the fetch by item kind: live streams get stream metadata, assets are opened
            // from the app's assets, and anything else is read from its URI. Each fetch answers
            // through a callback that closes this dialog.
            case DIALOG_GETTING_TRACK_INFO_ID: {
                AudioItem target = pendingTrackItem;
                if (target != null) {
                    // A live stream whose URI equals lastMetadataHtml skips the network fetch and
                    // goes straight to showTrackInfo with empty metadata.
                    if (target.type.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from the last one whose
                        // fetch failed; otherwise empty metadata is shown at once.
                        if (hasNewMetadata(target.uri)) {
                            pendingTrackItem = target;
                            StreamMetadataCallback streamMetadataCallback =
                                new StreamMetadataCallback(this, target);
                            MetadataFetchTask streamMetadataTask =
                                new MetadataFetchTask(streamMetadataCallback);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{target.uri});
                            break;
                        }

                        showTrackInfo(target, StreamMetadata.empty());
                        break;
                    }

                    // pendingTrackItem is set again for file fetches, as in the stream branch, so
                    // onSaveInstanceState can save it.
                    pendingTrackItem = target;
                    TrackInfoCallback trackInfoCallback =
                        new TrackInfoCallback(this, target);
                    if (target.isAsset()) {
                        AssetMetadataTask assetMetadataTask =
                            new AssetMetadataTask(trackInfoCallback);
                        metadataTask = assetMetadataTask;
                        try {
                            String uri = target.uri;
                            String subdir = (playlist != null) ? playlist.folder : null;
                            // The asset path is the URI under the playlist folder when one is set:
                            // folder "music" and URI "a.mp3" give "music/a.mp3". An empty or null
                            // folder uses the URI alone.
                            String relativePathname =
                                ((subdir == null) ||
                                 ("".equals(subdir))) ?
                                uri : (subdir + "/" + uri);
                            AssetFileDescriptor afd = getAssets().openFd(relativePathname);

                            assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog is removed in a posted runnable, after
                            // onPrepareDialog returns.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other item is read from its URI by a LocalMetadataTask.
                    LocalMetadataTask localMetadataTask =
                        new LocalMetadataTask(trackInfoCallback);
                    metadataTask = localMetadataTask;
                    localMetadataTask.execute(new String[]{target.uri});
                } else {
                    // With nothing pending, the progress dialog is removed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Inflated when the info dialog is created, and used by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to show. Its OK button or cancel clears it, and it is
     * saved so a recreated activity knows.
     */
    boolean showingTrackInfo;

    /**
     * Creates the progress dialog, whose cancel can stop the fetch, and the info dialog, built
     * around trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Only a running task is cancelled and the dialog removed, so the next
                            // showDialog creates and prepares it anew. With no task, cancelling
                            // just dismisses the dialog.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        }
                    });
                dialog = progressDialog;
            } break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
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
            }
        }

        if (dialog == null)
            return super.onCreateDialog(id);
        else
            return dialog;
    }

    /**
     * Stores the request and offers the system screen where the user allows this package to write
     * system settings. onActivityResult picks up from the MANAGE_SYSTEM_SETTINGS request code.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          (new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              Intent intent =
                                              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                              // The package URI makes the settings screen open for
                                              // this app rather than the general list.
                                              intent.setData(Uri.parse("package:com.drasaren.Media.aghani.zaman"));
                                              startActivityForResult(intent, MANAGE_SYSTEM_SETTINGS);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              permissionRequestCode = -1;
                                              pendingRingtoneType = -1;
                                              break;
                                      }
                                  }
                              }),
                          (new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                      permissionRequestCode = -1;
                                      pendingRingtoneType = -1;
                                  }
                              }));
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream, and the device has telephony when a ringtone is asked for. Each
     * failure shows its own toast; success hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if ((playlist != null)) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                    playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if ((hasTelephony()) ||
                            (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.drasaren.Media.aghani.zaman.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio479165.this,
                                           R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio479165.this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * All context menu entries are on here. The flags are checked both when the menu is built and
     * when an entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
}
