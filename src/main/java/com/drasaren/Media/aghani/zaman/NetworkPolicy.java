package com.drasaren.Media.aghani.zaman;

import android.os.Environment;

/*
 * What the cache may do right now, read once per pass by the screens' cache-sync tasks and by
 * AudioCacheService. Cached files live on external storage: they can be used while it can be read,
 * and downloads (and deleting cached files) need it writable.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
