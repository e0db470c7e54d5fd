/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, with empty
 * artist, album, year and shoutcast. It then refreshes the list, marks track info as shown and
 * opens dialog 2 after removing dialog 3.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoFallbackTask implements Runnable {
    final Audio482337 owner;
    final AudioItem item;
    
    TrackInfoFallbackTask(Audio482337 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.updateRefreshMenuItem();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
