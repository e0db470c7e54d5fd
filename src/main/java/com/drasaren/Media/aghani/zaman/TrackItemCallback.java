/*
 * Passes stream metadata for one item to the activity; on an error it keeps the returned content
 * as lastBadHtml only when fileSize is -1 or -3.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackItemCallback implements StreamMetadataFetcher.ItemCallback {
    final Audio479201 activity;
    final AudioItem item;

    TrackItemCallback(Audio479201 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.updateStreamInfo(item, metadata);
    }

    @Override
    public final void onError(String content, int fileSize) {
        if ((fileSize == -3) || (fileSize == -1)) {
            activity.lastBadHtml = content;
        }
    }
}
