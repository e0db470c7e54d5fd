/*
 * Removes dialog 3, then fills the activity's track-info fields from one audio item's title and
 * description plus the artist, album and year in the received track info. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoListener implements InfoListener {
    final Audio481523 activity;
    final AudioItem item;

    TrackInfoListener(Audio481523 paramAudio, AudioItem paramAudioItem) {
        this.activity = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        activity.removeDialog(3);
        Audio481523.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null track info gives empty artist, album and year, rather than leaving values from a
        // previous item.
        if (paramTrackInfo != null) {
            activity.trackInfoArtist = paramTrackInfo.artist;
            activity.trackInfoAlbum = paramTrackInfo.album;
            activity.trackInfoYear = paramTrackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here, since this path fills in no shoutcast value.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio481523.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio481523.access$5500(activity);
        activity.showDialog(2);
    }
}
