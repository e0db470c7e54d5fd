package com.drasaren.Media.aghani.zaman;

/**
 * Shows the track info dialog for the captured item, filling artist, album and year from
 * trackInfo, or with empty strings when that is null. Title and description always come from the
 * item.
 */
final class Audio482329$17 implements TrackInfoCallback {
    private final Audio482329 owner;
    private final AudioItem item;

    Audio482329$17(Audio482329 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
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

        // The fields must be set before updateTrackInfoViews so the views show the new values;
        // dialog 2 is shown only after the views are ready.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoViews();
        owner.showDialog(2);
    }
}
