/*
 * Shows dialog 2 with only the item's title and description and blanks the tag fields, after
 * removing dialog 3 and cancelling the pending error; the fields are set before
 * updateTrackInfoDialog reads them.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoRefresher implements Runnable {
    final Audio479201 activity;
    final AudioItem item;

    TrackInfoRefresher(Audio479201 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoError();
        activity.scheduleTrackInfoDismissal();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
