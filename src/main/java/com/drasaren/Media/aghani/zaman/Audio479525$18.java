/*
 * Fallback that shows the item's title and description with empty artist, album, year and stream
 * fields; it removes dialog 3, resets and hides the panel, then fills the views and shows dialog
 * 2.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio479525$18
 implements Runnable
{
	final  Audio479525 audio;
	final  AudioItem item;
	
	Audio479525$18(
		 Audio479525 audio,  AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.hideTrackInfoPanel();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoViews();
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
