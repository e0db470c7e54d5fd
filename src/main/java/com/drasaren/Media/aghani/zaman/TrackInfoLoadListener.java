/*
 * Request listener for one AudioItem: a successful result goes to the activity's showTrackInfo,
 * and on failure the returned data is kept in lastBadHtml.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoLoadListener implements AudioRequest.AudioRequestListener {
    final Audio482337 owner;
    final AudioItem item;
    
    TrackInfoLoadListener(Audio482337 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String data, int statusCode) {
        // Only status codes -3 and -1 store the data; any other code leaves lastBadHtml unchanged.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadHtml = data;
                break;
        }
    }
}
