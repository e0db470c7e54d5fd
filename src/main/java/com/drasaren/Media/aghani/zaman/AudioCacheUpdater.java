package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records in a cache file other than the current one that a track was downloaded (SET_DOWNLOADED
 * with the file name, the track's URI as KEY and its PATH), then broadcasts SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.drasaren.Media.aghani.zaman.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.drasaren.Media.aghani.zaman.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.drasaren.Media.aghani.zaman.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.drasaren.Media.aghani.zaman.extra.KEY";
    public static final String EXTRA_PATH = "com.drasaren.Media.aghani.zaman.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started as a foreground service, so it must show a notification while it runs.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String result = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            File file = getFileStreamPath(cacheName);
            try {
                // The map in use for that file, if any, else the file's own entries.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    if (file.exists()) {
                        cacheMap.read(file);
                    }
                }
                cacheMap.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cacheMap.write(file);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
