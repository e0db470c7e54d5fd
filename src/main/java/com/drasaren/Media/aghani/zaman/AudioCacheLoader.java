/*
 * Runs each load request on the service's worker thread and ends every request, whatever happened,
 * with exactly one local broadcast whose action tells the outcome. A request without a usable
 * name, or whose file cannot be parsed, gets the ERROR action. Any map is handed to
 * AudioCacheService only after a read succeeds.
 */
package com.drasaren.Media.aghani.zaman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file in the background and publishes its map through
 * AudioCacheService.putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file
 * name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.drasaren.Media.aghani.zaman.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.drasaren.Media.aghani.zaman.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.drasaren.Media.aghani.zaman.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a null or empty name and any IOException from read fall through
        // to it.
        String result = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0) {
            // getFileStreamPath resolves the name inside the app's private files folder.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // The map gets no delete listener; if read throws, nothing is published for
                    // this name.
                    AudioCacheMap cacheMap = new AudioCacheMap(null);
                    cacheMap.read(file);
                    AudioCacheService.putCacheMap(fileName, cacheMap);
                    result = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is copied from the request, false when absent.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
