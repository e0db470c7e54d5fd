/*
 * Forwards the fetched stream metadata for one audio item to the activity. On error codes -1 or -3
 * it keeps the failing text in the activity's lastBadHtml, and it ignores all other codes.
 */
package com.drasaren.Media.aghani.zaman;

final class MetadataCallback implements MetadataFetchTask.ItemCallback {
    final Audio481523 activity;
    final AudioItem item;

    MetadataCallback(Audio481523 paramAudio, AudioItem paramAudioItem) {
        this.activity = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata paramStreamMetadata) {
        Audio481523.access$3300(activity, item, paramStreamMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1)) {
            activity.lastBadHtml = paramString;
        }
    }
}
