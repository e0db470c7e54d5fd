/*
 * This callback fills the activity's track info when a lookup returns, then swaps dialog 3 for
 * dialog 2. The title and description always come from the item, and artist, album and year come
 * from the result, or are blanked when it is null.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio482326 activity;
    final AudioItem item;
    TrackInfoLoadedCallback(Audio482326 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.trackInfoShowing = true;
        // The dialog is refreshed only after every field and view has been updated, so it shows
        // the new values.
        activity.refreshTrackInfoDialog();
        activity.showDialog(2);
    }
}
