/*
 * Hands a metadata lookup for one AudioItem back to the Audio482338 activity: results go to
 * onTrackInfoReady along with the item, and errors may record the returned HTML.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482338$16 implements MetadataCallback
{
    final AudioItem item;
    final Audio482338 activity;

    Audio482338$16(final Audio482338 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        this.activity.onTrackInfoReady(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
