/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing the artist,
 * album, year and shoutcast fields.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482338$18 implements Runnable
{
    final AudioItem item;
    final Audio482338 activity;

    Audio482338$18(final Audio482338 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike Audio482338$17, updateTrackInfoState runs here before showingTrackInfo is set to
        // true.
        this.activity.updateTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
