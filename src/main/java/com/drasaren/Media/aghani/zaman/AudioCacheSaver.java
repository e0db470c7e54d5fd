package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService published under a cache file name to that file in the
 * background, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.drasaren.Media.aghani.zaman.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.drasaren.Media.aghani.zaman.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started as a foreground service, so it must show a notification while it runs.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = BROADCAST_ERROR;
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(fileName));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
