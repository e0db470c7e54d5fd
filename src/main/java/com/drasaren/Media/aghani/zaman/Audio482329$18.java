/*
 * Shows the track info dialog for the captured item with only its title and description, leaving
 * artist, album, year and shoutcast empty. Unlike the TrackInfo callback, it calls
 * resetTrackInfoViews before setting the fields.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482329$18 implements Runnable {
    private final Audio482329 owner;
    private final AudioItem item;

    Audio482329$18(Audio482329 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
