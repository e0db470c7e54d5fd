/*
 * Fills the activity's track info fields when info for one AudioItem arrives, then shows dialog 2.
 * The title and description always come from the item; artist, album and year come from the
 * TrackInfo, or are empty when it is null.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482338$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio482338 activity;

    Audio482338$17(final Audio482338 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are refreshed only after every field is set, and showingTrackInfo becomes true
        // before updateTrackInfoState runs.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoState();
        this.activity.showDialog(2);
    }
}
