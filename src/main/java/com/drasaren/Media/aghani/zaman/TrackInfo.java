/*
 * Reads four tags from a MediaMetadataRetriever once, at construction, into final strings.
 */
package com.drasaren.Media.aghani.zaman;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags as MediaMetadataRetriever reads them; a missing tag is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * The constructor only reads; it neither sets a data source on the retriever nor releases it.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
