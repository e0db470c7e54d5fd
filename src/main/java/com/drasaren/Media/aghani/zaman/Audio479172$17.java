/*
 * Fills the activity's track info fields from a lookup result for one item, refreshes the views,
 * closes dialog 3 and opens dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479172$17 implements TrackInfoListener {
   final Audio479172 activity;
   
   final AudioItem item;

   Audio479172$17(Audio479172 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo t) {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      
      activity.trackInfoTitle = item.title;
      
      // A null result still opens the dialog, with artist, album and year left blank.
      if (t != null) {
         activity.trackInfoArtist = t.artist;
         activity.trackInfoAlbum = t.album;
         activity.trackInfoYear = t.year;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;

      activity.refreshTrackInfoViews();

      // showingTrackInfo is set before updateTrackInfoState so that the update sees the dialog as
      // showing.
      activity.showingTrackInfo = true;
      activity.updateTrackInfoState();

      activity.showDialog(2);
   }
}
