package com.drasaren.Media.aghani.zaman;

/**
 * Hears MetadataFetchTask's answer for one live stream, on the main thread.
 */
interface MetadataCallback {
    /** The stream's status, or StreamMetadata.empty() when its status page could not be had. */
    void onResult(StreamMetadata metadata);

    /**
     * Told before onResult(StreamMetadata.empty()) when the status page failed: code -1 when it
     * could not be read, -3 when it held no status.
     */
    default void onError(String url, int code) {
    }
}
