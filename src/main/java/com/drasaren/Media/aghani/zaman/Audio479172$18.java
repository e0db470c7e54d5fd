/*
 * Opens dialog 2 for one item with only its title and description, after closing dialog 3 and
 * clearing the other track fields.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479172$18 implements Runnable {
   final Audio479172 activity;
   
   final AudioItem item;

   Audio479172$18(Audio479172 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      // updateTrackInfoState runs while showingTrackInfo has not yet been set to true here, and it
      // is not called again afterwards.
      activity.updateTrackInfoState();
      
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoViews();

      activity.showingTrackInfo = true;

      activity.showDialog(2);
   }
}
