/*
 * This listener passes a successful result, with the item it was created for, to the activity's
 * showTrackInfo. Failures may be recorded in lastFailedUrl.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoRequestListener implements AudioRequest.AudioRequestListener {
    final Audio482326 activity;
    final AudioItem item;
    TrackInfoRequestListener(Audio482326 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(AudioResult result) {
        activity.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String error, int error_code) {
        // only these two error codes remember the failed request
        switch (error_code) {
        case -3:
        case -1:
            // The error argument itself is stored, not a value built here.
            activity.lastFailedUrl = error;
            break;
        }
    }
}
