package com.drasaren.Media.aghani.zaman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: a bound and started service that plays the items of one playlist with a
 * MediaPlayer and keeps playing when the album screen is gone. The screens bind to it (with the
 * audio.action.START intent) through ServiceBinder to read its state, send it the actions below and
 * follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.drasaren.Media.aghani.zaman";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    // The running service, so that the playlist managers' static calls can reach it.
    private static volatile AudioService runningService;

    // Failed tracks since a screen last reset it; a failed track is skipped until every item of
    // the playlist has failed.
    public int errorCount;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    // Set when a passing loss of audio focus paused playback, so it resumes when focus returns.
    private boolean autoResume;
    // A PLAY request for a playlist the service does not hold waits here until its manager has
    // loaded it and called onPlaylistLoaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /** A playlist manager loaded p from its file. */
    static void onPlaylistLoaded(Playlist p) {
        adoptPlaylist(p);
    }

    /** A playlist manager expanded p from the album's resources and feeds. */
    static void onPlaylistExpanded(Playlist p) {
        adoptPlaylist(p);
    }

    /**
     * A PLAY request that waits for p's playlist plays it now. Otherwise a service playing another
     * copy of the same playlist takes p in its place, on the main thread, with p's current index
     * set to the track it plays; when that track is not in p, it keeps its own copy.
     */
    private static void adoptPlaylist(final Playlist p) {
        if (p == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.pendingPlaylistId != null &&
                        service.pendingPlaylistId.equals(p.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = p;
                    service.play(service.pendingTrackIndex);
                    return;
                }
                if (service == null || service.playlist == null || service.playlist == p ||
                        !service.playlist.isSamePlaylist(p))
                    return;
                Playlist playing = service.playlist;
                AudioItem item = playing.getCurrentItem();
                int index = (item != null) ? p.indexOf(item) : -1;
                if (item != null && index == -1)
                    return;
                p.setCurrentIndex(index);
                p.shuffleMode = playing.shuffleMode;
                p.repeatMode = playing.repeatMode;
                p.playerState = playing.playerState;
                if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    p.shuffle();
                service.playlist = p;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action)) && (playlist != null)) {
            if (playlist.next(Playlist.AdvanceReason.MANUAL))
                changeTrack();
        } else if ((ACTION_PREVIOUS.equals(action)) && (playlist != null)) {
            if (playlist.previous())
                changeTrack();
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // A playlist with no current track yet (index -1) starts at its first.
        int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0));
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // A finished download asks for a playlist the service no longer holds: its manager
            // reloads it and onPlaylistLoaded plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
        } else if ((state == PlaybackState.Paused) && (playlist != null) &&
                   AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            play(index);
        }
    }

    // After next or previous a stopped player only moves to the track; otherwise it plays it.
    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            currentItem = playlist.getCurrentItem();
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, currentItem.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (currentItem.uri.startsWith("/")) {
                player.setDataSource(currentItem.uri);
            } else if (currentItem.uri.startsWith("file:")) {
                player.setDataSource(Uri.parse(currentItem.uri).getPath());
            } else if (cachedPath(currentItem.uri) != null) {
                player.setDataSource(cachedPath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // A remote track downloaded into the screens' shared cache plays from its file.
    private static String cachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = (cacheMap != null && cacheMap.isCached(uri)) ? cacheMap.getFilePath(uri) : null;
        return (path != null && new File(path).exists()) ? path : null;
    }

    // Bundled tracks lie in the playlist's asset folder; with no folder the name is the path.
    static String assetPath(String folder, String name) {
        return ((folder == null) || folder.isEmpty()) ? name : (folder + "/" + name);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    private void resume() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        pendingPlaylistId = null;
        audioManager.abandonAudioFocus(this);
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance();
    }

    // At a track's end the playlist's repeat mode picks the next track, or none.
    private void advance() {
        if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        releasePlayer();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, currentItem.title));
        broadcastManager.sendBroadcast(intent);
        if ((playlist != null) && (errorCount < playlist.size())) {
            advance();
        } else {
            stop();
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && (state == PlaybackState.Paused)) {
                resume();
            }
            autoResume = false;
        } else if (state == PlaybackState.Playing) {
            // A passing loss, such as a call, resumes by itself afterwards; a lasting one does not.
            autoResume = (change != AudioManager.AUDIOFOCUS_LOSS);
            pause();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        // The notification shows while a track plays.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True while the current track comes over the network rather than from a file or asset.
    public boolean isStreaming() {
        return streaming && (state != PlaybackState.Stopped);
    }

    // A track is loaded once prepared: its position and duration are known.
    public boolean isTrackLoaded() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }
}
