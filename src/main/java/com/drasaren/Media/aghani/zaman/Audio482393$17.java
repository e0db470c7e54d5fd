/*
 * Handles track info arriving for one item: it removes dialog 3 and hides the track-info progress,
 * fills the activity's track-info fields from the item and the info, refreshes the views, then
 * shows dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482393$17 implements InfoListener {
    final Audio482393 activity;
    final AudioItem item;
    
    Audio482393$17(Audio482393 activity, AudioItem audioItem) {
       this.activity = activity;
       item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
	   // 3: getting track info dialog
	   activity.removeDialog(3);
	   activity.hideTrackInfoProgress();
       activity.trackInfoTitle = item.title;
       if (info != null) {
          activity.trackInfoArtist = info.artist;
	      activity.trackInfoAlbum = info.album;
	      activity.trackInfoYear = info.year;
       } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
       }
	   activity.trackInfoShoutcast = "";
	   activity.trackInfoDescription = item.description;
	   activity.updateTrackInfoViews();
	   activity.showingTrackInfo = true;
	   activity.prepareTrackInfoDialog();
	   // 2: track info dialog
	   activity.showDialog(2);
    }
}
