package com.drasaren.Media.aghani.zaman;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class AudioService extends Service {
    public enum PlaybackState { Stopped, Playing, Paused }

    // The running service, so that the playlist managers' static calls can reach it.
    private static volatile AudioService runningService;

    Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A playlist manager loaded p from its file. */
    static void onPlaylistLoaded(Playlist p) {
        adoptPlaylist(p);
    }

    /** A playlist manager expanded p from the album's resources and feeds. */
    static void onPlaylistExpanded(Playlist p) {
        adoptPlaylist(p);
    }

    /**
     * A service playing another copy of the same playlist takes p in its place, on the main
     * thread, with p's current index set to the track it plays; when that track is not in p,
     * it keeps its own copy.
     */
    private static void adoptPlaylist(final Playlist p) {
        if (p == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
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
}
