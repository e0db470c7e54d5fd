package com.drasaren.Media.aghani.zaman;

/**
 * The app's fixed policy for downloading tracks into the cache and using cached files.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    // Tracks may be downloaded for offline play and their cached files deleted.
    public static boolean isAllowed() {
        return true;
    }
}
