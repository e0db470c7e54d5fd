/*
 * When track info arrives, it removes dialog 3, resets the track-info fields and fills them from
 * the item and the loaded info, using empty strings when the info is null. It then fills the
 * views, marks info as showing, hides the panel and shows dialog 2.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479525$17
 implements InfoListener
{
	final  Audio479525 audio;
	final  AudioItem item;
	
	Audio479525$17(
		 Audio479525 audio,  AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onInfoLoaded(
         TrackInfo trackInfo
	) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;

        // A null result still shows the dialog, but with only the item's title and description
        // filled in.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;

        audio.hideTrackInfoPanel();

        audio.showDialog(2);
    }
}
