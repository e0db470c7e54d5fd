package com.drasaren.Media.aghani.zaman;

/**
 * What the cache knows about one remote track: the cached file's name, whether the download
 * finished, and the state the track's row shows.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        PAUSED,
        STOPPED,
        STREAMING
    }

    public String fileName;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    // The playback position kept for the track (AudioCacheManager.setProgress2).
    public int progress;

    /** Stands for a track the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
