/*
 * Callback that copies a TrackInfo into the activity's track-info fields, taking the title and
 * description from the AudioItem. It then removes dialog 3, resets the blink, refreshes the list
 * and menu item, and opens dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio482337 owner;
    final AudioItem item;
    
    TrackInfoReadyCallback(Audio482337 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty, as the fallback task does, so the
        // dialog still opens with the item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.updateRefreshMenuItem();
        owner.showDialog(2);
    }
}
