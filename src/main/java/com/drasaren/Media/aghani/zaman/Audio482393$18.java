package com.drasaren.Media.aghani.zaman;

/** Quickly pops up a track info dialog with what's available immediately. */
final class Audio482393$18 implements Runnable {
    final Audio482393 activity;
    final AudioItem item;
   
    Audio482393$18(Audio482393 activity, AudioItem audioItem) {
      this.activity = activity;
      item = audioItem;
    }
    
    @Override
    public final void run() {
	   // 3: getting track info dialog
	   activity.removeDialog(3);
	   activity.hideTrackInfoProgress();
	   // Prepared here before the fields are assigned. The later updateTrackInfoViews call
	   // refreshes the content.
	   activity.prepareTrackInfoDialog();
	   activity.trackInfoTitle = item.title;
	   activity.trackInfoArtist = "";
	   activity.trackInfoAlbum = "";
	   activity.trackInfoYear = "";
	   activity.trackInfoShoutcast = "";
	   activity.trackInfoDescription = item.description;
	   activity.updateTrackInfoViews();
	   activity.showingTrackInfo = true;
	   // 2: track info dialog
	   activity.showDialog(2);
    }
}
