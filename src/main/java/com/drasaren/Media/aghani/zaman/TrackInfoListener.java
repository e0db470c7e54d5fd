package com.drasaren.Media.aghani.zaman;

/**
 * Hears a file's tags from AssetMetadataTask or LocalMetadataTask, on the main thread.
 */
interface TrackInfoListener {
    /** The tags, or null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
