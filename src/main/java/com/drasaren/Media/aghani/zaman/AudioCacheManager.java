package com.drasaren.Media.aghani.zaman;

import android.app.PendingIntent;

/**
 * The audio cache as the screens see it: which remote tracks are downloaded, queued or playing,
 * and the requests that download or delete them. AudioCacheService implements it.
 */
public interface AudioCacheManager {
    /**
     * Told of every status change of a cache entry, keyed by the track's URI.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }

    void selectCache(String cacheName);

    void mergeAndDelete(String cacheName);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem getCacheItem(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    void setProgress2(String key, int progress2);
}
