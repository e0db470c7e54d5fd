/*
 * This Runnable closes dialog 3 and shows dialog 2 with track info taken from the item alone. The
 * title and description come from the item, and the artist, album, year and Shoutcast fields are
 * blanked.
 */
package com.drasaren.Media.aghani.zaman;

final class ShowFallbackTrackInfo implements Runnable {
    final Audio482326 activity;
    final AudioItem item;
    ShowFallbackTrackInfo(Audio482326 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.refreshTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
