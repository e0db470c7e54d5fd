package com.drasaren.Media.aghani.zaman;

/**
 * The app's fixed policy for downloading tracks into the cache and using cached files.
import android.os.Environment;

/*
 * What the cache may do right now, read once per pass by the screens' cache-sync tasks and by
 * AudioCacheService. Cached files live on external storage: they can be used while it can be read,
 * and downloads (and deleting cached files) need it writable.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    // Tracks may be downloaded for offline play and their cached files deleted.
    public static boolean isAllowed() {
        return true;
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
