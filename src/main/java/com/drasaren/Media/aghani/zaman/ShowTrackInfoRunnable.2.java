/*
 * Removes dialog 3 and fills the activity's track-info fields from one audio item's title and
 * description. Artist, album, year and the shoutcast field are cleared, so nothing is left over
 * from an earlier item. It then sets showingTrackInfo and shows dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio481523 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio481523 paramAudio, AudioItem paramAudioItem) {
        this.activity = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio481523.access$5300(activity);
        Audio481523.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio481523.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
