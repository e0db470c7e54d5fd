/*
 * Fills the activity's track-info fields from the item's title and description and, when tags
 * arrived, from their artist, album and year, blanking those three when info is null. It first
 * removes dialog 3 and cancels the pending error. It then sets the fields before
 * updateTrackInfoDialog reads them, schedules dismissal and shows dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoListener implements InfoListener {
    final Audio479201 activity;
    final AudioItem item;

    TrackInfoListener(Audio479201 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.cancelTrackInfoError();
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
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.scheduleTrackInfoDismissal();
        activity.showDialog(2);
    }
}
